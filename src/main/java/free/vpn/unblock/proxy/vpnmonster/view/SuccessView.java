/*
 * Draws a two-stroke tick whose visible length follows progress, from 0 (nothing) to 1 (whole).
 * onSizeChanged rebuilds the tick path from fractions of the view's size. onDraw copies the
 * leading share of the path's length into drawn and strokes it. startSuccessAnimation moves
 * progress from 0 to 1 and invalidates on each frame.
 */
package free.vpn.unblock.proxy.vpnmonster.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * A success tick, drawn stroke by stroke when startSuccessAnimation runs. It replaces the refresh
 * spinner once the server check is done.
 */
public class SuccessView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private final Path drawn = new Path();
    /**
     * Starts at 1, so before any animation the full tick is drawn.
     */
    private float progress = 1f;

    public SuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
    }

    /**
     * Draws the tick from nothing to whole over 400 ms.
     */
    public void startSuccessAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                // Each animated value triggers a redraw, and onDraw cuts the path at the new
                // progress.
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        tick.reset();
        // Points are fractions of the size. For a 100×100 view the tick runs (20,50) → (42,72) →
        // (80,30): strokes of about 31.1 and 56.6 px, 87.7 px in all.
        tick.moveTo(w * 0.2f, h * 0.5f);
        tick.lineTo(w * 0.42f, h * 0.72f);
        tick.lineTo(w * 0.8f, h * 0.3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PathMeasure measure = new PathMeasure(tick, false);
        // getSegment appends to its destination, so drawn is cleared first. At progress 0.5 on a
        // 100×100 view, the cut falls at 43.9 px, about 12.8 px into the long stroke.
        drawn.reset();
        measure.getSegment(0, measure.getLength() * progress, drawn, true);
        canvas.drawPath(drawn, paint);
    }
}
