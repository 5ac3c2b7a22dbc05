/*
 * View that hands its drawing to an attached engine. It draws nothing until setGameEngine has been
 * called.
 */
package sage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/** Transparent view that draws the objects of its engine. */
public class StandardGameView extends View {
    private GameEngine mEngine;

    public StandardGameView(Context context) {
        this(context, null);
    }

    public StandardGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGameEngine(GameEngine engine) {
        mEngine = engine;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The field is read once into a local, so the null check and the call see the same engine.
        GameEngine e = mEngine;
        if (e != null) {
            e.onDraw(canvas);
        }
    }
}
