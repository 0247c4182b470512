/*
 * An ImageView whose measured height follows its measured width times a fixed ratio, read once at
 * construction.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height is its measured width multiplied by a ratio that can be set in xml
 */

public class FixedRatioImageView extends ImageView {
    private static final float DEFAULT_FIXED_RATIO = 1.43f;

    /**
     * Replaced only when the XML sets width_height_ratio; code-built views keep the default.
     */
    private float mFixedRatio = DEFAULT_FIXED_RATIO;

    public FixedRatioImageView(Context context) {
        super(context);
        init(null);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Keeps the parent's width and ignores the height spec; the product is truncated, e.g.
        // width 200 at ratio 1.5 gives height 300.
        this.setMeasuredDimension(width, (int) (width * mFixedRatio));
    }

    private void init(AttributeSet attrs) {
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
        if (styledAttributes.hasValue(R.styleable.FixedRatioImageView_width_height_ratio)) {
            mFixedRatio = styledAttributes.getFloat(R.styleable.FixedRatioImageView_width_height_ratio, DEFAULT_FIXED_RATIO);
        }
        styledAttributes.recycle();
    }
}
