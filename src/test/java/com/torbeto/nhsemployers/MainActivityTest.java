/*
 * Tests of the home screen: its portrait orientation and picture, the one-time copy of the annual
 * review PDF into external storage, and what tapping its zones starts. With a viewer registered
 * for PDFs the About Us zone opens the copied file, and without one it shows a toast.
 */
package com.torbeto.nhsemployers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsItsPictureAndCopiesThePdfOnce() throws Exception {
        MainActivity home = Home.start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
        assertNotNull(((ImageView) home.findViewById(R.id.activityMainBackground)).getDrawable());
        File pdf = new File(home.getExternalFilesDir(null), "nhse-annual-review-2012.pdf");
        assertTrue(pdf.length() > 0);
        // Truncates the copied PDF to zero bytes; after a second start it is still empty, so an
        // existing copy is not written again.
        new FileWriter(pdf).close();
        Home.start();
        assertEquals(0, pdf.length());
    }

    @Test
    public void workforceBulletinOpensTheBrowser() throws Exception {
        Intent i = Home.tap(Home.start(), Data.WORKFORCE_BULLETIN);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://www.workforce-bulletin.example/Pages/Workforce-bulletin.aspx", i.getDataString());
    }

    @Test
    public void aboutUsOpensTheCopiedPdfInAViewer() throws Exception {
        MainActivity home = Home.start();
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.View");
        // Registers a viewer that accepts VIEW intents for file: URIs of type application/pdf.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("application/pdf");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing registered can handle, as a device would.
        shadowOf(home.getApplication()).checkActivities(true);

        Intent i = Home.tap(home, Data.ABOUT_US);
        assertEquals("application/pdf", i.getType());
        // The intent's file URI points at a file that exists.
        assertTrue(new File(Uri.parse(i.getDataString()).getPath()).isFile());
    }

    @Test
    public void aboutUsWithoutAViewerShowsAToast() throws Exception {
        MainActivity home = Home.start();
        shadowOf(home.getApplication()).checkActivities(true);
        // Nothing was started, because no viewer matches the PDF intent.
        assertNull(Home.tap(home, Data.ABOUT_US));
        assertEquals("You don't have a PDF reader on your device.", ShadowToast.getTextOfLatestToast());
    }
}
