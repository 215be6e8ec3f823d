package detection;

import android.graphics.Rect;

/**
 * A detected face: its box (left, top, right, bottom in bitmap pixels) and score.
 */
public class FaceBox {

    public int[] box;
    public float score;

    public FaceBox(int[] box, float score) {
        this.box = box;
        this.score = score;
    }

    /**
     * Makes the box a square about its centre, its side the larger side.
     */
    public void adjust() {
        // e.g. box 10,20,50,100: half 40, centre 30,60, giving -10,20,70,100. The box may go
        // negative until limit.
        int half = Math.max(box[2] - box[0], box[3] - box[1]) / 2;
        int cx = (box[0] + box[2]) / 2;
        int cy = (box[1] + box[3]) / 2;
        box = new int[]{cx - half, cy - half, cx + half, cy + half};
    }

    /**
     * Clamping to the bitmap can turn the square back into a rectangle.
     */
    public void limit(int w, int h) {
        box[0] = Math.max(box[0], 0);
        box[1] = Math.max(box[1], 0);
        box[2] = Math.min(box[2], w);
        box[3] = Math.min(box[3], h);
    }

    public Rect getRect() {
        return new Rect(box[0], box[1], box[2], box[3]);
    }
}
