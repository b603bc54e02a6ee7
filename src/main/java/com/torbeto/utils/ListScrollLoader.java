package com.torbeto.utils;

import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class loads data for the visible rows of a ListView in a background timer and then
 * notifies the user in the UI thread. Every new schedule cancels the previous one, so the loading
 * happens only once the list stops changing for the given delay.
 * To use this class:
 * <ol>
 * <li>create one instance of the class
 * <li>in the getView method, call schedule with the row view and its position
 * <li>in the onLoadFinished method, set the loaded data on the view
 * </ol>
 * See also {@link AsyncBitmapLoader}.
 */
public class ListScrollLoader {
  private SparseArray<WeakReference<View>> convertViews;
  /**
   * Each instance keeps its own delay and handler.
   */
  private int timerDelay;
  private BitmapTimerTask timerTask;
  private Timer timer;
  private ListScrollLoaderUser user;
  private Handler handler;

  /**
   * Callbacks used to load the data in the background and apply it to the rows in the UI thread
   */
  public static interface ListScrollLoaderUser {
    public int getCount();

    public void doLoad(int pos);

    public void onLoadFinished(View convertView, int pos);
  }

  /**
   * Create the user's loader object with a default delay of 100ms
   */
  public ListScrollLoader(ListScrollLoaderUser user) {
    // Binds to the constructing thread's Looper. Runnables posted from the timer thread run there,
    // so construct this on the UI thread.
    handler = new Handler();
    convertViews = new SparseArray<WeakReference<View>>();
    timer = new Timer();
    this.user = user;
    timerDelay = 100;
  }

  /**
   * Create the user's loader object with the specified delay
   */
  public ListScrollLoader(ListScrollLoaderUser user, int delay) {
    this(user);
    timerDelay = delay;
  }

  /**
   * Remember the view for the given position, then set a new timer having removed any previous schedule
   *
   * @param view
   * @param convertView
   * @param pos
   *          the current position of the convertView
   */
  public void schedule(ListView view, View convertView, int pos) {
    // Keyed by position. A reused view can stay stored under its old position too, and the tag
    // check in setBitmap filters those entries out.
    convertViews.put(pos, new WeakReference<View>(convertView));
    convertView.setTag(R.id.position, pos);
    setTimer(view, pos);
  }

  /**
   * Create a Runnable that notifies the user if the view still shows the given position
   *
   * @param newPos
   *          the position whose data has been loaded
   * @return Runnable
   *         a runnable to be posted to the UI thread
   */
  private Runnable setBitmap(final int newPos) {
    return new Runnable() {
      @Override
      public void run() {
        // The timer task already posts only positions below getCount.
        if (newPos < user.getCount()) {
          WeakReference<View> weakRef = convertViews.get(newPos);

          if (weakRef != null) {
            View convertView = weakRef.get();

            if (convertView != null) {
              // The tag holds the view's latest position. A mismatch means the row was reused, so
              // the result is dropped.
              int tagPos = (Integer) convertView.getTag(R.id.position);

              if (newPos == tagPos) {
                user.onLoadFinished(convertView, newPos);
              }
            }
          }
        }
      }
    };
  }

  private int computeValidPosition(int calculatedPos) {
    int validPos;

    // For example, with 10 rows, last visible 9 + 2 = 11 clamps to 9, and first 0 - 2 clamps to 0.
    // With 0 rows the range becomes 0 to -1, so the task loads nothing.
    if (calculatedPos < 0)
      validPos = 0;
    else if (calculatedPos >= user.getCount())
      validPos = user.getCount() - 1;
    else
      validPos = calculatedPos;

    return validPos;
  }

  private void setTimer(ListView view, int pos) {
    // cancel the previous task
    if (timerTask != null) timerTask.cancel();

    // cleanup the previously scheduled tasks
    timer.purge();

    // Compute a valid first/last view since in some cases the positions can extend beyond the total number of rows.
    // The row being bound in getView is not yet among the list's children, so pos is counted as visible too.
    int firstVisiblePosition = computeValidPosition(Math.min(view.getFirstVisiblePosition(), pos) - 2);
    int lastVisiblePosition = computeValidPosition(Math.max(view.getLastVisiblePosition(), pos) + 2);

    // we create a new one since the user may have changed the row positions
    timerTask = new BitmapTimerTask(firstVisiblePosition, lastVisiblePosition);
    // Each schedule cancels the previous task, so loading runs only once no schedule call arrives
    // within timerDelay.
    timer.schedule(timerTask, timerDelay);
  }

  private class BitmapTimerTask extends TimerTask {
    private int firstVisiblePosition;
    private int lastVisiblePosition;

    public BitmapTimerTask(int firstVisiblePosition, int lastVisiblePosition) {
      this.firstVisiblePosition = firstVisiblePosition;
      this.lastVisiblePosition = lastVisiblePosition;
    }

    /**
     * Runs on the Timer thread. doLoad runs off the UI thread and onLoadFinished is posted back
     * through the handler.
     */
    public void run() {
      for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
        // Rechecked because the row count may change between scheduling and running.
        if (i >= 0 && i < user.getCount()) {
          user.doLoad(i);
          // it can happen that a load is finished after the handler has posted the callback, but
          // at that time the row has been changed so we perform a check
          handler.post(setBitmap(i));
        }
      }
    }
  }
}
