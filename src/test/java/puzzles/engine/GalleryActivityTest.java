/*
 * Robolectric tests of the gallery's two exits, on an 800x480 landscape configuration. In the
 * first, picking a picture and a size starts GamePuzzleActivity with number, size and file path
 * extras after background work, and the puzzle then shows pieces that are animated out. In the
 * second, confirming a puzzle's back dialog makes the gallery start the interstitial loading
 * screen on its next resume, only once.
 */
package puzzles.engine;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.photoeditor.games.puzzle.animals.R;
import com.wisesharksoftware.util.CopyAssetsAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GalleryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPictureAndASizeOpenThatPuzzleWhosePiecesFlyOut() throws Exception {
        // Copies the bundled assets into external files first; get() blocks until the task
        // returns, so the gallery finds its pictures.
        assertTrue(new CopyAssetsAsyncTask(app).execute().get());
        final GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();

        GridView grid = (GridView) gallery.findViewById(R.id.grid);
        // Grid position 1 opens a size dialog, and its item 0 is chosen. The extras below show
        // these map to puzzleNumber 2 and cardsNumber 2.
        grid.performItemClick(null, 1, 1);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The puzzle starts only after background work, so the looper is pumped until a started
        // activity is queued.
        Background.idleUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null);

        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GamePuzzleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("puzzleNumber", 0));
        assertEquals(2, next.getIntExtra("cardsNumber", 0));
        assertEquals(new File(app.getExternalFilesDir(null), "pictures/2.png").getPath(), next.getStringExtra("puzzleFilePath"));
        // The gray.png image must also exist in external files by the time the puzzle is started.
        assertTrue(new File(app.getExternalFilesDir(null), "gray.png").isFile());

        // Builds the puzzle from the exact intent the gallery sent. piece4 must have both an image
        // and an animation.
        GamePuzzleActivity puzzle = Robolectric.buildActivity(GamePuzzleActivity.class, next).setup().get();
        ImageView piece = (ImageView) puzzle.findViewById(R.id.piece4);
        assertNotNull(piece.getDrawable());
        assertNotNull(piece.getAnimation());
    }

    @Test
    public void comingBackFromAPuzzleShowsTheInterstitialOnce() {
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // A puzzle opened without extras is enough here, since only its back button and dialog are
        // used.
        GamePuzzleActivity puzzle = Robolectric.buildActivity(GamePuzzleActivity.class).setup().get();
        puzzle.findViewById(R.id.btnBack).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(puzzle.isFinishing());

        // The first pause and resume starts the loading screen; the second starts nothing, so the
        // request is used up after one showing.
        controller.pause().resume();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoadingAdsActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
