/*
 * Base type for engine objects, which implement start, per-tick update and drawing, and register
 * themselves on an engine layer.
 */
package sage;

import android.graphics.Canvas;

public abstract class GameObject {

    public abstract void startGame(GameEngine engine);

    public abstract void onUpdate(long elapsedMillis, GameEngine engine);

    public abstract void onDraw(Canvas canvas);

    public void addToGameEngine(GameEngine engine, int layer) {
        engine.addGameObject(this, layer);
    }

    public void onRemovedFromGameEngine() {
    }
}
