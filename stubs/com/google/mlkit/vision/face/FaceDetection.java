// Stand-in for ML Kit's FaceDetection entry point (not served as a jar).
package com.google.mlkit.vision.face;

public class FaceDetection {

    /**
     * Options are ignored here, unlike ML Kit.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
