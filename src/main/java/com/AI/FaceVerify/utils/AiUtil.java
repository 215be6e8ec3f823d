package com.AI.FaceVerify.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class AiUtil {

    /**
     * The Base64 (NO_WRAP) of the string's UTF-8 bytes, as white_pkg_list holds package names.
     */
    public static String encode(String text) {
        // NO_WRAP leaves out line breaks and the trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        // rect must lie within the bitmap, or createBitmap throws.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }
}
