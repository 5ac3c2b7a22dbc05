package balloongame;

import com.photoeditor.games.puzzle.animals.R;

import java.util.Random;

import sage.BodyType;
import sage.GameEngine;
import sage.Sprite;
import sage.sound.SoundManager;

/** Rises at a steady speed; pops on a touch marker, leaves at the top. */
class Balloon extends Sprite {
    private final GameController mController;
    private final float mSpeed;
    private boolean mGone;

    Balloon(GameController controller, GameEngine engine, Random random) {
        super(engine, R.drawable.balloon, BodyType.Circular);
        mController = controller;
        float r = getRadius();
        mX = r + random.nextFloat() * Math.max(0, engine.getWidth() - 2 * r);
        mY = engine.getHeight() + mHeight / 2f;
        // crosses the view in about 3 s
        mSpeed = Math.max(engine.getHeight(), 300) / 3000f;
    }

    @Override
    public void startGame(GameEngine engine) {
    }

    @Override
    public void onUpdate(long elapsedMillis, GameEngine engine) {
        mY -= mSpeed * elapsedMillis;
        if (mY < -mHeight / 2f) {
            remove(engine);
        }
    }

    @Override
    public void onCollision(GameEngine engine, Sprite other) {
        if (!(other instanceof Balloon) && !mGone) {
            SoundManager sm = engine.getSoundManager();
            if (sm != null) {
                sm.playSound(R.raw.balloon_pop);
            }
            remove(engine);
        }
    }

    private void remove(GameEngine engine) {
        mGone = true;
        engine.removeGameObject(this);
    }

    @Override
    public void onRemovedFromGameEngine() {
        mController.mAlive--;
    }
}
