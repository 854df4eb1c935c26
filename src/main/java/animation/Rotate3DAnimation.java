/*
 * Animates a view by rotating it about the X axis from a start angle to an end angle, with the
 * pivot at a fixed point given in the view's pixel coordinates. initialize creates the Camera. On
 * each frame, applyTransformation interpolates the angle, lets the Camera build the rotation
 * matrix, then shifts that matrix so the turn happens around the centre point. initialize must run
 * before applyTransformation, because the camera is null until then.
 */
package animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3DAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final boolean reverse;
    private Camera camera;

    /**
     * Creates a 3D rotate animation
     *
     * @param fromDegrees 滚动度数的开始位置
     * @param toDegrees 滚动度数的结束位置
     * @param centerX x坐标的旋转中心，单位为像素
     * @param centerY y坐标的旋转中心，单位为像素
     * @param depthZ 旋转中心z轴的深度（未使用）
     * @param reverse 是否反向（两个方向的平移相同）
     */
    public Rotate3DAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.reverse = reverse;

    }

    /*
     *  Initializes the animation.
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    /**
     * Transform the Camera of the current animation.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation tran) {
        final float fromDegrees = this.fromDegrees;
        // Linear blend of the two end angles by the interpolated time. For example, going from 0
        // to 90 at time 0.5 gives 0 + 90 * 0.5 = 45 degrees.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);

        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        final Matrix matrix = tran.getMatrix();

        // save and restore bracket the rotation so the camera's state does not carry over into the
        // next frame.
        camera.save();
        if (reverse) {
            camera.translate(0, 0, 0);
        } else {
            camera.translate(0, 0, 0);
        }
        camera.rotateX(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the centre to the origin before the rotation and back after it makes the rotation
        // pivot on (centerX, centerY) instead of the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
