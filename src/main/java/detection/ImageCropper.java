package detection;

import android.graphics.Bitmap;

import com.AI.FaceVerify.utils.AiUtil;

public class ImageCropper {

    /**
     * Crops the square twice the box's larger side, centred on the box and clamped to the bitmap.
     */
    public static Bitmap crop(Bitmap bitmap, int[] box) {
        int side = Math.max(box[2] - box[0], box[3] - box[1]);
        int cx = (box[0] + box[2]) / 2;
        int cy = (box[1] + box[3]) / 2;
        // The half-side equals the full side, so the square is twice the box. e.g. a 40x60 box
        // gives 120x120 before clamping.
        FaceBox square = new FaceBox(new int[]{cx - side, cy - side, cx + side, cy + side}, 0);
        square.limit(bitmap.getWidth(), bitmap.getHeight());
        return AiUtil.cropBitmap(bitmap, square.getRect());
    }
}
