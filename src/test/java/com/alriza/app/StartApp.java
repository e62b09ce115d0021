package com.alriza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * The app's start: MainActivity under Robolectric (the Android host here) against the backend
 * stand-in in stubs/, signed in as -Duser (1 unless given) the way the login stores it. Each step
 * of -Dsteps, split at ";", taps the view that shows that text, or types into the field with
 * "type:TEXT", pulls the list with "pull" or presses back with "back"; the screen is printed
 * after each.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer("stubs/server/seed.json");
        System.setProperty("alriza.server", server.url());
        RuntimeEnvironment.getApplication().getSharedPreferences("alriza_auth", Context.MODE_PRIVATE)
                .edit().putInt("user_id", Integer.getInteger("user", 1)).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String step : (";" + System.getProperty("steps", "")).split(";")) {
            int toasts = ShadowToast.shownToastCount();
            Dialog dialog = ShadowDialog.getLatestDialog();
            View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : activity.getWindow().getDecorView();
            if (step.startsWith("type:")) {
                ((EditText) window.findViewById(R.id.etRingkasan)).setText(step.substring(5));
            } else if (step.equals("pull")) {
                pull(activity.findViewById(R.id.swipeRefresh));
            } else if (step.equals("back")) {
                if (window != activity.getWindow().getDecorView()) dialog.onBackPressed();
            } else if (!step.isEmpty()) {
                tap(window, step);
            }
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                idle();
            }
            dialog = ShadowDialog.getLatestDialog();
            System.out.println("--- " + (step.isEmpty() ? "start" : step) + " ---\n"
                    + screen(activity.getWindow().getDecorView())
                    + (dialog != null && dialog.isShowing() ? "[dialog]\n" + screen(dialog.getWindow().getDecorView()) : "")
                    + (ShadowToast.shownToastCount() > toasts ? "[toast] " + ShadowToast.getTextOfLatestToast() + "\n" : ""));
        }
        server.stop();
    }

    /** The visible texts under view, a line each, with a field's error after it. */
    static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            CharSequence error = ((TextView) view).getError();
            return ((TextView) view).getText() + (error != null ? " (" + error + ")" : "") + "\n";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Clicks the nearest clickable view around the visible one that shows text. */
    static void tap(View view, String text) {
        View found = find(view, text);
        if (found == null) throw new IllegalArgumentException("Not on screen: " + text);
        while (!found.isClickable()) found = (View) found.getParent();
        found.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** What a pull does: the spinner turns and the layout's listener runs. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
