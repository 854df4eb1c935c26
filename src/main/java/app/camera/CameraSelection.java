/*
 * Immutable record built by CameraOpener: the opened Camera with its index, facing and
 * orientation. The index is exposed only through toString.
 */
package app.camera;

import android.hardware.Camera;

public final class CameraSelection {
    private final int index;
    private final Camera camera;
    private final FacingDirection facing;
    private final int orientation;
    
    public CameraSelection(int index, Camera camera, FacingDirection facing, int orientation) {
        this.index = index;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }
    
    public Camera getCamera() {
        return camera;
    }
    
    public FacingDirection getFacing() {
        return facing;
    }
    
    public int getOrientation() {
        return orientation;
    }
    
    @Override
    public String toString() {
        // Example: index 0, BACK, orientation 90 gives "Camera #0 : BACK,90".
        return "Camera #" + index + " : " + facing + "," + orientation;
    }
}
