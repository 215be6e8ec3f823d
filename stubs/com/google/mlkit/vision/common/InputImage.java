// Stand-in for ML Kit's InputImage (not served as a jar); the FaceDetector stand-in does not read the frame.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage();
    }
}
