/*
 * Drives GameEngine under Robolectric with a real activity and view, stepping it by hand at 16 ms
 * per update and counting bitmaps on a recording canvas. The tests cover sprite collisions, adds
 * and removes that wait for the next step, the balloon GameController from release to stop, and
 * sound choices that outlast one manager.
 */
package sage;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import balloongame.BalloonsSoundManager;
import balloongame.GameController;

import com.photoeditor.games.puzzle.animals.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sage.sound.SoundManager;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
    private Activity activity;
    private StandardGameView view;
    private GameEngine engine;

    // 64 px sprite (radius 32) recording what happens to it
    static class S extends Sprite {
        /**
         * These count onUpdate, onCollision and onRemovedFromGameEngine calls, and hit keeps the
         * last sprite collided with.
         */
        int updates, hits, removed;
        Sprite hit;

        S(GameEngine e, float x, float y) {
            super(e, R.drawable.touch_visual, BodyType.Circular);
            mX = x;
            mY = y;
        }

        public void startGame(GameEngine e) {}

        public void onUpdate(long t, GameEngine e) { updates++; }

        public void onCollision(GameEngine e, Sprite o) { hits++; hit = o; }

        public void onRemovedFromGameEngine() { removed++; }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new StandardGameView(activity);
        view.layout(0, 0, 800, 480);
        engine = new GameEngine(activity, view, 4);
    }

    private void step(int n) {
        for (int i = 0; i < n; i++) {
            engine.onUpdate(16);
        }
    }

    private int drawn() {
        final int[] n = {0};
        engine.onDraw(new Canvas() {
            // Both drawBitmap overloads count, so a sprite is seen whichever form the engine draws
            // it with.
            public void drawBitmap(Bitmap b, float x, float y, Paint p) { n[0]++; }

            public void drawBitmap(Bitmap b, Rect s, Rect d, Paint p) { n[0]++; }
        });
        return n[0];
    }

    @Test
    public void overlappingSpritesAreBothToldApartAreNot() {
        // The centres of a and b are 50 apart, under the 64 of two 32 radii, so they overlap. c is
        // 150 from b, clear of both. a and b sit on layers 0 and 3, so collisions cross layers.
        S a = new S(engine, 100, 100), b = new S(engine, 150, 100), c = new S(engine, 300, 100);
        a.addToGameEngine(engine, 0);
        b.addToGameEngine(engine, 3);
        c.addToGameEngine(engine, 0);
        step(2);
        assertSame(b, a.hit);
        assertSame(a, b.hit);
        assertEquals(0, c.hits);
    }

    @Test
    public void addsAndRemovesWaitForTheStep() {
        S a = new S(engine, 0, 0);
        a.addToGameEngine(engine, 1);
        // The first step takes the sprite in and draws it, but does not call its onUpdate.
        engine.onUpdate(16);
        assertEquals(0, a.updates);
        assertEquals(1, drawn());
        engine.onUpdate(16);
        engine.removeGameObject(a);
        assertEquals(0, a.removed);
        engine.onUpdate(16);
        // The step after the remove request updates the sprite once more and removes it, so
        // updates reaches 2 and removed reaches 1.
        assertEquals(2, a.updates);
        assertEquals(1, a.removed);
        // Removing an object that is already gone changes nothing, giving no extra callback and no
        // update.
        engine.removeGameObject(a);
        engine.onUpdate(16);
        assertEquals(2, a.updates);
        assertEquals(1, a.removed);
        assertEquals(0, drawn());
    }

    @Test
    public void controllerReleasesPopsAndStopsOnce() {
        view.layout(0, 0, 64, 480); // every balloon rises at x = 32
        final List<Integer> played = new ArrayList<>();
        engine.setSoundManager(new SoundManager(activity, R.raw.bg_music) {
            @Override
            public void playSound(int res) { played.add(res); }
        });
        final int[] stops = {0};
        GameController gc = new GameController(engine);
        gc.setOnStopGame(() -> stops[0]++);
        gc.addToGameEngine(engine, 2);
        // Calling stopGame right after startGame does not halt the balloons. The controller keeps
        // releasing them and fires the stop callback only much later.
        engine.startGame();
        engine.stopGame();
        engine.onUpdate(16);
        assertEquals(1, drawn());
        step(39);
        assertEquals(2, drawn());
        // marker on the first balloon, clear of the second
        S m = new S(engine, 32, 420);
        m.addToGameEngine(engine, 0);
        step(2);
        engine.removeGameObject(m);
        engine.onUpdate(16);
        // One hit from a sprite that is not an S, one pop sound and one bitmap left show the
        // marker popped only the first balloon.
        assertEquals(1, m.hits);
        assertFalse(m.hit instanceof S);
        assertEquals(List.of(R.raw.balloon_pop), played);
        assertEquals(1, drawn());
        int steps = 0;
        // steps counts the updates run. If the stop never comes, the loop ends after 2000 updates
        // and the next assert fails.
        while (stops[0] == 0 && steps++ < 2000) {
            engine.onUpdate(16);
        }
        assertEquals(1, stops[0]);
        // Stopping takes over 400 steps, more than 6.4 s of simulated time at 16 ms each.
        assertTrue(steps > 400);
        assertEquals(0, drawn());
        step(100);
        assertEquals(1, stops[0]);
    }

    @Test
    public void soundChoicesPersist() {
        SoundManager a = new BalloonsSoundManager(activity);
        assertTrue(a.getMusicStatus() && a.getSoundStatus());
        a.resumeBgMusic();
        a.toggleMusicStatus();
        // Each new manager reads the choices the previous one made, so toggles persist across
        // instances.
        SoundManager b = new BalloonsSoundManager(activity);
        assertFalse(b.getMusicStatus());
        assertTrue(b.getSoundStatus());
        b.toggleSoundStatus();
        b.toggleMusicStatus();
        SoundManager c = new BalloonsSoundManager(activity);
        assertTrue(c.getMusicStatus());
        assertFalse(c.getSoundStatus());
    }
}
