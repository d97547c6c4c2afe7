package com.zentatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIn;
import stubs.StubServer;
import toyota.motor.thailand.app.TopActivity;

@RunWith(RobolectricTestRunner.class)
public class ZentatraGcmReceiverTest {

	private StubServer server;
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void startStandIn() throws Exception {
		server = StandIn.start();
		StandIn.connectNetwork();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("toyota.motor.thailand.zentatra", Context.MODE_PRIVATE);
		ZentatraGcmReceiver.uuid = ""; // a fresh process
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	private static TopActivity launch(Intent intent) {
		return Robolectric.buildActivity(TopActivity.class, intent).setup().get();
	}

	private void broadcast(Intent intent) {
		// setPackage limits delivery to this app's own receivers, and idling the main looper runs
		// their onReceive before the method returns.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent registration(String extra, String value) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value);
	}

	@Test
	public void launchRegistersAndTheTokenIsUploaded() throws Exception {
		launch(null);
		String uuid = prefs.getString("uuid", null);
		// The stored uuid is ZentatraGcmReceiver.md5 of "push" followed by the device's
		// ANDROID_ID.
		assertEquals(ZentatraGcmReceiver.md5("push" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)), uuid);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());

		// The error broadcast must register nothing. After it and the token-1 broadcast, the
		// server holds exactly one entry: token-1 under the uuid.
		broadcast(registration("error", "SERVICE_NOT_AVAILABLE"));
		broadcast(registration("registration_id", "token-1"));
		StandIn.await(() -> server.registered.containsKey(uuid));
		assertEquals("token-1", server.registered.get(uuid));
		assertEquals(1, server.registered.size());
	}

	@Test
	public void stopOrderIsKeptAndALaterLaunchRegistersNothing() throws Exception {
		launch(null);
		// Once the server lists the uuid as stopped, the token upload leads to "1" under
		// zentatra_withdraw instead of a registration.
		server.stopped.add(prefs.getString("uuid", null));
		broadcast(registration("registration_id", "token-1"));
		StandIn.await(() -> "1".equals(prefs.getString("zentatra_withdraw", "0")));
		assertTrue(server.registered.isEmpty());

		// Resetting the static uuid imitates a new process. With the withdraw flag stored, launch
		// leaves the uuid empty and starts no registration service.
		ZentatraGcmReceiver.uuid = "";
		shadowOf(app).clearStartedServices();
		launch(null);
		assertEquals("", ZentatraGcmReceiver.uuid);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushShowsANotificationWhoseLaunchIsReportedOnce() throws Exception {
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Welcome to the show")
				.putExtra("mid", "4711").putExtra("badge", "3").putExtra("sound", "default"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		assertEquals("Welcome to the show", shadowOf(notification).getContentText());
		assertEquals(3, notification.number);
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TopActivity.class.getName(), opened.getComponent().getClassName());
		// The tap intent carries mid back to TopActivity as zentatra_mid.
		assertEquals("4711", opened.getStringExtra("zentatra_mid"));

		launch(opened);
		StandIn.await(() -> server.reports.contains("4711"));
		// After the report, the pending mid is cleared to "" and kept in the history, so a second
		// launch with the same intent reports nothing more.
		assertEquals("", prefs.getString("zentatra_mid", null));
		assertEquals("4711", prefs.getString("zentatra_mid_history", null));
		launch(opened);
		assertEquals(1, server.reports.size());
	}

	@Test
	public void deniedPushShowsNoNotification() {
		// With "1" stored under zentatra_notice_deny, the same kind of push is dropped with no
		// notification.
		prefs.edit().putString("zentatra_notice_deny", "1").apply();
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Welcome"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}
}
