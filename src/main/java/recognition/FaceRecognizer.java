package recognition;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import common.OnnxModel;

import java.io.IOException;

/**
 * Compares faces by the 512-value embeddings of the fr_feature.onnx model (input 112x112).
 */
public class FaceRecognizer extends OnnxModel {

    public FaceRecognizer(AssetManager assets) throws IOException {
        super(assets, "fr_feature.onnx");
    }

    /**
     * Returns the cosine similarity of the two faces' embeddings.
     */
    public float compare(Bitmap first, Bitmap second) {
        // Only each model run's first output serves as the embedding.
        float[] a = run(first, 112, 112)[0];
        float[] b = run(second, 112, 112)[0];
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        // The result lies in -1..1, and 1 means the same direction. An all-zero embedding gives
        // NaN.
        return (float) (dot / Math.sqrt(normA * normB));
    }
}
