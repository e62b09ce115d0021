# Build step run by Maven: unzips the AARs that copy-dependencies gathered, puts their classes on
# the class path and compiles the app's resources with theirs into target/alriza.apk and R classes.
set -e
cd target
res=() pkgs=()
for aar in dependency/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
rm -rf gen && mkdir gen
aapt p -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    -J gen -m --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F alriza.apk
# The source tree holds androidx.recyclerview.R with its own numbers.
rm gen/androidx/recyclerview/R.java
javac -nowarn -d classes $(find gen -name R.java)
