/*
 * Loads an ONNX model from assets into one session on a shared ONNX Runtime environment and runs
 * it on bitmaps. Each bitmap is scaled, normalized into a 1x3xHxW float tensor and fed as the
 * input named "input". Every output comes back as a flat float array, in the model's output order.
 * Runtime errors become IOException on load and IllegalStateException on run.
 */
package common;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Collections;

/**
 * An ONNX model read from the app's assets, fed a bitmap scaled to its input size.
 */
public class OnnxModel {

    private static final OrtEnvironment ENV = OrtEnvironment.getEnvironment();
    private final OrtSession session;

    public OnnxModel(AssetManager assets, String name) throws IOException {
        try (InputStream in = assets.open(name)) {
            session = ENV.createSession(in.readAllBytes());
        } catch (OrtException e) {
            throw new IOException(e);
        }
    }

    /**
     * Scales the bitmap to width x height, normalizes it as RGB (v - 127) / 128 in NCHW order
     * and returns each output of the model, flattened.
     */
    public float[][] run(Bitmap bitmap, int width, int height) {
        int area = width * height;
        int[] pixels = new int[area];
        Bitmap.createScaledBitmap(bitmap, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
        FloatBuffer input = FloatBuffer.allocate(3 * area);
        for (int i = 0; i < area; i++) {
            for (int c = 0; c < 3; c++) {
                // Channel c reads bits 16, 8 and 0, which are R, G and B. For example, 255 gives
                // (255 - 127) / 128 = 1.0 and 0 gives about -0.99, stored in plane c at offset c *
                // area + i.
                input.put(c * area + i, ((pixels[i] >> (16 - 8 * c) & 0xFF) - 127) / 128f);
            }
        }
        // try-with-resources closes the tensor and the result, which is why outputs are copied
        // into new arrays before returning.
        try (OnnxTensor tensor = OnnxTensor.createTensor(ENV, input, new long[]{1, 3, height, width});
             OrtSession.Result result = session.run(Collections.singletonMap("input", tensor))) {
            float[][] outputs = new float[result.size()][];
            for (int i = 0; i < outputs.length; i++) {
                FloatBuffer output = ((OnnxTensor) result.get(i)).getFloatBuffer();
                outputs[i] = new float[output.remaining()];
                output.get(outputs[i]);
            }
            return outputs;
        } catch (OrtException e) {
            throw new IllegalStateException(e);
        }
    }
}
