// Stand-in for CameraX's ImageProxy (served only as an AAR): one camera frame.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy {

    Image getImage();

    ImageInfo getImageInfo();
}
