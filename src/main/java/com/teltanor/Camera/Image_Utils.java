package com.teltanor.Camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Turns a captured image file into the Base64 data URL that the page shows.
 */
public class Image_Utils {

    // Null when the file is not an image.
    public static Bitmap get_bitmap(File image_file) {
        return BitmapFactory.decodeFile(image_file.getAbsolutePath());
    }

    public static byte[] get_bitmap_bytes(Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);
        return stream.toByteArray();
    }

    public static String getBase64(byte[] bytes, Bitmap.CompressFormat format) {
        String mime_type = format == Bitmap.CompressFormat.JPEG ? "image/jpeg" : format == Bitmap.CompressFormat.PNG ? "image/png" : "image/webp";
        return "data:" + mime_type + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
