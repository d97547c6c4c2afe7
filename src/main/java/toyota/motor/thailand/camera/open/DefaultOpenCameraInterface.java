package toyota.motor.thailand.camera.open;

import android.hardware.Camera;

/**
 * Default implementation uses Android's old {@link Camera} API.
 */
public final class DefaultOpenCameraInterface implements OpenCameraInterface {

  @Override
  public Camera open() {
    // Opens the first back-facing camera; returns null when the device has none.
    return Camera.open();
  }

}
