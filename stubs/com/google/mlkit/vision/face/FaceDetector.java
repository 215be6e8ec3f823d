// Stand-in for ML Kit's FaceDetector: Google's on-device face model cannot be had here, so process()
// answers at once with the faces a caller put in the static list `faces` (empty unless filled).
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {

    public static final List<Face> faces = new ArrayList<>();

    public Task<List<Face>> process(InputImage image) {
        return new Task<>(new ArrayList<>(faces), null);
    }
}
