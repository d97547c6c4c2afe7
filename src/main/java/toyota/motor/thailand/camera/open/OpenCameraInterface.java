/*
 * A one-method contract whose open() returns an android.hardware.Camera, leaving the choice of
 * camera to implementors.
 */
package toyota.motor.thailand.camera.open;

import android.hardware.Camera;

public interface OpenCameraInterface {

  Camera open();

}
