package com.meltator.tattoocam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a design drawable, sampled down by powers of two until it fits the given size.
 */
public class Decoder {

    public Bitmap decode(Context context, int resId, int width, int height) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the size; no pixels are decoded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, o);

        int scale = 1;
        // Integer halving: a 1000x800 drawable for 300x300 stops at scale 4, which decodes about
        // 250x200.
        while (o.outWidth / scale > width || o.outHeight / scale > height) {
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeResource(context.getResources(), resId, o2);
    }
}
