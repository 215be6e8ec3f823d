package detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import common.OnnxModel;

import java.io.IOException;
import java.util.Vector;

/**
 * Finds faces with the fr_detect.onnx model (input 320x240; scores and boxes as fractions).
 */
public class FaceDetector extends OnnxModel {

    public FaceDetector(AssetManager assets) throws IOException {
        super(assets, "fr_detect.onnx");
    }

    /**
     * Returns the faces scoring above 0.7 and at least minFaceSize wide, in bitmap pixels, best
     * first, each overlapping box (IoU above 0.4) reduced to the best one.
     */
    public Vector<FaceBox> detect(Bitmap bitmap, int minFaceSize) {
        float[][] outputs = run(bitmap, 320, 240);
        float[] scores = outputs[0];
        float[] boxes = outputs[1];
        Vector<FaceBox> candidates = new Vector<>();
        // scores holds two values per candidate, and index 1 is the face score. boxes holds four
        // fractions per candidate.
        for (int i = 0; i < scores.length / 2; i++) {
            int[] box = new int[4];
            for (int j = 0; j < 4; j++) {
                // Even indexes are x, scaled by width, and odd ones are y, scaled by height. e.g.
                // 0.25 of 640 is 160.
                box[j] = Math.round(boxes[4 * i + j] * (j % 2 == 0 ? bitmap.getWidth() : bitmap.getHeight()));
            }
            // minFaceSize is checked against the width only.
            if (scores[2 * i + 1] > 0.7f && box[2] - box[0] >= minFaceSize) {
                candidates.add(new FaceBox(box, scores[2 * i + 1]));
            }
        }
        candidates.sort((a, b) -> Float.compare(b.score, a.score));
        Vector<FaceBox> faces = new Vector<>();
        for (FaceBox candidate : candidates) {
            // Greedy suppression keeps a box only if its IoU with every kept, higher-scoring box
            // is 0.4 or less.
            if (faces.stream().allMatch(face -> iou(face.box, candidate.box) <= 0.4f)) {
                faces.add(candidate);
            }
        }
        return faces;
    }

    private static float iou(int[] a, int[] b) {
        float w = Math.max(0, Math.min(a[2], b[2]) - Math.max(a[0], b[0]));
        float h = Math.max(0, Math.min(a[3], b[3]) - Math.max(a[1], b[1]));
        float inter = w * h;
        // e.g. two 10x10 boxes offset 5 in x: 50 / (100 + 100 - 50) = 0.33.
        return inter / ((a[2] - a[0]) * (a[3] - a[1]) + (b[2] - b[0]) * (b[3] - b[1]) - inter);
    }
}
