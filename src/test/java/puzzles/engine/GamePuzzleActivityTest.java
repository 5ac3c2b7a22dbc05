/*
 * Robolectric tests of the puzzle screen, on an 800x480 landscape configuration, driven through
 * its buttons and dialogs, with private fields read by reflection. open builds the activity from
 * an intent (by default puzzle 1 with size 2), and awaitLoad pumps the main looper until
 * PuzzleActivity's loadStarted flag turns false. Every test therefore waits for the images before
 * pressing hints. The tests cover solving by hints, the balloon animation and its congratulations
 * dialog, music following the lifecycle, progress kept across pause, restart by mix, the back
 * dialog, and saving and sharing.
 */
package puzzles.engine;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.photoeditor.games.puzzle.animals.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import puzzles.engine.utils.Settings;
import sage.GameEngine;
import sage.sound.SoundManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GamePuzzleActivityTest {
    private ActivityController<GamePuzzleActivity> controller;
    private GamePuzzleActivity activity;

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(GamePuzzleActivity.class, intent).setup();
        activity = controller.get();
        awaitLoad();
    }

    private void open() throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), GamePuzzleActivity.class)
                .putExtra("puzzleNumber", 1).putExtra("cardsNumber", 2));
    }

    private void awaitLoad() throws Exception {
        shadowOf(getMainLooper()).idle();
        // The load runs on real background threads, so a single idle isn't enough; the looper is
        // pumped until loadStarted clears.
        Background.idleUntil(() -> !(Boolean) field(activity, PuzzleActivity.class, "loadStarted"));
    }

    /**
     * Each hint click places one piece, and idling after it lets queued UI work finish before the
     * next click.
     */
    private void hints(int count) {
        for (int i = 0; i < count; i++) {
            activity.findViewById(R.id.btnHintPiece).performClick();
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * The puzzle counts as solved once the hint container turns invisible.
     */
    private boolean solved() {
        return activity.findViewById(R.id.hintContainer).getVisibility() == View.INVISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void theSolvedPuzzleShowsSaveAndShareAndStartsTheBalloons() throws Exception {
        open();
        // Size 2 means four pieces: three hints leave the puzzle unsolved, and the fourth
        // completes it.
        hints(3);
        assertFalse(solved());

        click(R.id.btnHint);
        assertTrue((Boolean) field(activity.puzzleView, PuzzleView.class, "grayOn"));
        hints(1);
        assertTrue(solved());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hintPieceContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSave).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShare).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameView).getVisibility());
    }

    @Test
    public void touchesShowMarkersAndTheEndOfTheBalloonsBringsTheCongratulationsWhoseOkLeaves() throws Exception {
        open();
        hints(4);
        activity.exitGame(); // the test steps the engine itself
        GameEngine engine = field(activity, GamePuzzleActivity.class, "mGameEngine");
        // mTouchMarkerPool holds the idle markers. A touch takes one out (10 to 9), and after 14
        // ticks of 16 ms, 224 ms in all, it is back.
        List<?> markers = field(activity, GamePuzzleActivity.class, "mTouchMarkerPool");
        View gameView = activity.findViewById(R.id.gameView);

        gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(9, markers.size());
        for (int i = 0; i < 14; i++) engine.onUpdate(16);
        assertEquals(10, markers.size());

        // Steps the engine until the balloons end and the game view goes GONE; the 10000-tick cap
        // stops a run that never ends.
        for (int i = 0; i < 10000 && gameView.getVisibility() == View.VISIBLE; i++) {
            engine.onUpdate(16);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(View.GONE, gameView.getVisibility());
        // Advances looper time by 100 ms so a delayed congratulations dialog has appeared before
        // it is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog congratulations = ShadowAlertDialog.getLatestAlertDialog();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Pressing OK finishes the screen without opening another dialog, and it leaves
        // show_interstitial_on_back set.
        assertSame(congratulations, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Settings.getBoolean(activity, "show_interstitial_on_back", false));
    }

    @Test
    public void theMusicFollowsTheScreenAndTheSoundButtonFlipsMusicAndSoundTogether() throws Exception {
        // Gives every data source empty media info so the shadow player accepts the music
        // resource.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        controller = Robolectric.buildActivity(GamePuzzleActivity.class).setup();
        activity = controller.get();
        ImageView btnSound = (ImageView) activity.findViewById(R.id.btnSound);
        SoundManager sound = field(activity, GamePuzzleActivity.class, "mSoundManager");
        // The player already exists after setup, because resuming the screen started the music.
        MediaPlayer music = field(sound, SoundManager.class, "mPlayer");
        assertTrue(music.isPlaying());
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume();
        assertTrue(music.isPlaying());

        // The single sound button flips both the music and the sound preference, and swaps the
        // icon between the mute and volume drawables.
        btnSound.performClick();
        assertFalse(music.isPlaying());
        assertFalse(sound.getMusicStatus() || sound.getSoundStatus());
        assertEquals(R.drawable.btn_volume_mute, shadowOf(btnSound.getDrawable()).getCreatedFromResId());
        btnSound.performClick();
        assertTrue(sound.getMusicStatus() && sound.getSoundStatus());
        assertEquals(R.drawable.btn_volume, shadowOf(btnSound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void leavingAndComingBackKeepsTheProgress() throws Exception {
        open();
        hints(1);

        // After a pause, a resume and a new load, three more hints solve the puzzle, so the piece
        // placed before the pause was kept.
        controller.pause().resume();
        awaitLoad();
        hints(3);
        assertTrue(solved());
    }

    @Test
    public void mixAsksThenRestartsTheSamePuzzleAfresh() throws Exception {
        open();
        hints(1);

        // Confirming mix finishes the screen, which is then taken through destroy before the
        // restart intent opens. Three hints leave the new puzzle unsolved, so the earlier placed
        // piece was cleared.
        click(R.id.btnMix);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamePuzzleActivity.class.getName(), next.getComponent().getClassName());
        open(next);
        hints(3);
        assertFalse(solved());
    }

    @Test
    public void backAsksFirst() {
        activity = Robolectric.buildActivity(GamePuzzleActivity.class).setup().get();

        // Cancelling keeps the screen open, yet show_interstitial_on_back is already true.
        click(R.id.btnBack);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(Settings.getBoolean(activity, "show_interstitial_on_back", false));

        click(R.id.btnBack);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWritesAJpegIntoTheMediaStoreAndShareSendsIt() throws Exception {
        open();

        // Saving runs in the background and ends with a "Saved" toast; the first insert into the
        // content resolver must carry a JPEG type and a .jpg name.
        click(R.id.btnSave);
        Background.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".jpg"));

        // Sharing also works in the background and starts an ACTION_SEND intent with a stream
        // extra.
        click(R.id.btnShare);
        Background.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
