/*
 * Robolectric tests of FaceDetectorProcess, built from the astronaut.png reference photo with a
 * callback that records tips and outcomes. Tests feed bitmaps to processFrame, or synthetic YUV
 * camera frames to goVerify. They then check the recorded callbacks, the results queue, step,
 * liveCheck and the reference image. The ML Kit stub answers with whatever the static
 * FaceDetector.faces list holds, so tests fill it to script head angles, smiles, eyes and lips.
 */
package com.AI.FaceVerify.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageProxy;

import com.AI.FaceVerify.graphic.GraphicOverlay;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectorProcessTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in call order and compared to whole expected lists, so an extra or missing call fails
     * a test.
     */
    private final List<Integer> tips = new ArrayList<>();
    private final List<Boolean> outcomes = new ArrayList<>();
    private final VerifyStatusCallBack callback = new VerifyStatusCallBack() {
        public void onProcessTips(int type) {
            tips.add(type);
        }

        public void onCompleted(boolean isSuccess) {
            outcomes.add(isSuccess);
        }

        public void onFailed(int code) {
        }
    };

    @After
    public void clearFaces() {
        // The stub's face list is static and shared by every test, so faces scripted in one test
        // would otherwise reach the next.
        FaceDetector.faces.clear();
    }

    private static Bitmap photo(String name) {
        return BitmapFactory.decodeStream(FaceDetectorProcessTest.class.getResourceAsStream("/faces/" + name));
    }

    private FaceDetectorProcess process(boolean liveness) {
        return new FaceDetectorProcess(context, liveness, photo("astronaut.png"), callback);
    }

    /** Another crop and scale of the reference photo: the same person. */
    private static Bitmap sameFace() {
        // A 200x220 crop at (20, 10), scaled to 300x330. It differs from the reference in framing
        // and size but shows the same person.
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(photo("astronaut.png"), 20, 10, 200, 220), 300, 330, true);
    }

    /** An ML Kit face with both eyes alike and a lip gap in pixels. */
    private static Face face(float angleY, float angleZ, float smile, float eyes, float lipGap) {
        // The upper lip bottom is at (50, 60) and the lower lip top is lipGap pixels below it, so
        // the mouth opening equals lipGap; the box is always (20, 20)-(80, 80).
        List<FaceContour> lips = List.of(
                new FaceContour(FaceContour.UPPER_LIP_BOTTOM, List.of(new PointF(50, 60))),
                new FaceContour(FaceContour.LOWER_LIP_TOP, List.of(new PointF(50, 60 + lipGap))));
        return new Face(new Rect(20, 20, 80, 80), angleY, angleZ, smile, eyes, eyes, lips);
    }

    private static ImageProxy frame(Image image, int rotation) {
        return new ImageProxy() {
            public Image getImage() {
                return image;
            }

            public androidx.camera.core.ImageInfo getImageInfo() {
                return () -> rotation;
            }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() {
                return rowStride;
            }

            public int getPixelStride() {
                return pixelStride;
            }

            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    /** A YUV_420_888 image as cameras give it: full luma, then U and V interleaved at half size. */
    private static Image yuv(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        byte[] luma = new byte[w * h];
        // Each pair of rows shares one chroma row of w bytes, with U at even offsets and V at odd
        // ones; pixel (5, 3) writes U at w + 4 and V at w + 5.
        byte[] chroma = new byte[w * h / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                // Values above 127 wrap to negative bytes, which the converter's & 0xFF restores.
                luma[y * w + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                chroma[y / 2 * w + x / 2 * 2] = (byte) (128 - 0.169 * r - 0.331 * g + 0.5 * b);
                chroma[y / 2 * w + x / 2 * 2 + 1] = (byte) (128 + 0.5 * r - 0.419 * g - 0.081 * b);
            }
        }
        // V's buffer starts one byte in. With pixel stride 2, U and V both read offset y/2 * w +
        // x/2 * 2 of their own buffer, which is how the converter samples.
        Image.Plane[] planes = {plane(ByteBuffer.wrap(luma), w, 1), plane(ByteBuffer.wrap(chroma), w, 2),
                plane(ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice(), w, 2)};
        return new Image() {
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            public int getWidth() {
                return w;
            }

            public int getHeight() {
                return h;
            }

            public long getTimestamp() {
                return 0;
            }

            public int getTransform() {
                return 0;
            }

            public int getScalingMode() {
                return 0;
            }

            public Plane[] getPlanes() {
                return planes;
            }

            public void close() {
            }
        };
    }

    @Test
    public void constructionAlignsTheReferenceFace() {
        FaceDetectorProcess process = process(false);
        // At construction, the reference photo is replaced by a square crop narrower than 240
        // pixels.
        assertEquals(process.image.getWidth(), process.image.getHeight());
        assertTrue(process.image.getWidth() < 240);
    }

    @Test
    public void samePersonPassesAndAnotherFails() {
        FaceDetectorProcess process = process(false);
        // Four matching frames are expected to give exactly one true outcome, and eight frames of
        // another person exactly one false.
        for (int i = 0; i < 4; i++) {
            process.processFrame(sameFace());
        }
        assertEquals(List.of(true), outcomes);
        outcomes.clear();
        process = process(false);
        for (int i = 0; i < 8; i++) {
            process.processFrame(photo("messi.png"));
        }
        assertEquals(List.of(false), outcomes);
    }

    @Test
    public void goVerifyTurnsTheCameraFrameUpright() {
        FaceDetectorProcess process = process(false);
        Matrix sideways = new Matrix();
        sideways.postRotate(-90);
        Bitmap face = sameFace();
        // The face is turned -90 degrees and the frame reports 90, so the converter's rotation
        // must bring it upright for the match to succeed.
        process.goVerify(frame(yuv(Bitmap.createBitmap(face, 0, 0, face.getWidth(), face.getHeight(), sideways, true)), 90));
        assertEquals(List.of(true), new ArrayList<>(process.results));
    }

    @Test
    public void framesWithoutAFaceAddNothing() {
        FaceDetectorProcess process = process(false);
        // Three inputs must leave every record empty: a null bitmap, a frame without an image (for
        // which the converter gives null) and a blank bitmap with no face.
        process.processFrame(null);
        process.goVerify(frame(null, 0));
        process.processFrame(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        assertTrue(process.results.isEmpty() && outcomes.isEmpty() && tips.isEmpty());
    }

    @Test
    public void livenessStaysOffOutsideTheWhiteList() {
        // Asking for liveness outside the white list leaves it off and shows a toast naming the
        // address to apply at.
        assertFalse(process(true).liveCheck);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("apply@mail.example"));
    }

    @Test
    public void livenessPassesBothActionsThenCompares() {
        FaceDetectorProcess process = process(false);
        process.liveCheck = true;
        // Action 1 passes on a smile of 0.9. Action 3 holds at a head angle Y of -20 and passes at
        // +20, so step goes 1, 1, 2.
        process.actions[0] = 1;
        process.actions[1] = 3;
        FaceDetector.faces.add(face(0, 0, 0.9f, 0.5f, 0));
        process.processFrame(sameFace());
        assertEquals(1, process.step);
        FaceDetector.faces.set(0, face(-20, 0, 0, 0.5f, 0));
        process.processFrame(sameFace());
        assertEquals(1, process.step);
        FaceDetector.faces.set(0, face(20, 0, 0, 0.5f, 0));
        process.processFrame(sameFace());
        assertEquals(2, process.step);
        // Once both actions have passed, one more check and frame are expected to end with tip 666
        // and a single true result.
        process.checkActions(FaceDetector.faces);
        process.processFrame(sameFace());
        assertEquals(List.of(1, 3, 3, 666), tips);
        assertEquals(List.of(true), new ArrayList<>(process.results));
    }

    /** Runs checkActions from a fresh step 0 with the given action and faces; returns the step reached. */
    private static int stepAfter(FaceDetectorProcess process, int action, Face... faces) {
        // Resetting step and records makes each case independent. Only actions[0] is set, because
        // every case starts at step 0.
        process.step = 0;
        process.records.clear();
        process.actions[0] = action;
        for (Face face : faces) {
            process.checkActions(List.of(face));
        }
        return process.step;
    }

    @Test
    public void actionRules() {
        FaceDetectorProcess process = process(false);
        // Expected rules: a lip gap of 12 alone fails, but 12 then 16 passes; a smile of 0.8
        // fails; eyes 0.9 then 0.2 fail, but 0.9 then 0.05 pass; angle Z 0, 3, -0.5 fails, but 3
        // then -2 passes.
        assertEquals(0, stepAfter(process, 0, face(0, 0, 0, 0.5f, 12)));
        assertEquals(1, stepAfter(process, 0, face(0, 0, 0, 0.5f, 12), face(0, 0, 0, 0.5f, 16)));
        assertEquals(0, stepAfter(process, 1, face(0, 0, 0.8f, 0.5f, 0)));
        assertEquals(0, stepAfter(process, 2, face(0, 0, 0, 0.9f, 0), face(0, 0, 0, 0.2f, 0)));
        assertEquals(1, stepAfter(process, 2, face(0, 0, 0, 0.9f, 0), face(0, 0, 0, 0.05f, 0)));
        assertEquals(0, stepAfter(process, 4, face(0, 0, 0, 0.5f, 0), face(0, 3, 0, 0.5f, 0), face(0, -0.5f, 0, 0.5f, 0)));
        assertEquals(1, stepAfter(process, 4, face(0, 3, 0, 0.5f, 0), face(0, -2, 0, 0.5f, 0)));
    }

    @Test
    public void overlayDrawsTheFaceBox() {
        GraphicOverlay overlay = new GraphicOverlay(context, null);
        FaceDetectorProcess process = new FaceDetectorProcess(context, false, overlay, photo("astronaut.png"), callback);
        process.checkActions(List.of(face(0, 0, 0, 0.5f, 0)));
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        // With the box at (20, 20)-(80, 80) and a 4-pixel stroke, (20, 50) lies on the left edge.
        // (50, 40) is inside the box and away from any contour point, so it stays transparent.
        assertEquals(Color.GREEN, drawn.getPixel(20, 50));
        assertEquals(0, drawn.getPixel(50, 40));
    }
}
