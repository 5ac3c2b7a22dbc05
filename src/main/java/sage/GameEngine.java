package sage;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import sage.sound.SoundManager;

/** Holds game objects in layers and steps them on an update thread. */
public class GameEngine {
    private final Activity mActivity;
    private final StandardGameView mView;
    // Also the lock shared by the update step and drawing.
    private final List<List<GameObject>> mLayers = new ArrayList<>();
    // Queued adds (layer >= 0) and removes (layer -1), in call order.
    private final List<Object[]> mPending = new ArrayList<>();
    private volatile Thread mThread;
    private SoundManager mSoundManager;

    public GameEngine(Activity activity, StandardGameView view, int layers) {
        mActivity = activity;
        mView = view;
        for (int i = 0; i < layers; i++) {
            mLayers.add(new ArrayList<GameObject>());
        }
        view.setGameEngine(this);
    }

    public void addGameObject(GameObject object, int layer) {
        synchronized (mPending) {
            mPending.add(new Object[] {object, layer});
        }
    }

    public void removeGameObject(GameObject object) {
        addGameObject(object, -1);
    }

    public void startGame() {
        synchronized (mLayers) {
            applyPending();
            for (List<GameObject> l : mLayers) {
                for (GameObject o : l) {
                    o.startGame(this);
                }
            }
        }
        resumeGame();
    }

    public synchronized void stopGame() {
        Thread t = mThread;
        mThread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    public synchronized void resumeGame() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread("GameEngine") {
            @Override
            public void run() {
                long last = System.currentTimeMillis();
                while (true) {
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (mThread != this) {
                        return;
                    }
                    long now = System.currentTimeMillis();
                    onUpdate(now - last);
                    last = now;
                }
            }
        };
        mThread.start();
    }

    /** One step: update, collide, apply queued adds/removes, redraw. */
    public void onUpdate(long elapsedMillis) {
        synchronized (mLayers) {
            List<Sprite> sprites = new ArrayList<>();
            for (List<GameObject> l : mLayers) {
                for (GameObject o : l) {
                    o.onUpdate(elapsedMillis, this);
                    if (o instanceof Sprite) {
                        sprites.add((Sprite) o);
                    }
                }
            }
            for (int i = 0; i < sprites.size(); i++) {
                Sprite a = sprites.get(i);
                for (int j = i + 1; j < sprites.size(); j++) {
                    Sprite b = sprites.get(j);
                    if (a.collidesWith(b)) {
                        a.onCollision(this, b);
                        b.onCollision(this, a);
                    }
                }
            }
            applyPending();
        }
        mView.postInvalidate();
    }

    // Caller holds mLayers.
    private void applyPending() {
        Object[][] ops;
        synchronized (mPending) {
            ops = mPending.toArray(new Object[0][]);
            mPending.clear();
        }
        for (Object[] op : ops) {
            GameObject o = (GameObject) op[0];
            int layer = (Integer) op[1];
            boolean in = false;
            for (List<GameObject> l : mLayers) {
                in |= layer < 0 ? l.remove(o) : l.contains(o);
            }
            if (layer >= 0 && !in) {
                mLayers.get(layer).add(o);
            } else if (layer < 0 && in) {
                o.onRemovedFromGameEngine();
            }
        }
    }

    public void onDraw(Canvas canvas) {
        synchronized (mLayers) {
            for (List<GameObject> l : mLayers) {
                for (GameObject o : l) {
                    o.onDraw(canvas);
                }
            }
        }
    }

    public void setSoundManager(SoundManager soundManager) {
        mSoundManager = soundManager;
    }

    public SoundManager getSoundManager() {
        return mSoundManager;
    }

    public int getWidth() {
        return mView.getWidth();
    }

    public int getHeight() {
        return mView.getHeight();
    }

    public Resources getResources() {
        return mActivity.getResources();
    }
}
