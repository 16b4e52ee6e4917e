/*
 * Animates a view turning around the Y axis between two angles while moving it along the Z axis,
 * pivoting on a given centre point.
 */
package net.briviria.android.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final boolean reverse;
    private final float centerY;
    private Camera camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Created here rather than in the constructor; applyTransformation uses it, so initialize
        // must run first.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        final float fromDegrees = this.fromDegrees;
        // Linear between the angles: 0 to 90 at time 0.5 gives 45.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;
        final Matrix matrix = transformation.getMatrix();

        camera.save();

        // move the view along the Z axis while rotating around Y
        if (reverse) {
            camera.translate(0, 0, 150 * interpolatedTime);
        } else {
            camera.translate(0, 0, 150 * (1 - interpolatedTime));
        }

        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin and back makes the rotation happen around (centerX,
        // centerY) rather than around the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

}
