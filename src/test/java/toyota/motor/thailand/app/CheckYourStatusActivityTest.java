/*
 * Launches the stamp status screen against the server returned by StandIn.start(), which records
 * each request path. The stamps saved in already_get_url decide which image each slot requests,
 * which stamps can be tapped, the counter drawable and whether the special photo shows.
 * imagesShown is the point where each test waits for image work to finish.
 */
package toyota.motor.thailand.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIn;
import stubs.StubServer;
import toyota.motor.thailand.R;

@RunWith(RobolectricTestRunner.class)
public class CheckYourStatusActivityTest {

	private StubServer server;

	@Before
	public void startStandIn() throws Exception {
		server = StandIn.start();
	}

	@After
	public void stopStandIn() throws InterruptedException {
		// Pending image fetches are allowed to finish before the server stops, so none of them
		// reaches a closed port after the test.
		imagesShown();
		server.stop();
	}

	/** Waits until the images asked for so far have been fetched and shown. */
	private static void imagesShown() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// AsyncTask.execute queues the count-down on AsyncTask's default serial executor, so it
		// runs only after the tasks already queued there. The 10-second await fails the test if
		// those tasks hang, and idling the main looper then delivers the results they posted.
		AsyncTask.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void saveStamps(String... urls) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("already_get_url", 0).edit();
		for (String url : urls) {
			// Key and value are both the stamp address, the same form the scanner tests expect the
			// app to store.
			editor.putString(url, url);
		}
		editor.apply();
	}

	private static CheckYourStatusActivity launch() {
		return Robolectric.buildActivity(CheckYourStatusActivity.class).setup().get();
	}

	@Test
	public void savedStampsAreOnAndATapOpensTheirCheckInPage() throws InterruptedException {
		saveStamps(Constants.IMG_A_SPORTS_CAR, Constants.IMG_C_CONCEPT_CAR);
		CheckYourStatusActivity activity = launch();
		imagesShown();

		// The saved stamps A and C request their plain images, and the unsaved B and D request the
		// _off images.
		assertTrue(server.requests.containsAll(java.util.Arrays.asList(
				"/and/img/get1.png", "/and/img/get2_off.png", "/and/img/get3.png", "/and/img/get4_off.png")));
		ImageView a = (ImageView) activity.findViewById(R.id.stampA_1);
		ImageView b = (ImageView) activity.findViewById(R.id.stampB_1);
		assertNotNull(a.getDrawable());
		// The drawable must come from the fetched image, not from the placeholder resource.
		assertNotEquals(R.drawable.stamp_placeholder, shadowOf(a.getDrawable()).getCreatedFromResId());
		assertTrue(a.isEnabled());
		assertFalse(b.isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stamp_layout1).getVisibility());
		// Two saved stamps select the get_2_data counter, and the special photo stays hidden until
		// all four are saved.
		assertEquals(R.drawable.get_2_data, shadowOf(((ImageView) activity.findViewById(R.id.get_counter)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, activity.findViewById(R.id.get_special_photo).getVisibility());

		a.performClick();
		assertEquals(Constants.IMG_A_SPORTS_CAR + Constants.CHECKY_URL_CID,
				shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void allFourShowTheSpecialPhotoInThai() {
		saveStamps(Constants.IMG_A_SPORTS_CAR, Constants.IMG_B_HYBRID_CAR, Constants.IMG_C_CONCEPT_CAR, Constants.IMG_D_MOTOR_SPORTS);
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_language", 0).edit().putString("language", "tai").apply();
		CheckYourStatusActivity activity = launch();

		assertEquals(R.drawable.get_4_data, shadowOf(((ImageView) activity.findViewById(R.id.get_counter)).getDrawable()).getCreatedFromResId());
		View photo = activity.findViewById(R.id.get_special_photo);
		assertEquals(View.VISIBLE, photo.getVisibility());
		photo.performClick();
		assertEquals(Constants.IMG_SPECIAL + Constants.CHECKY_URL_CID, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
		assertEquals(activity.getString(R.string.how_to_detail_1_th), ((TextView) activity.findViewById(R.id.how_to_detail_1_en)).getText().toString());
		assertEquals(activity.getString(R.string.how_to_detail_2_th), ((TextView) activity.findViewById(R.id.how_to_detail_2_en)).getText().toString());
	}

	@Test
	public void theScreenOpensWithoutWaitingForASilentServerAndItsLossShowsCommunicationFailure() throws Exception {
		server.stop();
		// With the server stopped, a bare socket takes port 80 on 127.0.0.1. Connections queue in
		// its backlog of 50 but are never accepted or answered, so any fetch just waits.
		final ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		// A daemon timer closes the socket after 5000 ms. If launch() blocked on the fetch, it
		// would return only after that close, and the next assertion would fail.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				try {
					silent.close(); // ends a wait for the server, should the screen wait
				} catch (Exception e) {
				}
			}
		}, 5000);
		launch();
		assertFalse("the screen waited for its images", silent.isClosed());
		// Closing the socket now makes the pending fetch fail, and that failure must appear as the
		// communication-failure dialog.
		silent.close();
		imagesShown();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Communication failure.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
