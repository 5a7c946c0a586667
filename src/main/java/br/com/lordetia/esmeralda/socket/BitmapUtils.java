/*
 * Decodes images from bytes or files, scales them so their pixel area approaches a given limit,
 * compresses bitmaps into byte arrays, and renders any Drawable into a Bitmap. Both decoding
 * overloads feed the Bitmap overload of resizeImage, which returns null when decoding gave null.
 */
package br.com.lordetia.esmeralda.socket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BitmapUtils {

    public static Bitmap resizeImage(byte[] data, int maxArea) {
        return resizeImage(BitmapFactory.decodeByteArray(data, 0, data.length), maxArea);
    }

    public static Bitmap resizeImage(File file, int maxArea) {
        return resizeImage(BitmapFactory.decodeFile(file.getAbsolutePath()), maxArea);
    }

    /**
     * Scales both sides by the square root of maxArea over the current area, which keeps the
     * aspect ratio and brings the new area close to maxArea. For example, a 4000x3000 image with
     * maxArea 3,000,000 gets factor sqrt(0.25) = 0.5 and becomes 2000x1500. Images already smaller
     * than maxArea are enlarged the same way, and the resulting sizes are truncated to int.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int maxArea) {

        if (bitmap == null)
            return  null;

        double originalArea = bitmap.getWidth() * bitmap.getHeight();
        double reductionFactor = Math.sqrt(((double) maxArea) / originalArea);

        return Bitmap.createScaledBitmap(bitmap,
                (int) (reductionFactor  * bitmap.getWidth()),
                (int) (reductionFactor * bitmap.getHeight()),
                false);

    }

    /**
     * Returns null for a null bitmap; otherwise returns the bytes encoded in the given format and
     * quality.
     */
    public static byte[] getByteArray(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {

        byte[] imageData;
        ByteArrayOutputStream stream;

        if (bitmap == null)
            return null;

        stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);
        imageData = stream.toByteArray();

        return imageData;

    }

    /**
     * Returns a BitmapDrawable's own bitmap when it has one. Otherwise it draws the drawable onto
     * a new ARGB_8888 bitmap of its intrinsic size, falling back to 1x1 when either intrinsic
     * dimension is zero or negative.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the whole canvas, or the drawable is drawn at whatever bounds it
        // already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;

    }

}
