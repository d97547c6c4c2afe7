package com.zentatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;
import stubs.StubServer;
import toyota.motor.thailand.R;
import toyota.motor.thailand.app.TopActivity;

@RunWith(RobolectricTestRunner.class)
public class ZentatraAnnounceTest {

	private static final String NEWS = "http://stamp-app.example/news.html";
	private StubServer server;

	@Before
	public void startStandIn() throws Exception {
		server = StandIn.start();
		server.announcement = NEWS;
		StandIn.connectNetwork();
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	private static Activity screen() {
		// A plain activity that only gives ZentatraAnnounce.check a context to start from.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void launchShowsTheAnnouncementUntilItIsNotWantedAgain() throws Exception {
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		// The viewer is started for a result only after the server has answered off the main
		// thread, so the test waits for it.
		StandIn.await(() -> shadowOf(top).peekNextStartedActivityForResult() != null);
		Intent viewer = shadowOf(top).getNextStartedActivityForResult().intent;
		assertEquals(ZentatraDefaultViewer.class.getName(), viewer.getComponent().getClassName());

		ZentatraDefaultViewer page = Robolectric.buildActivity(ZentatraDefaultViewer.class, viewer).setup().get();
		assertEquals(NEWS, shadowOf((WebView) page.findViewById(R.id.zentatra_webview)).getLastLoadedUrl());
		page.findViewById(R.id.zentatra_cancel_button).performClick();
		assertTrue(page.isFinishing());

		Activity next = screen();
		shadowOf(next).clearNextStartedActivities();
		// After cancel, check returns false and starts no activity.
		assertFalse(ZentatraAnnounce.check(next));
		assertNull(shadowOf(next).getNextStartedActivity());
	}

	@Test
	public void closeKeepsTheAnnouncement() {
		Activity first = screen();
		assertTrue(ZentatraAnnounce.check(first));
		ZentatraDefaultViewer page = Robolectric.buildActivity(ZentatraDefaultViewer.class).setup().get();
		page.findViewById(R.id.zentatra_close_button).performClick();
		assertTrue(page.isFinishing());
		// Closing leaves the announcement due, so the next screen still gets true.
		assertTrue(ZentatraAnnounce.check(screen()));
	}

	@Test
	public void wrongServiceCodeOrKeyOpensNothing() {
		// The server keeps one key per service code. A different key, and then no entry at all,
		// are two separate refusals.
		server.serviceKeys.put("YOUR_SERVICE_CODE", "another key");
		Activity wrongKey = screen();
		assertFalse(ZentatraAnnounce.check(wrongKey));
		server.serviceKeys.remove("YOUR_SERVICE_CODE");
		Activity unknownCode = screen();
		assertFalse(ZentatraAnnounce.check(unknownCode));

		// Each check sends exactly one request, whichever way it is refused.
		assertEquals(2, server.requests.size());
		assertNull(shadowOf(unknownCode).getNextStartedActivity());
	}
}
