/*
 * Tests DownloadWithNotification through a subclass that copies a temporary file from a file: URI
 * into the external files folder. run starts the download thread, checks the ongoing notification
 * under id 7 and the start toast, joins the thread and then runs the main looper, so the final
 * notification and toast posted from the thread have appeared before the checks. The cases are a
 * taken name, a URL that fails, a download refused by onDownloadFinished, and start before setup.
 */
package com.torbeto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadWithNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File folder = context.getExternalFilesDir(null);

    /** A caller's download, as the class is meant to be used. */
    private class Download extends DownloadWithNotification {
        private final boolean keep;

        Download(String url, String path, boolean keep) {
            this.keep = keep;
            // setup gets the source URL, the target path, the intent for the notification's tap,
            // its icon and its title.
            setup(context, url, path, PendingIntent.getActivity(context, 0, new Intent(), 0), android.R.drawable.stat_sys_download, "Annual review");
            // notification() reads the notification back under this id.
            setCustomNotificationId(7);
            // Toast texts for start, failure and success, in the order the assertions show them.
            setShowToasts("Downloading", "Download failed", "Downloaded");
        }

        /**
         * The return value decides whether the file is kept; false makes it count as an error and
         * deletes it.
         */
        @Override protected boolean onDownloadFinished() { return keep; }
        @Override protected void log(Object object) {}
        @Override protected void log(Object object, Throwable t) {}
    }

    private Notification notification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    }

    /** Starts the download, checks the ongoing notification, and returns once the result shows. */
    private Download run(Download download) throws Exception {
        download.start();
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
        // join waits for the download thread; idling the main looper then runs what it posted
        // there.
        download.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The ongoing flag is cleared once the download has ended, whether it worked or not.
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        return download;
    }

    private static File source(String text) throws Exception {
        File file = File.createTempFile("source", ".txt");
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    @Test
    public void anExistingNameIsKeptAndTheDownloadGoesToNameDashOne() throws Exception {
        File existing = new File(folder, "review.pdf");
        new FileWriter(existing).close();
        // The source text "annual review" is 13 characters: 6 + 1 + 6.
        Download download = run(new Download(source("annual review").toURI().toString(), existing.getPath(), true));
        File written = new File(folder, "review-1.pdf");
        // Because review.pdf exists, the file is written as review-1.pdf and getFilePath reports
        // that name.
        assertEquals(written.getPath(), download.getFilePath());
        assertEquals(13, written.length());
        // The existing empty file is left untouched.
        assertEquals(0, existing.length());
        assertEquals("Download finished.", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailingUrlGivesTheErrorNotificationAndNoFile() throws Exception {
        File target = new File(folder, "missing.pdf");
        run(new Download("file:///no/such/file.pdf", target.getPath(), true));
        // A failed read leaves no file at the target path.
        assertFalse(target.exists());
        assertEquals("Error in download.", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedDownloadIsDeleted() throws Exception {
        File target = new File(folder, "refused.pdf");
        run(new Download(source("refused").toURI().toString(), target.getPath(), false));
        // The content was downloaded, but refusing it in onDownloadFinished deletes the file and
        // shows the error text.
        assertFalse(target.exists());
        assertEquals("Error in download.", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test(expected = IllegalStateException.class)
    public void startBeforeSetupThrows() {
        new DownloadWithNotification() {
            @Override protected boolean onDownloadFinished() { return true; }
            @Override protected void log(Object object) {}
            @Override protected void log(Object object, Throwable t) {}
        }.start();
    }
}
