/*
 * Drives BeaconLocationManager under Robolectric with a shadow Bluetooth adapter. Each test starts
 * monitoring, ranging or a state request, feeds scan records to the adapter's registered LE scan
 * callback, moves the shadow clock, and waits until the listener writes the expected line into
 * events. The manager scans on its own thread and reports through the main looper, so every wait
 * both idles that looper and sleeps in real time. Regions use the HALL UUID, and record builds a
 * matching advertisement for any UUID, major and minor.
 */
package com.fenvidex.android.ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeaconLocationManagerTest {

	private static final UUID HALL = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");

	/**
	 * Synchronized because callbacks may add lines while the test thread reads the list in await
	 * and in the assertions.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private BluetoothAdapter adapter;
	private BeaconLocationManager manager;

	/** Records each callback as a short line, e.g. "enter hall" or "range hall [1.2, 1.1]". */
	private final BeaconLocationListener listener = new BeaconLocationListener() {
		public void notifyStartedMonitoringForRegion(BeaconLocationManager m, BeaconRegion region) {
			events.add("started " + region.getIdentifier());
		}
		public void notifyDeterminedStateForRegion(BeaconLocationManager m, BeaconRegion.RegionState state, BeaconRegion region) {
			events.add(state + " " + region.getIdentifier());
		}
		public void failedMonitoringForRegion(BeaconLocationManager m, BeaconRegion region, BeaconLocationManager.Error error) {
			events.add("monitoring failed " + region.getIdentifier() + " " + error.getErrorCode());
		}
		public void notifyRangeBeaconsInRegion(BeaconLocationManager m, ArrayList<Beacon> beacons, BeaconRegion region) {
			List<String> ids = new ArrayList<String>();
			for (Beacon beacon : beacons) {
				ids.add(beacon.getMajor() + "." + beacon.getMinor());
			}
			events.add("range " + region.getIdentifier() + " " + ids);
		}
		public void failedRangingBeaconsInRegion(BeaconLocationManager m, BeaconRegion region, BeaconLocationManager.Error error) {
			events.add("ranging failed " + region.getIdentifier() + " " + error.getErrorCode());
		}
		public void notifyEnterRegion(BeaconLocationManager m, BeaconRegion region) {
			events.add("enter " + region.getIdentifier());
		}
		public void notifyExitRegion(BeaconLocationManager m, BeaconRegion region) {
			events.add("exit " + region.getIdentifier());
		}
	};

	@Before
	public void device() {
		ReflectionHelpers.setStaticField(BeaconLocationManager.class, "sAgent", null); // a fresh process
		Application app = RuntimeEnvironment.getApplication();
		// BLE is declared and the adapter is enabled before the manager is built, so every test
		// starts on a device able to scan. The Bluetooth-off test switches the adapter off
		// afterwards.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		manager = new BeaconLocationManager(app);
		manager.setListener(listener);
	}

	/** A 62-byte scan record: flags, then Apple's iBeacon data, then zero padding. */
	static byte[] record(UUID uuid, int major, int minor) {
		// Bytes 0 to 8 hold the fixed header, 9 to 24 the UUID, 25 to 26 the major, 27 to 28 the
		// minor and 29 one more byte. Bytes 30 to 61 stay zero.
		ByteBuffer record = ByteBuffer.allocate(62);
		record.put(new byte[] { 2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15 });
		record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		// The short casts keep the low 16 bits, so each of major and minor takes exactly two
		// bytes.
		record.putShort((short) major).putShort((short) minor).put((byte) -59);
		return record.array();
	}

	private void see(String address, int rssi, byte[] record) throws InterruptedException {
		// Waits up to 500 x 10 ms = 5 s for the manager to register its scan callback.
		for (int i = 0; i < 500 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
			Thread.sleep(10); // the scan starts on the manager's own thread
		}
		// Delivers the record as if the device at that address had advertised it with that rssi;
		// this is the only way these tests make a beacon seen.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), rssi, record);
	}

	private void await(String event) throws InterruptedException {
		// Gives up after 10 s of real time; the final assertion prints every event recorded so
		// far.
		long end = System.currentTimeMillis() + 10000;
		while (!events.contains(event) && System.currentTimeMillis() < end) {
			// Listener calls are posted to the main looper, which Robolectric runs only when it is
			// idled.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("no '" + event + "' in " + events, events.contains(event));
	}

	/** Moves the clock in 1 s steps, each as long as a period of the worker's real 1 s sweep timer, as on a phone. */
	private void tick(int seconds) throws InterruptedException {
		for (int s = 0; s < seconds; s++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1050);
		}
	}

	@Test
	public void monitoringTellsOutsideThenEnterThenExit() throws Exception {
		BeaconRegion hall = new BeaconRegion(HALL, 1, "hall");
		manager.startMonitoringForRegion(hall);
		await("started hall");
		assertTrue(manager.getMonitoredRegions().contains(hall));

		// Four seconds with no beacon are expected to settle the first state as Outside.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		await("Outside hall");
		// Beacon 1.7 falls in the major-1 region, so entry and the Inside state should follow.
		see("00:11:22:33:44:01", -60, record(HALL, 1, 7));
		await("enter hall");
		await("Inside hall");

		// With no further sightings, time moves one second at a time, up to 30 s, until the exit
		// arrives. The last event must then be the Outside state, so exit is reported before it.
		for (int s = 0; s < 30 && !events.contains("exit hall"); s++) {
			tick(1);
		}
		await("exit hall");
		assertEquals("Outside hall", events.get(events.size() - 1));

		manager.stopMonitoringForRegion(hall);
		assertTrue(manager.getMonitoredRegions().isEmpty());
	}

	@Test
	public void restartingAMonitoredRegionWhileItsBeaconIsSeenKeepsItInside() throws Exception {
		manager.startMonitoringForRegion(new BeaconRegion(HALL, 1, "hall"));
		await("started hall");
		tick(1);
		// Starting the same region again one second in must not reset it. After the sighting it is
		// Inside, and three more seconds must not bring Outside.
		manager.startMonitoringForRegion(new BeaconRegion(HALL, 1, "hall"));
		see("00:11:22:33:44:01", -60, record(HALL, 1, 7));
		await("Inside hall");
		tick(3);
		assertFalse(events.toString(), events.contains("Outside hall"));
	}

	@Test
	public void rangingListsTheRegionsBeaconsByAccuracyUntilTheyAreGone() throws Exception {
		// No major is given, so every beacon with the HALL UUID belongs to this region.
		BeaconRegion hall = new BeaconRegion(HALL, "hall");
		manager.startRangingBeaconsInRegion(hall);
		assertTrue(manager.getRangedRegions().contains(hall));

		// Beacon 1.2 at -60 is stronger than 1.1 at -80, so it must be listed first. Beacon 1.3
		// has another UUID and must not appear.
		see("00:11:22:33:44:01", -80, record(HALL, 1, 1));
		see("00:11:22:33:44:02", -60, record(HALL, 1, 2));
		see("00:11:22:33:44:03", -50, record(UUID.randomUUID(), 1, 3));
		await("range hall [1.2, 1.1]");

		// After 11 s with no sightings, the range report is expected to be an empty list.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		await("range hall []");
		manager.stopRangingBeaconsInRegion(hall);
		assertTrue(manager.getRangedRegions().isEmpty());
	}

	@Test
	public void requestedStateIsInsideOnABeaconAndOutsideAfterTheTimeout() throws Exception {
		// Booth covers only beacon 2.5, and stage covers any beacon of major 3.
		manager.requestStateForRegion(new BeaconRegion(HALL, 2, 5, "booth"));
		manager.requestStateForRegion(new BeaconRegion(HALL, 3, "stage"));
		see("00:11:22:33:44:01", -60, record(HALL, 2, 5));
		await("Inside booth");

		// No stage beacon is seen, so 4 s later stage is reported Outside. Exactly two events mean
		// each request gets one answer, with no started or enter lines.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		await("Outside stage");
		assertEquals(2, events.size());
	}

	@Test
	public void bluetoothOffFailsMonitoringAndRanging() throws Exception {
		// With the adapter off, starting monitoring fails at once and the region is not kept.
		shadowOf(adapter).setEnabled(false);
		manager.startMonitoringForRegion(new BeaconRegion(HALL, "hall"));
		await("monitoring failed hall " + BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF);
		assertTrue(manager.getMonitoredRegions().isEmpty());

		shadowOf(adapter).setEnabled(true);
		manager.startMonitoringForRegion(new BeaconRegion(HALL, "hall"));
		manager.startRangingBeaconsInRegion(new BeaconRegion(HALL, 1, "stage"));
		await("started hall");
		// A TURNING_OFF state broadcast while scanning must fail both the monitored and the ranged
		// region, drop the ranged one and remove the scan callback.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		await("ranging failed stage " + BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF);
		// Two monitoring failures, one from the refused start and one from the broadcast, both
		// carry -2, the same text the awaited lines build from ERROR_BLUETOOTH_OFF.
		assertEquals(2, Collections.frequency(events, "monitoring failed hall -2"));
		assertTrue(manager.getRangedRegions().isEmpty());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void scanningStopsItselfAfterHalfAnHourWithATimeout() throws Exception {
		manager.startMonitoringForRegion(new BeaconRegion(HALL, "hall"));
		await("started hall");
		// One step of 31 minutes passes the half-hour limit, so the scan must end with
		// ERROR_TIMEOUT and its callback must be removed.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
		await("monitoring failed hall " + BeaconLocationManager.Error.ERROR_TIMEOUT);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void aScanStoppedBeforeHalfAnHourReportsNoTimeout() {
		final List<Integer> errors = new ArrayList<Integer>();
		// ScanWorker is used directly, with a callback that records only error codes and a handler
		// on the main looper.
		ScanWorker worker = new ScanWorker(RuntimeEnvironment.getApplication(), new IScanCallback() {
			public void sweep() { }
			public void update(ParsedBeaconData data) { }
			public void notifyOnDisplay() { }
			public void notifyError(BeaconRegion region, int error) {
				errors.add(error);
			}
		}, new Handler(Looper.getMainLooper()));
		BeaconId hall = new BeaconId(HALL, 1, BeaconRegion.DEFAULT);
		// For a scan started and stopped for the same id, startScan is expected to return 0 and
		// stopScan false.
		assertEquals(0, worker.startScan(hall));
		assertFalse(worker.stopScan(hall));
		// Moving past 31 minutes and running the main looper must produce no error, so stopping a
		// scan cancels its timeout.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(errors.toString(), errors.isEmpty());
	}
}
