/*
 * Robolectric tests of the launch screen, which finishes and starts GalleryActivity. When the
 * stored last_version differs, it first copies the pictures to external files and records
 * first_launch in the "marketing" preferences. A failed copy only shows a toast and is retried on
 * the next launch. launch builds the splash from the package's launch intent and pumps the looper
 * until it finishes.
 */
package puzzles.engine;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import com.photoeditor.games.puzzle.animals.R;
import com.wisesharksoftware.util.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Whether this file exists shows whether the picture copy ran.
     */
    private final File firstPicture = new File(app.getExternalFilesDir(null), "pictures/1.png");

    private Intent launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The copy runs on background threads, so the looper is pumped until the splash finishes
        // rather than idled once.
        Background.idleUntil(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void startsFromTheLauncherCopiesThePicturesAndOpensTheGallery() throws Exception {
        Intent next = launch();

        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(firstPicture.isFile());
        assertTrue(app.getSharedPreferences("marketing", 0).contains("first_launch"));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next).setup().get();
        // The gallery's grid lists the three copied pictures.
        assertEquals(3, ((GridView) gallery.findViewById(R.id.grid)).getAdapter().getCount());
    }

    @Test
    public void theSameVersionGoesStraightToTheGallery() throws Exception {
        // A stored last_version equal to the app's version skips the copy, so the first picture is
        // never written.
        SettingsHelper.setString(app, "last_version", "1.0");

        assertEquals(GalleryActivity.class.getName(), launch().getComponent().getClassName());
        assertFalse(firstPicture.exists());
    }

    @Test
    public void aFailedCopyWarnsOpensTheGalleryAndCopiesAgainNextTime() throws Exception {
        // a folder where a picture should go makes its copy fail
        assertTrue(firstPicture.mkdirs());

        assertEquals(GalleryActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("free disk space, please!", ShadowToast.getTextOfLatestToast());

        // Removing the blocking folder lets the next launch copy again, so the failed attempt
        // wasn't stored as done.
        assertTrue(firstPicture.delete());
        launch();
        assertTrue(firstPicture.isFile());
    }
}
