package com.brabelor.http.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Greys a picture out (by its luminance, alpha kept), as a completed ad is shown.
 */
public class GrayscaleTransformation implements Transformation
{
    public GrayscaleTransformation(Picasso picasso)
    {
    }

    @Override
    public Bitmap transform(Bitmap source)
    {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++)
        {
            int c = pixels[i];
            int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            pixels[i] = Color.argb(Color.alpha(c), grey, grey, grey);
        }
        Bitmap result = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        source.recycle();
        return result;
    }

    @Override
    public String key()
    {
        return "grayscale";
    }
}
