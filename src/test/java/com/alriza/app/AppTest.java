/*
 * Robolectric tests that launch MainActivity against a local BackendServer and drive it through
 * the view tree with StartApp's tap, pull, idle and screen helpers. setUp starts a server from the
 * seed file and signs in user 1. serve points the alriza.server property at its server, so
 * ApiClient sends later requests there. Requests run on real threads, so tests poll with await or
 * wait with settle. Both drain the main looper so that posted callbacks run before the views are
 * read.
 */
package com.alriza.app;

import static com.alriza.app.StartApp.idle;
import static com.alriza.app.StartApp.pull;
import static com.alriza.app.StartApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alriza.app.fragment.FragmentHome;
import com.alriza.app.fragment.FragmentLeaderboard;
import com.alriza.app.util.ApiClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The jobs run through MainActivity against the backend stand-in with its seed file. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Reassigned in the leaderboard test; tearDown stops whichever instance the field holds at the
     * end.
     */
    private BackendServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Until a later serve replaces it, every request goes to this server.
        server = serve("stubs/server/seed.json");
        app = RuntimeEnvironment.getApplication();
        // Stored as the app's login stores the signed-in user.
        app.getSharedPreferences("alriza_auth", Context.MODE_PRIVATE).edit().putInt("user_id", 1).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsStoriesAndSwitchesToLeaderboardAndBack() {
        MainActivity activity = launch();
        // The activity must run under the same application object that
        // AlrizaApplication.getInstance returns.
        assertSame(activity.getApplication(), AlrizaApplication.getInstance());
        assertTrue(shown(activity) instanceof FragmentHome);
        activity.findViewById(R.id.btnLeaderboard).performClick();
        // A fragment replace is committed asynchronously, so the looper must run before the
        // container holds the new fragment.
        idle();
        assertTrue(shown(activity) instanceof FragmentLeaderboard);
        activity.findViewById(R.id.btnHome).performClick();
        idle();
        assertTrue(shown(activity) instanceof FragmentHome);
    }

    @Test
    public void storyListShowsJudulAndSinopsis() throws Exception {
        MainActivity activity = launch();
        // Each row renders judul and sinopsis as two lines; await covers the time the list fetch
        // takes.
        await(() -> screen(activity).contains("Malin Kundang\nAnak yang durhaka kepada ibunya."));
        // List order must follow the order of the server's cerita array.
        assertTrue(screen(activity).startsWith("Si Kancil dan Buaya\nKancil yang cerdik"));
    }

    @Test
    public void storyListShowsEmptyListFailedRequestAndOffline() throws Exception {
        // The setUp server keeps running but gets no requests until alriza.server is pointed back
        // at it.
        BackendServer empty = serve(emptyData());
        MainActivity activity = launch();
        await(() -> screen(activity).startsWith(app.getString(R.string.no_stories)));

        // With this server stopped, the next launch's fetch fails to connect, which must show
        // error_occurred.
        empty.stop();
        MainActivity failed = launch();
        await(() -> screen(failed).startsWith(app.getString(R.string.error_occurred)));

        System.setProperty("alriza.server", server.url());
        // With no active network the fragment must show the error without calling the server,
        // which the zero count below checks.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MainActivity offline = launch();
        // A fixed wait, because the condition may already hold at once; it gives any request that
        // was made time to arrive.
        settle();
        assertTrue(screen(offline).startsWith(app.getString(R.string.error_occurred)));
        // Counts only the setUp server's requests, and earlier launches went to other servers.
        assertEquals(0, server.requests.get());
    }

    @Test
    public void pullToRefreshLoadsAgainAndStopsSpinner() throws Exception {
        // The first load runs offline and fails, then the saved network is restored, so only the
        // pull can load the stories.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MainActivity activity = launch();
        shadowOf(connectivity()).setActiveNetworkInfo(online);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // pull turns the spinner on and calls the layout's listener directly, as a swipe would.
        pull(swipe);
        await(() -> screen(activity).startsWith("Si Kancil dan Buaya"));
        // The fragment must stop the spinner once the reload has finished.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void storyOpensWithIsiFetchedOnce() throws Exception {
        MainActivity activity = launch();
        Dialog dialog = openCerita(activity, "Malin Kundang");
        // While isi is fetched the dialog shows the title and a loading line, and Lanjut stays
        // hidden.
        assertEquals("Malin Kundang\nLoading...", screen(dialog));
        await(() -> screen(dialog).endsWith("menjadi batu.\nLanjut"));

        dialog.dismiss();
        // Reopening the same story must reuse the isi already fetched, so the request count must
        // not change.
        int asked = server.requests.get();
        Dialog again = openCerita(activity, "Malin Kundang");
        assertTrue(screen(again).endsWith("menjadi batu.\nLanjut"));
        assertEquals(asked, server.requests.get());

        // Closed before its isi comes, and the user moves on to the leaderboard.
        openCerita(activity, "Si Kancil dan Buaya").dismiss();
        // The dialog was dismissed before its isi arrived and the fragment is now replaced; the
        // test passes only if that late answer throws nothing.
        activity.findViewById(R.id.btnLeaderboard).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
    }

    @Test
    public void ringkasanIsCheckedRecordedOnceAndRefusedAgain() throws Exception {
        // Kept as a controller so the activity can be recreated at the end.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = rotated.get();
        Dialog dialog = openRingkasan(activity);
        assertTrue(screen(dialog).startsWith("Ringkasan: Malin Kundang"));
        EditText field = dialog.findViewById(R.id.etRingkasan);
        int asked = server.requests.get();
        // "terlalu pendek" is 14 characters but 26 with its padding, so the minimum of 20 holds
        // only if the text is trimmed before it is counted.
        field.setText("      terlalu pendek      ");
        dialog.findViewById(R.id.btnKirim).performClick();
        settle();
        assertEquals("Minimal 20 karakter", field.getError().toString());
        // A rejected entry must not reach the server.
        assertEquals(asked, server.requests.get());

        String ringkasan = "Malin durhaka kepada ibunya dan menjadi batu.";
        field.setText(ringkasan);
        dialog.findViewById(R.id.btnKirim).performClick();
        await(() -> !dialog.isShowing());
        assertEquals(app.getString(R.string.summary_submitted), ShadowToast.getTextOfLatestToast());
        // The server keys a ringkasan as userId:ceritaId, so "1:2" is user 1 and, per this test,
        // Malin Kundang's id 2.
        assertEquals(ringkasan, server.ringkasan.get("1:2"));

        Dialog again = openRingkasan(activity);
        ((EditText) again.findViewById(R.id.etRingkasan)).setText(ringkasan);
        again.findViewById(R.id.btnKirim).performClick();
        // A second send for the same user and story must show the server's refusal message as a
        // toast and leave the dialog open.
        await(() -> "Ringkasan untuk cerita ini sudah pernah dikirim".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.isShowing());

        server.stop();
        int toasts = ShadowToast.shownToastCount();
        again.findViewById(R.id.btnKirim).performClick();
        // With the server stopped the send fails to connect; a new toast must appear and the
        // dialog must stay open.
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(again.isShowing());
        // Batal closes the dialog without sending.
        again.findViewById(R.id.btnBatal).performClick();
        assertFalse(again.isShowing());

        // The screen turns while a send is pending, so its answer comes after the fragment left.
        Dialog turned = openRingkasan(activity);
        ((EditText) turned.findViewById(R.id.etRingkasan)).setText(ringkasan);
        turned.findViewById(R.id.btnKirim).performClick();
        // Recreating while the POST is pending makes its callback run after the old fragment is
        // gone; settle lets it run, so any exception fails the test.
        rotated.recreate();
        settle();
    }

    @Test
    public void leaderboardRanksUsersInServerOrderOrShowsNoData() throws Exception {
        // andi sends a ringkasan first, so the stand-in puts him on top.
        ApiClient.post("https://app.example/alriza/kirim_ringkasan.php",
                "{\"user_id\":3,\"cerita_id\":1,\"ringkasan\":\"Kancil menipu buaya agar bisa menyeberang.\"}",
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
        // The callbacks do nothing, so the test waits on the server's recorded map instead.
        await(() -> server.ringkasan.size() == 1);
        MainActivity activity = launch();
        activity.findViewById(R.id.btnLeaderboard).performClick();
        // Users are sorted by points, highest first, and rank is position, so andi with 10 points
        // is #1; budi and siti, both at 0, keep their seed order because List.sort is stable.
        await(() -> screen(activity).startsWith("#1\nandi\n10 poin\n1 cerita\n#2\nbudi\n0 poin\n0 cerita\n#3\nsiti"));

        server.stop();
        // Assigned to the field so tearDown stops this server; its data has no users.
        server = serve(emptyData());
        MainActivity empty = launch();
        empty.findViewById(R.id.btnLeaderboard).performClick();
        // An empty leaderboard must show a placeholder text instead of rows.
        await(() -> screen(empty).startsWith("No data yet"));
    }

    private BackendServer serve(String dataFile) throws Exception {
        BackendServer backend = new BackendServer(dataFile);
        System.setProperty("alriza.server", backend.url());
        return backend;
    }

    private static String emptyData() throws Exception {
        // A temp file with empty cerita and users arrays, in the shape BackendServer's constructor
        // reads.
        Path file = Files.createTempFile("alriza", ".json");
        Files.writeString(file, "{\"cerita\": [], \"users\": []}");
        return file.toString();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static MainActivity launch() {
        // setup runs create, start and resume; idle then runs the first fragment transaction and
        // any posted work.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Dialog openCerita(MainActivity activity, String judul) throws Exception {
        await(() -> screen(activity).contains(judul));
        // tap clicks the nearest clickable ancestor of the matching text, which is the list row.
        tap(activity.getWindow().getDecorView(), judul);
        // The row click must open a dialog; the latest dialog is the one just created.
        return ShadowDialog.getLatestDialog();
    }

    private Dialog openRingkasan(MainActivity activity) throws Exception {
        Dialog cerita = openCerita(activity, "Malin Kundang");
        View lanjut = cerita.findViewById(R.id.btnLanjut);
        // Lanjut becomes visible only after isi has loaded.
        await(() -> lanjut.getVisibility() == View.VISIBLE);
        lanjut.performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String screen(MainActivity activity) {
        // Reads only the fragment container, leaving out the two nav buttons; trim drops the
        // trailing newline.
        return StartApp.screen(activity.findViewById(R.id.container)).trim();
    }

    private static String screen(Dialog dialog) {
        return StartApp.screen(dialog.getWindow().getDecorView()).trim();
    }

    /** Time for a request to reach the stand-in and its answer to come back, or to show none was made. */
    private static void settle() throws InterruptedException {
        // A fixed 300 ms allowance rather than a condition, which is enough for a loopback server.
        Thread.sleep(300);
        idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, draining the looper each round; the
        // final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
