/*
 * Holds the latest face and draws it on its overlay: updateFace swaps in a new face and asks the
 * overlay to redraw, and draw strokes the face's bounding box and one point per contour point with
 * a single green, 4-pixel stroke paint; until a face is set, nothing is drawn.
 */
package com.AI.FaceVerify.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

/**
 * Strokes a face's bounding box and dots its contour points, in the face's own pixel coordinates.
 */
public class FaceGraphic extends GraphicOverlay.Graphic {

    private final Paint paint = new Paint();
    private Face face;

    public FaceGraphic(GraphicOverlay overlay) {
        super(overlay);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void updateFace(Face face) {
        this.face = face;
        // postInvalidate rather than invalidate, so updateFace may be called from a non-UI thread.
        overlay.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (face == null) {
            return;
        }
        canvas.drawRect(face.getBoundingBox(), paint);
        for (FaceContour contour : face.getAllContours()) {
            for (PointF point : contour.getPoints()) {
                canvas.drawPoint(point.x, point.y, paint);
            }
        }
    }
}
