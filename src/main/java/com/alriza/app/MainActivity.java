package com.alriza.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alriza.app.fragment.FragmentHome;
import com.alriza.app.fragment.FragmentLeaderboard;

/** Launcher: hosts the story list first, and two buttons switch between it and the leaderboard. */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnHome).setOnClickListener(v -> show(new FragmentHome()));
        findViewById(R.id.btnLeaderboard).setOnClickListener(v -> show(new FragmentLeaderboard()));
        // After a recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            show(new FragmentHome());
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
