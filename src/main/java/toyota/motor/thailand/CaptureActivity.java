/*
 * Shows the camera preview on the preview_view surface, decodes each preview frame with the ZXing
 * QR reader, and on the first decoded text stops decoding and checks it against the four stamp
 * URLs. The camera opens in onResume and the surface appears in surfaceCreated, in either order,
 * so both call startPreview, which starts only once a camera and a holder both exist. onPause
 * releases the camera. A known text not read before is marked read in the already_get_url
 * preferences and opened in WebViewActivity; any other text shows an error dialog that finishes
 * the activity.
 */
package toyota.motor.thailand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import toyota.motor.thailand.app.Constants;
import toyota.motor.thailand.app.WebViewActivity;
import toyota.motor.thailand.camera.open.DefaultOpenCameraInterface;
import toyota.motor.thailand.camera.open.OpenCameraInterface;

/**
 * The QR scanner: decodes QR codes from the camera's preview frames and records a stamp as
 * NfcActivity does for a tag.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * These are the only decoded texts accepted as stamps. Each one is also its own key in the
	 * already_get_url preferences.
	 */
	private static final List<String> STAMP_URLS = Arrays.asList(Constants.IMG_A_SPORTS_CAR,
			Constants.IMG_B_HYBRID_CAR, Constants.IMG_C_CONCEPT_CAR, Constants.IMG_D_MOTOR_SPORTS);

	private final OpenCameraInterface openCamera = new DefaultOpenCameraInterface();
	private final QRCodeReader reader = new QRCodeReader();
	/**
	 * Null while paused, and also after onResume if openCamera.open() returned null; in that case
	 * no preview or decoding runs.
	 */
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = openCamera.open();
		if (camera != null) {
			// The callback is set before the preview starts so the first frame is already decoded.
			// If the surface does not exist yet, startPreview returns and surfaceCreated starts it
			// later.
			camera.setPreviewCallback(this);
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		// The callback is cleared before stopping and releasing so no frame reaches onPreviewFrame
		// for a released camera. Nulling the field means a later surfaceCreated cannot restart the
		// preview.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
	}

	private void startPreview() {
		// Needs both the camera from onResume and the holder from surfaceCreated; whichever
		// arrives second does the real start.
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// Without a display the preview is not started, so no frames are decoded until the
			// next pause and resume.
			return;
		}
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		// The crop spans the whole frame (left 0, top 0, full width and height) with no mirroring.
		// For a 640x480 preview the source reads the first 640 * 480 = 307200 bytes of data as
		// luminance.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		String text;
		try {
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return; // no QR code in this frame
		}
		// Cleared before handling so later frames cannot decode the same code again. Scanning
		// resumes only when onResume sets the callback again.
		frameCamera.setPreviewCallback(null);
		handleDecode(text);
	}

	private void handleDecode(String text) {
		if (!STAMP_URLS.contains(text)) {
			showError("Operation error. Please check NFC/QR and try again.");
			return;
		}
		SharedPreferences prefs = getSharedPreferences("already_get_url", MODE_PRIVATE);
		// A missing key reads as "noData", which marks a stamp never read; any stored value counts
		// as read before.
		if (!prefs.getString(text, "noData").equals("noData")) {
			showError("This QR code was read once.");
			return;
		}
		// Stored before the page opens, so a second scan of the same code hits the check above.
		// apply writes to disk in the background.
		prefs.edit().putString(text, text).apply();
		Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
		i.putExtra("url", text + Constants.CHECKY_URL_CID);
		startActivity(i);
		// Finishing keeps the scanner off the back stack, so back from the page does not return to
		// the camera.
		finish();
	}

	private void showError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}
}
