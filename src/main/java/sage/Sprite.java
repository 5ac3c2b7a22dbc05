/*
 * Game object drawn centred on (mX, mY), with circle collision whose radius is half the drawable's
 * intrinsic width.
 */
package sage;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A drawable centred on (mX, mY) with a circular body of half its width. */
public abstract class Sprite extends GameObject {
    protected float mX, mY;
    protected final Drawable mDrawable;
    protected final int mWidth, mHeight;

    public Sprite(GameEngine engine, int drawableRes, BodyType bodyType) {
        mDrawable = engine.getResources().getDrawable(drawableRes, null);
        mWidth = mDrawable.getIntrinsicWidth();
        mHeight = mDrawable.getIntrinsicHeight();
    }

    public float getRadius() {
        return mWidth / 2f;
    }

    public boolean collidesWith(Sprite o) {
        float dx = mX - o.mX, dy = mY - o.mY, r = getRadius() + o.getRadius();
        // Compares squared distance with the squared radius sum, so no square root is needed, and
        // circles that only touch don't collide: radii 10 and 10 with centres 20 apart give 400 <
        // 400, which is false.
        return dx * dx + dy * dy < r * r;
    }

    public void onCollision(GameEngine engine, Sprite other) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rounds the top-left corner so the image stays centred. For example, width 31 at mX 100
        // gives left round(84.5) = 85.
        int l = Math.round(mX - mWidth / 2f), t = Math.round(mY - mHeight / 2f);
        mDrawable.setBounds(l, t, l + mWidth, t + mHeight);
        mDrawable.draw(canvas);
    }
}
