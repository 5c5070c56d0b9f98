/*
 * Two static image helpers: one reads a file into a byte array, the other masks a bitmap with a
 * rounded rectangle into a new bitmap, leaving the source unchanged.
 */
package ru.galbeto.messages.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageHelper {

    /**
     * The file's bytes; an empty array when it can't be read.
     */
    public static byte[] getBytesFromImageFile(String path) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            InputStream is = new FileInputStream(path);
            try {
                // Reads in 8 KB chunks and copies only the bytes each read actually returned.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                // Closed in finally so that a failing read still releases the file; an IOException
                // from close is caught below like any other.
                is.close();
            }
        } catch (IOException e) {
            // An opening failure leaves the array empty; a failure after some reads returns what
            // was read up to then.
            MyLog.e("getBytesFromImageFile(): " + e.toString());
        }
        return output.toByteArray();
    }

    /**
     * A copy of the bitmap with its corners rounded to the given radius in pixels.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // The paint's default opaque color draws the mask. SRC_IN then keeps source pixels only
        // where the mask is, so a 100×100 bitmap with radius 10 loses quarter-circle corners of
        // radius 10.
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
