package com.nd.sms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Pictures of text, e.g. a recipient's name shown as a chip in an ImageSpan.
 */
public class PicTextUtils {

    /**
     * The text drawn in the given size, centred on the background drawable stretched around it.
     */
    public static Bitmap createTextBitMap(Context context, int bgResId, String text,
            float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int pad = Math.round(textSize / 3);
        int width = Math.max(1, Math.round(paint.measureText(text)) + 2 * pad);
        int height = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent) + pad);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bg = context.getResources().getDrawable(bgResId);
        bg.setBounds(0, 0, width, height);
        bg.draw(canvas);
        canvas.drawText(text, pad, (height - fm.descent - fm.ascent) / 2, paint);
        return bitmap;
    }
}
