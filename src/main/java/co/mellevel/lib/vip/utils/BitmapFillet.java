package co.mellevel.lib.vip.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Rounds the corners of a bitmap.
 */
public class BitmapFillet {
    /**
     * Rounds only the two top corners, for an image that heads a card.
     */
    public static final int TOP = 0x085930;

    /**
     * Returns a copy of source with corners of the given radius in px: the top two for TOP, all
     * four for any other type.
     */
    public static Bitmap fillet(int type, Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        if (type == TOP) {
            // Squares the bottom corners again.
            canvas.drawRect(0, height - radius, width, height, paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }
}
