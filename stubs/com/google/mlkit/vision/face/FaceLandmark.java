// Stand-in for ML Kit's FaceLandmark (not served as a jar); the Face stand-in reports no landmarks.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public abstract class FaceLandmark {

    public static final int LEFT_EAR = 3;

    public abstract PointF getPosition();
}
