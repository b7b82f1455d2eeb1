/*
 * Holds the app-wide Context and builds resources from it: strings, ids looked up by name, rounded
 * backgrounds and round map-marker bitmaps. Every method that reads context fails until context is
 * set.
 */
package com.evsafen.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * App 的資源與繪圖工具；context 由 JieActivity.onCreate 設為 Application Context。
 */
public class JieResource {

    public static Context context = null;

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static int getIdByName(String name) {
        // Looks up a view id resource by name in this app's package; an unknown name gives 0.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static Drawable getRadiusDrawable(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    public static Drawable getRadiusDrawable(int radius, int color, int strokeWidth, int strokeColor) {
        // The cast holds because the other overload always returns a GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) getRadiusDrawable(radius, color);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /** 以 color 填滿的圓形，中間畫上白色的圖示。 */
    public static Bitmap getCircleMapMarkerBitmap(int drawableRes, int color) {
        // 36 dp converted to pixels; at a density of 3, for example, the bitmap is 108 by 108.
        int size = (int) (36 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // mutate keeps the white tint from affecting other users of the same drawable.
        Drawable icon = context.getDrawable(drawableRes).mutate();
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The icon fills the middle half of the marker; at a size of 108 it spans from 27 to 81.
        icon.setBounds(size / 4, size / 4, size * 3 / 4, size * 3 / 4);
        icon.draw(canvas);
        return bitmap;
    }
}
