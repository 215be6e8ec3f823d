/*
 * Converts a CameraX YUV_420_888 frame to an ARGB bitmap one pixel at a time. Each plane is read
 * through its row and pixel strides, so planar and interleaved chroma layouts both work. The
 * bitmap is then rotated by the frame's rotation degrees.
 */
package convert;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;

import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

public class ImageConverter {

    /**
     * Turns a YUV_420_888 camera frame into an upright ARGB_8888 bitmap; null when the frame holds
     * no such image.
     */
    @ExperimentalGetImage
    public static Bitmap toBitmap(ImageProxy imageProxy) {
        Image image = imageProxy.getImage();
        if (image == null || image.getFormat() != ImageFormat.YUV_420_888) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float luma = sample(planes[0], x, y);
                // Chroma is sampled at half resolution, so pixel (5, 3) reads U and V from (2, 1).
                // Subtracting 128 centres them on zero for the BT.601-style formulas below.
                float u = sample(planes[1], x / 2, y / 2) - 128;
                float v = sample(planes[2], x / 2, y / 2) - 128;
                argb[y * width + x] = 0xFF000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(imageProxy.getImageInfo().getRotationDegrees());
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // For 90 or 270 degrees, the rotated bitmap has width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private static int sample(Image.Plane plane, int x, int y) {
        // & 0xFF turns the signed byte into 0..255.
        return plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xFF;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
