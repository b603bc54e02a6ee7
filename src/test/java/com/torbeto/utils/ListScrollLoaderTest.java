/*
 * Tests ListScrollLoader through a 50-row adapter whose getView schedules a load for every row it
 * binds. doLoad must run off the main thread and records each position, and onLoadFinished must
 * run on the main thread with a view that still shows its position. The test scrolls, waits, and
 * compares the loaded positions with the visible range widened by two on each side, and the
 * finished ones with the visible range alone.
 */
package com.torbeto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbeto.nhsemployers.Home;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListScrollLoaderTest {

    /** A caller's adapter: one loader, schedule from getView. */
    private static class Rows extends BaseAdapter implements ListScrollLoader.ListScrollLoaderUser {
        final List<Integer> loaded = new ArrayList<Integer>();
        final List<Integer> finished = new ArrayList<Integer>();
        /**
         * The adapter passes itself as the user that gets doLoad and onLoadFinished.
         */
        final ListScrollLoader loader = new ListScrollLoader(this, 500);

        @Override public int getCount() { return 50; }
        @Override public Object getItem(int position) { return position; }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused, so a view scheduled for one position may show another by the time
            // its load ends.
            TextView row = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
            // A fixed height of 100 px per row makes scrolled distances line up with whole rows.
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            row.setText("Row " + position);
            loader.schedule((ListView) parent, row, position);
            return row;
        }

        @Override
        public synchronized void doLoad(int pos) {
            assertTrue(Looper.myLooper() != Looper.getMainLooper());
            loaded.add(pos);
        }

        @Override
        public void onLoadFinished(View convertView, int pos) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            // The text still matching "Row pos" proves the loader finished only views still bound
            // to that position.
            assertEquals("Row " + pos, ((TextView) convertView).getText().toString());
            finished.add(pos);
        }
    }

    @Test
    public void loadsTheVisibleRowsPlusTwoAndFinishesTheRowsStillShowingThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ListView list = new ListView(activity);
        final Rows rows = new Rows();
        list.setAdapter(rows);
        activity.setContentView(list);
        Home.waitFor(() -> list.getChildCount() > 0);
        // 200 px scrolls the list by two rows of 100.
        list.scrollListBy(200);
        // Nothing has loaded straight after the scroll, so loads wait until scrolling has settled.
        assertTrue(rows.loaded.isEmpty());
        Home.waitFor(() -> !rows.finished.isEmpty());
        Thread.sleep(100);
        Home.waitFor(() -> true);

        // Row 0 has scrolled away and its view shows another row now: it is loaded but not finished.
        int first = list.getFirstVisiblePosition(), last = list.getLastVisiblePosition();
        List<Integer> expected = new ArrayList<Integer>();
        // For example first 3 and last 9 give 1 to 11 loaded; with first 0 or 1 the range is
        // clamped to start at 0.
        for (int i = Math.max(0, first - 2); i <= last + 2; i++) expected.add(i);
        // Positions must load in ascending order and each only once.
        assertEquals(expected, rows.loaded);
        expected.clear();
        for (int i = first; i <= last; i++) expected.add(i);
        assertEquals(expected, rows.finished);
    }
}
