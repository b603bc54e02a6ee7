/*
 * Test helpers that drive the app as a user would. start opens the home screen, tap finds a zone
 * in the raw coordinates JSON and touches its middle, and follow builds whatever activity the
 * tap's intent names. loaded and waitFor keep running the main looper until a list has finished
 * downloading and showing rows. leaveWhileLoadingAndComeBack holds back AsyncTasks so a screen can
 * be paused and stopped before its download runs.
 */
package com.torbeto.nhsemployers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The home screen as a user reaches it, and taps on its zones. */
public class Home {

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A real touch down and up at the middle of the zone tagged tag; returns the intent it started. */
    public static Intent tap(MainActivity home, String tag) throws Exception {
        TouchZoneImage image = (TouchZoneImage) home.findViewById(R.id.activityMainBackground);
        InputStream is = home.getResources().openRawResource(R.raw.coordinates);
        // The "\A" delimiter makes the Scanner return the whole stream as one token.
        JSONArray zones = new JSONArray(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
        for (int i = 0; i < zones.length(); i++) {
            JSONObject z = zones.getJSONObject(i);
            // Every zone with this tag is tapped; with no match nothing is touched and the result
            // depends only on earlier starts.
            if (!tag.equals(z.getString("tag"))) continue;
            // Zone edges are percentages, so their sum over 200 is the midpoint's fraction: left
            // 10 and right 30 give 40 / 200 = 0.2 of the width.
            float x = (float) (z.getDouble("left") + z.getDouble("right")) / 200f * image.getWidth();
            float y = (float) (z.getDouble("top") + z.getDouble("bottom")) / 200f * image.getHeight();
            touch(image, MotionEvent.ACTION_DOWN, x, y);
            touch(image, MotionEvent.ACTION_UP, x, y);
        }
        // Null when the touches started no activity.
        return shadowOf(home).getNextStartedActivity();
    }

    private static void touch(TouchZoneImage image, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta keys pressed.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Starts the activity that intent names, as the system would. */
    public static <T extends Activity> T follow(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts it as follow does, leaves it before its download can run, and comes back to it. */
    public static <T extends Activity> T leaveWhileLoadingAndComeBack(Class<T> type, Intent intent) {
        // An executor that drops every task, so the AsyncTask started during setup never runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screen.pause().stop();
        // The default executor is restored before restart, so the download started on coming back
        // really runs.
        ShadowPausedAsyncTask.overrideExecutor(null);
        return screen.restart().resume().get();
    }

    /** Waits until the list shows rows and its spinner has stopped. */
    public static <T extends ListActivity> T loaded(final T list) throws Exception {
        final View spinner = list.findViewById(R.id.progressSpinner);
        waitFor(() -> spinner.getVisibility() == View.GONE && list.getListView().getChildCount() > 0);
        return list;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until done holds, or fails after ten seconds. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Ten seconds from now. done is checked before each idle, so a condition that already
        // holds returns at once without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            // Runs callbacks posted to the main thread, such as results handed back from
            // background work.
            ShadowLooper.idleMainLooper();
        }
    }
}
