package com.torbeto.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;

/**
 * Class to download a resource from the web to the local file system, and
 * track the progress through a notification. The resource is downloaded in
 * chunks (sized by getMaxPacketLength) and the progress is
 * shown in the notification.
 * Subclasses must call setup before start is invoked. At the end of the download,
 * the onDownloadFinished method will be invoked.
 */
public abstract class DownloadWithNotification extends Thread {

  // message id used in the thread to handle download completion/error/update messages
  private final int SUCCESS = 1;
  private final int FAILURE = 2;
  private final int UPDATE = 3;
  private Handler handler;

  private NumberFormat numberFormat;
  private int fileLength;
  private int iconRes;
  private Context context;
  private boolean isSetup = false;

  // notification
  private int notifId;
  // if this is null, a Toast is not displayed
  private String toastTextStarted;
  private String toastTextFinished;
  private String toastTextError;
  private String notifFinished;
  private String notifDownloadError;
  private String notifTitle;
  private PendingIntent piFinished;
  private PendingIntent piInProgress;

  private String url;
  private String filePath;

  /**
   * This should be called from
   * the class' constructor so it exists before the start method is
   * executed.
   *
   * Initialize the context, the download parameters and the notification.
   *
   * @param context
   * @param url
   *          the URL of the resource to be downloaded
   * @param filePath
   *          the path where to write the downloaded resource
   * @param piFinished
   *          the PendingIntent used when the notification is finished
   * @param iconRes
   *          the icon used in the notification
   * @param notifTitle
   *          the title of the notification
   */
  protected void setup(Context context, String url, String filePath, PendingIntent piFinished, int iconRes, String notifTitle) {
    // Checked by start, which throws if setup was never called.
    isSetup = true;
    this.context = context;

    this.url = url;
    this.filePath = filePath;
    // generate a random notification id, otherwise if multiple downloads are done the same icon is used,
    // and it won't be possible to cancel it. It is possible to set custom notification ids using the
    // setCustomNotificationId method
    notifId = (int) Math.round(Math.random() * 10000);

    // dummy pending intent since when the download is in progress we wish to prevent clicking on the notification.
    Intent openIntent = new Intent();
    piInProgress = PendingIntent.getActivity(context.getApplicationContext(), 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    this.piFinished = piFinished;
    this.iconRes = iconRes;
    this.notifTitle = notifTitle;

    // default messages for the notification
    notifFinished = "Download finished.";
    notifDownloadError = "Error in download.";

    numberFormat = NumberFormat.getInstance();
    // Handler() binds to the Looper of the calling thread. Toasts and notifications therefore run
    // on the thread that called setup, and that thread needs a Looper.
    handler = createHandler();
  }

  /**
   * Allow to set a custom PendingIntent (typically for a dummy Activity)
   * used by the notification when a download is not yet finished or has failed.
   *
   * @param piInProgress
   */
  public void setCustomPendingIntentInProgress(PendingIntent piInProgress) {
    this.piInProgress = piInProgress;
  }

  /**
   * Use to customize the notification text when the download is completed/in error.
   *
   * @param finished
   * @param error
   */
  public void setCustomNotificationText(String finished, String error) {
    notifFinished = finished;
    notifDownloadError = error;
  }

  /**
   * This allows using custom notification ids. It must be set before the start method is called. The code provides a
   * default random value which will be used if this method is not called.
   *
   * @param id
   */
  public void setCustomNotificationId(int id) {
    // start shows the first notification with notifId, so a later change would post under a second
    // id and leave the first notification behind.
    notifId = id;
  }

  /**
   * Allow setting custom messages when a download starts/finishes/errors. If a parameter is null, a Toast won't be
   * displayed in relative situations.
   *
   * @param started
   * @param error
   * @param finished
   */
  public void setShowToasts(String started, String error, String finished) {
    toastTextStarted = started;
    toastTextError = error;
    toastTextFinished = finished;
  }

  /**
   * Called once the file has been written.
   *
   * @return true if the operation completed successfully, false otherwise (the file is then deleted)
   */
  protected abstract boolean onDownloadFinished();

  /**
   * Shortcut for a logging method.
   * @param object
   */
  protected abstract void log(Object object);

  /**
   * Shortcut for a logging method
   * @param object
   * @param t
   */
  protected abstract void log(Object object, Throwable t);

  /**
   * Handler that shows the Toasts and notifications for the messages sent by the download thread.
   *
   * @return Handler
   */
  private Handler createHandler() {
    return new Handler() {
      public void handleMessage(Message msg) {
        if (msg.what == SUCCESS) {
          // notify the results
          if (toastTextFinished != null) Toast.makeText(context, toastTextFinished, Toast.LENGTH_SHORT).show();
          Notification n = createCompletedNotification();
          showNotification(n);
        } else if (msg.what == FAILURE) {
          // notify the errors
          if (toastTextError != null) Toast.makeText(context, toastTextError, Toast.LENGTH_SHORT).show();
          Notification n = createErrorNotification();
          showNotification(n);
        } else if (msg.what == UPDATE) {
          // update the notification
          Notification n = createInProgressNotification(msg.arg1);
          showNotification(n);
        }
      }

    };
  }

  /**
   * Start the thread and notify the user.
   */
  @Override
  public void start() {
    // The toast and the 0 KB notification are shown on the caller's thread before the download
    // thread starts.
    if (!isSetup) throw new IllegalStateException("You must call setup - usually from your constructor!");

    // notify the user the download has begun
    if (toastTextStarted != null) Toast.makeText(context, toastTextStarted, Toast.LENGTH_SHORT).show();
    Notification n = createInProgressNotification(0);
    showNotification(n);

    super.start();
  }

  public void run() {
    try {
      File outFile = new File(filePath);

      // create the folders that do not exist yet
      boolean dirReady = false;
      File outDir = outFile.getParentFile();
      if (outDir.exists() && outDir.isDirectory() || outDir.mkdirs()) dirReady = true;
      if (!dirReady) throw new IllegalStateException("Unable to create the folder to write to.");

      if (outFile.exists()) {
        outFile = preventFileOverwrite(outFile);
        // filePath now holds the renamed path, so onDownloadFinished, getFilePath and the deletes
        // below all refer to the file actually written.
        filePath = outFile.getPath();
      }
      FileOutputStream fos = new FileOutputStream(outFile);

      // open the connection to the resource
      URL url = new URL(this.url);
      URLConnection ucon = url.openConnection();

      InputStream is = ucon.getInputStream();

      // Integer division to KB. For example, 5,000,000 bytes gives 4882 KB. An unknown length of
      // -1 gives 0, which makes the notification show only the downloaded KB.
      fileLength = ucon.getContentLength() / 1024;

      // buffer sized according to the available memory
      byte[] mediaData = new byte[getMaxPacketLength(context)];
      int nRead;
      int totalRead = 0;
      long lastUpdate = 0;
      while (true) {
        nRead = is.read(mediaData);
        if (nRead == -1) break;

        totalRead += nRead;

        fos.write(mediaData, 0, nRead);

        // update the notification state every 250 milliseconds
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastUpdate > 250) {
          // arg1 carries the KB read so far. The 250 ms throttle keeps the notification from being
          // rebuilt for every chunk.
          handler.obtainMessage(UPDATE, totalRead/1024, 0).sendToTarget();
          lastUpdate = currentTime;
        }
      }

      is.close();
      fos.close();

      // call the client
      boolean operationSuccessful = onDownloadFinished();
      if (operationSuccessful) {
        handler.obtainMessage(SUCCESS).sendToTarget();
      } else {
        boolean isDeleted = new File(filePath).delete();
        log("Error completing the download operation. File deleted: " + isDeleted);
        handler.obtainMessage(FAILURE).sendToTarget();
      }
    } catch (Exception e) {
      // Deletes whatever filePath holds at this point, which is the renamed path if the rename
      // already happened.
      boolean isDeleted = new File(filePath).delete();
      log("Error. File deleted: " + isDeleted, e);

      // notify the failure
      handler.obtainMessage(FAILURE).sendToTarget();
    }
  }

  private int getMaxPacketLength(Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // getMemoryClass is in MB. For example, 16 MB gives 16 * 1048576 / 24 = 699050 bytes, so the
    // 4096 soft limit normally wins.
    int available = (activityManager.getMemoryClass() * 1024 * 1024) / 24; // use 1/24th of the available memory
    int softLimit = 4096;
    return Math.min(softLimit, available); // use the smallest of the limits
  }

  /**
   * Create a new instance of the File passed as a parameter, whose path appended by an hyphen and a (increasing)
   * number so to uniquely identify the file for later retrieval.
   *
   * @return File
   *         a file whose path is different than an existing one
   */
  protected File preventFileOverwrite(File file) {
    int i = 0;

    String path = file.getPath(); // full path including extension
    int dot = path.lastIndexOf('.');

    String base = path; // path with no extension
    String ext = ""; // extension with no path
    // A dot at index 0 is not treated as an extension separator.
    if (dot > 0) {
      base = path.substring(0, dot);
      ext = path.substring(dot);
    }

    // For example, "/sdcard/book.epub" becomes "/sdcard/book-1.epub", then "/sdcard/book-2.epub",
    // until a name is free.
    while (file.exists()) {
      i++;
      file = new File(base + "-" + i + ext);
    }

    return file;
  }

  /**
   * Returns an ongoing notification showing the
   * number of kilobytes downloaded and, if the length is known, the % of the file
   * that has been downloaded.
   *
   * @param kilobytesDownloaded
   * @return Notification
   *         a notification that was properly set up
   */
  private Notification createInProgressNotification(int kilobytesDownloaded) {
    // notification
    Notification n = new Notification(iconRes, notifTitle, 0);

    String downloaded = numberFormat.format(kilobytesDownloaded);
    String length = numberFormat.format(fileLength);
    String progress;

    // set the content of the notification
    if (fileLength > 0) {
      // For example, 512 of 2048 KB gives 25%. The percentage is truncated, not rounded.
      double value = (double) kilobytesDownloaded / (double) fileLength;
      int percent = (int) (100 * value);
      progress = "Downloaded " + percent + "% (" + downloaded + " of " + length + " KB)";
    } else progress = "Downloaded " + downloaded + " KB";

    // piInProgress is used, so tapping an unfinished download does not fire piFinished.
    n.setLatestEventInfo(context.getApplicationContext(), notifTitle, progress, piInProgress);

    // set the notification ongoing flag
    n.flags = n.flags | Notification.FLAG_ONGOING_EVENT;

    return n;
  }

  /**
   * Returns a notification showing the
   * completion message. Clicking the notification fires the
   * PendingIntent given in setup.
   *
   * @return Notification
   *         a notification that was properly set up
   */
  private Notification createCompletedNotification() {
    Notification n = new Notification(iconRes, notifFinished, 0);

    // set the content of the notification
    n.setLatestEventInfo(context.getApplicationContext(), notifTitle, notifFinished, piFinished);

    // set the notification auto-cancel flag
    n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;

    return n;
  }

  /**
   * Create a notification in case of errors.
   *
   * @return Notification
   *         a notification that was properly set up
   */
  private Notification createErrorNotification() {
    // An error notification reuses piInProgress, not piFinished.
    Notification n = new Notification(iconRes, notifDownloadError, 0);

    // set the content of the notification
    n.setLatestEventInfo(context.getApplicationContext(), notifTitle, notifDownloadError, piInProgress);

    // set the notification auto-cancel flag
    n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;

    return n;
  }

  /**
   * Show the notification.
   */
  private void showNotification(Notification n) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Every notification of one download uses the same id, so each one replaces the previous one.
    nm.notify(notifId, n);
  }

  protected String getFilePath() {
    return filePath;
  }

  /**
   * @return the context
   */
  protected Context getContext() {
    return context;
  }

  /**
   * @return the url
   */
  protected String getUrl() {
    return url;
  }

  /**
   * @return the handler
   */
  protected Handler getHandler() {
    return handler;
  }

}
