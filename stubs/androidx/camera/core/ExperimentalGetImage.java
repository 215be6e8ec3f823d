// Stand-in for CameraX's ExperimentalGetImage opt-in marker (served only as an AAR).
package androidx.camera.core;

public @interface ExperimentalGetImage {
}
