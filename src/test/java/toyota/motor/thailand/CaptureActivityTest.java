/*
 * Drives the QR scanner screen under Robolectric by feeding synthetic frames to its camera preview
 * callback, then checks what the screen records and opens. frameShowing renders text as a QR code
 * into a luminance buffer sized to the camera's preview size. scan takes the activity's camera by
 * reflection and passes that buffer to the preview callback. assertErrorClosesScanner checks the
 * error dialog's text and that its OK button finishes the screen. Stamps that have been read are
 * kept in the already_get_url preferences, with the stamp address as both key and value.
 */
package toyota.motor.thailand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import toyota.motor.thailand.app.Constants;
import toyota.motor.thailand.app.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/** A camera preview frame (NV21) whose luminance shows the given text as a QR code. */
	private static byte[] frameShowing(String text, Camera.Size size) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame holds a full-size luminance plane followed by a half-size interleaved
		// chroma plane, so it takes w*h*3/2 bytes: a 640×480 preview gives 307200 + 153600 =
		// 460800. Only the luminance part is filled below, and the chroma bytes stay zero.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules become luminance 0 and light ones 255, stored row by row at index
				// y*width + x.
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}

	private static ShadowCamera scan(CaptureActivity activity, String text) throws Exception {
		// The field is read by its name, so renaming the activity's camera field breaks these
		// tests.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		ShadowCamera shadow = shadowOf(camera);
		shadow.invokePreviewCallback(frameShowing(text, camera.getParameters().getPreviewSize()));
		return shadow;
	}

	private static void assertErrorClosesScanner(CaptureActivity activity, String message) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click reaches its listener through the main looper, which must be idled
		// before checking that the activity is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stampQrCodeRecordsTheStampAndOpensItsCheckInPage() throws Exception {
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		scan(activity, Constants.IMG_D_MOTOR_SPORTS);

		assertEquals(Constants.IMG_D_MOTOR_SPORTS, activity.getSharedPreferences("already_get_url", 0)
				.getString(Constants.IMG_D_MOTOR_SPORTS, "noData"));
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(Constants.IMG_D_MOTOR_SPORTS + Constants.CHECKY_URL_CID, page.getStringExtra("url"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void codeReadBeforeOrOtherTextShowsItsErrorAndNothingIsOpened() throws Exception {
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		CaptureActivity activity = controller.get();
		Camera.Size size = ((Camera) ReflectionHelpers.getField(activity, "camera")).getParameters().getPreviewSize();
		ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(activity, "camera"));
		// An all-zero frame contains no code, and no dialog may appear for it, so frames without a
		// readable code are passed over silently.
		camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertNull(ShadowAlertDialog.getLatestDialog());

		scan(activity, "http://www.example.com/");
		assertErrorClosesScanner(activity, "Operation error. Please check NFC/QR and try again.");
		// Pausing the screen must give the camera back, which the shadow's release flag shows.
		controller.pause();
		assertTrue(camera.isReleased());

		CaptureActivity again = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		again.getSharedPreferences("already_get_url", 0).edit()
				.putString(Constants.IMG_A_SPORTS_CAR, Constants.IMG_A_SPORTS_CAR).apply();
		scan(again, Constants.IMG_A_SPORTS_CAR);
		assertErrorClosesScanner(again, "This QR code was read once.");
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
