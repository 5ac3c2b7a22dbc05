/*
 * Robolectric tests of PuzzleView using a 2x2 cut of the first bundled picture on an 800x480
 * layout. They cover cutting a bitmap into interlocking pieces, drag-and-drop that snaps only near
 * a piece's home cell, and progress that survives an unload and reload until clearAllParams wipes
 * it. Each view counts calls of its onPuzzleReady callback, and ready reads that count after
 * idling the main looper.
 */
package puzzles.engine;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// 800x480, border 16: frame 448 at x 176, cell 224; pile at (0,0) is hit at (190,190).
@RunWith(RobolectricTestRunner.class)
public class PuzzleViewTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private static final String PIC = new File("src/main/assets/sd/pictures/1.png").getAbsolutePath();
    private int calls;

    /**
     * Loads picture 1 at size 2, puts all four pieces at (px, px) and marks the view loaded. The
     * later tests show that setLoaded(true) on an already solved puzzle fires the ready callback
     * again.
     */
    private PuzzleView load(PuzzleView v, float px) {
        v.loadImages(ctx, 1, -1, null, PIC, 2);
        v.setPositions(Collections.nCopies(4, new PointF(px, px)));
        v.setLoaded(true);
        return v;
    }

    private PuzzleView view() {
        PuzzleView v = new PuzzleView(ctx);
        v.layout(0, 0, 800, 480);
        v.setOnPuzzleReady(() -> calls++);
        return load(v, 0);
    }

    // centre of piece k's cell
    private static float hx(int k) { return 288 + k % 2 * 224; }
    /**
     * For example, piece 3 is row 1, column 1, so its centre is (288 + 224, 128 + 224) = (512,
     * 352).
     */
    private static float hy(int k) { return 128 + k / 2 * 224; }

    /**
     * Sends a down at the start point, then a move and an up at the end point, with event times 0,
     * 1 and 2.
     */
    private static void drag(PuzzleView v, float x0, float y0, float x1, float y1) {
        int[] a = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, a[i], i == 0 ? x0 : x1, i == 0 ? y0 : y1, 0));
    }

    private int ready() {
        ShadowLooper.idleMainLooper();
        return calls;
    }

    // Graphics mode is LEGACY here (canvas draws no pixels): the cut is checked by its sides.
    @Test
    public void cutIsStableAndInterlocks() {
        List<Bitmap> a = PuzzleView.cutPuzzle(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888), 2);
        assertEquals(4, a.size());
        assertEquals(258, a.get(3).getWidth()); // 1.72 * 300 / 2
        assertEquals(258, a.get(3).getHeight());
        int n = 4;
        // For each piece in row-major order, sides gives four values for top, right, bottom and
        // left. An edge on the frame is 0, and an inner edge is the negation of the facing edge of
        // its neighbour.
        int[][] s = PuzzleView.sides(n);
        // Two calls must give equal arrays, so the cut is the same every time.
        assertArrayEquals(s, PuzzleView.sides(n));
        for (int k = 0; k < n * n; k++) {
            int i = k / n, j = k % n;
            assertEquals(i == 0, s[k][0] == 0);
            assertEquals(j == n - 1, s[k][1] == 0);
            assertEquals(i == n - 1, s[k][2] == 0);
            assertEquals(j == 0, s[k][3] == 0);
            if (j < n - 1) assertEquals(-s[k][1], s[k + 1][3]);
            if (i < n - 1) assertEquals(-s[k][2], s[k + n][0]);
        }
    }

    @Test
    public void dragSnapsNearHomeOnlyAndCompletesOnce() {
        PuzzleView v = view();
        v.setPositions(Collections.nCopies(4, new PointF(.5f, .5f))); // moves nothing
        // Drags from the pile take pieces 3 down to 0. Piece 3 is dropped 100 px off and stays
        // loose; piece 1, dropped 30 and 20 px off, still snaps.
        drag(v, 190, 190, hx(3) + 100, hy(3));
        drag(v, 190, 190, hx(2), hy(2));
        drag(v, 190, 190, hx(1) + 30, hy(1) - 20);
        drag(v, 190, 190, hx(0), hy(0));
        assertEquals(0, ready());
        // Moving piece 3 home completes the puzzle for exactly one ready call; a later hint and
        // setLoaded don't fire it again.
        drag(v, hx(3) + 100, hy(3), hx(3), hy(3));
        assertEquals(1, ready());
        v.hintPuzzlePiece();
        v.setLoaded(true);
        assertEquals(1, ready());
    }

    @Test
    public void progressSurvivesUnloadAndClears() {
        PuzzleView v = view();
        drag(v, 190, 190, hx(3), hy(3));
        // unloadImages(true) keeps the placed piece for the next load.
        v.unloadImages(true);
        load(v, .5f);
        drag(v, 190, 190, hx(2), hy(2)); // 2 still at the pile
        v.hintPuzzlePiece();
        assertEquals(0, ready());
        v.hintPuzzlePiece(); // 3 restored home
        assertEquals(1, ready());
        v.unloadImages(true);
        load(v, 0);
        // Reloading the solved puzzle fires ready a second time.
        assertEquals(2, ready());
        // After clearAllParams for puzzle 1 at size 2, the next load starts with no progress:
        // three hints leave it unsolved, and the fourth raises the count to 3.
        PuzzleView.clearAllParams(ctx, 1, 2);
        v.unloadImages(false);
        load(v, 0);
        for (int i = 0; i < 3; i++) v.hintPuzzlePiece();
        assertEquals(2, ready());
        v.hintPuzzlePiece();
        assertEquals(3, ready());
    }
}
