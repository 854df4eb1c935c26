/*
 * Opens an android.hardware.Camera and wraps it, with its facing and orientation, in a
 * CameraSelection. A non-negative cameraNumber asks for that exact camera. A negative one asks for
 * the first back-facing camera, and falls back to camera 0 when none faces back. Null comes back
 * when the device has no cameras or the requested index is out of range.
 */
package app.camera;

import android.hardware.Camera;
import android.util.Log;

public final class CameraOpener {
    private static final String logTag = CameraOpener.class.getName();

    private CameraOpener() {}

    /**
     * Example with two cameras: openCamera(1) opens camera 1, openCamera(5) logs a warning and
     * returns null, and openCamera(-1) opens the first camera whose facing maps to BACK.
     */
    public static CameraSelection openCamera(int cameraNumber){
        int nCameras = Camera.getNumberOfCameras();
        if(nCameras==0) {
            Log.w(logTag,"No cameras!");
            return null;
        }
        final boolean isCameraRequested = cameraNumber>=0;
        int cameraIndex;
        Camera.CameraInfo cameraInfo = null;
        if (isCameraRequested){
            cameraIndex=cameraNumber;
            // A requested camera that does not exist is reported below and yields no result.
            if (cameraIndex < nCameras) {
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraIndex, cameraInfo);
            }
        } else {
            // Leaves cameraIndex at nCameras when no back-facing camera is found.
            for (cameraIndex = 0; cameraIndex < nCameras; cameraIndex++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraIndex, info);
                // The platform facing code is used as an ordinal, so FacingDirection must keep
                // BACK then FRONT to match the platform's codes 0 and 1.
                FacingDirection facing = FacingDirection.values()[info.facing];
                if (facing == FacingDirection.BACK){
                    cameraInfo = info;
                    break;
                }
            }
        }
        Camera c = null;
        if(cameraIndex<nCameras){
            Log.i(logTag,"Opening camera #"+cameraIndex);
            c = Camera.open(cameraIndex);
        } else if(isCameraRequested){
            Log.w(logTag,"Requested camera does not exist: "+cameraNumber);
            c = null;
        } else {
            // The search loop left cameraInfo null, so it is filled again here for camera 0 before
            // the selection is built from it.
            Log.i(logTag,"No camera facing "+FacingDirection.BACK+"; returning camera #0");
            c = Camera.open(0);
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);
        }
        // The out-of-range request is the path that reaches here with c still null.
        if(c == null) return null;
        return new CameraSelection(cameraIndex,c,FacingDirection.values()[cameraInfo.facing],cameraInfo.orientation);
    }
}
