package balloongame;

import android.graphics.Canvas;

import java.util.Random;

import sage.GameEngine;
import sage.GameObject;

/** Releases balloons one after another and reports when all are gone. */
public class GameController extends GameObject {
    static final int BALLOONS = 10;
    static final long INTERVAL = 600;

    public interface OnStopGame {
        void onStop();
    }

    private final Random mRandom = new Random();
    private OnStopGame mOnStopGame;
    private long mTime;
    private int mReleased;
    int mAlive;
    private boolean mStopped;

    public GameController(GameEngine engine) {
    }

    public void setOnStopGame(OnStopGame onStopGame) {
        mOnStopGame = onStopGame;
    }

    @Override
    public void startGame(GameEngine engine) {
        mTime = INTERVAL; // first balloon on the first step
    }

    @Override
    public void onUpdate(long elapsedMillis, GameEngine engine) {
        mTime += elapsedMillis;
        if (mReleased < BALLOONS) {
            if (mTime >= INTERVAL) {
                mTime = 0;
                mReleased++;
                mAlive++;
                new Balloon(this, engine, mRandom).addToGameEngine(engine, 1);
            }
        } else if (mAlive <= 0 && !mStopped) {
            mStopped = true;
            if (mOnStopGame != null) {
                mOnStopGame.onStop();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
    }
}
