/*
 * Checks BeaconRegion, BeaconId, Beacon and ParsedBeaconData on their own. It covers the region
 * constructor's argument rules, parcel round trips, how DEFAULT major and minor widen an id,
 * equality in hash sets, parsing of stretched and cut records, and the mean RSSI. Records come
 * from BeaconLocationManagerTest.record, so both test classes share one advertisement layout.
 */
package com.fenvidex.android.ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.fenvidex.android.ble.AdvertisingDataParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest {

	private static final UUID HALL = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");

	/**
	 * Only Exception is caught, so the AssertionError from fail escapes and a constructor that
	 * accepts the arguments fails the test. The class must match exactly; a subclass does not
	 * pass.
	 */
	private static void assertRefused(Class<? extends Exception> type, UUID uuid, int major, int minor, String id) {
		try {
			new BeaconRegion(uuid, major, minor, id);
			fail("accepted " + major + "/" + minor + "/" + id);
		} catch (Exception e) {
			assertEquals(type, e.getClass());
		}
	}

	@Test
	public void regionChecksItsArguments() {
		assertRefused(NullPointerException.class, null, 1, 1, "hall");
		assertRefused(NullPointerException.class, HALL, 1, 1, null);
		// IllegalArgumentException is expected for a value above VALID_MAX, for a major of -2, and
		// for a minor given while the major is DEFAULT.
		assertRefused(IllegalArgumentException.class, HALL, BeaconRegion.VALID_MAX + 1, 1, "hall");
		assertRefused(IllegalArgumentException.class, HALL, -2, BeaconRegion.DEFAULT, "hall");
		assertRefused(IllegalArgumentException.class, HALL, 1, BeaconRegion.VALID_MAX + 1, "hall");
		assertRefused(IllegalArgumentException.class, HALL, BeaconRegion.DEFAULT, 1, "hall");
		// VALID_MAX and VALID_MIN are accepted as bounds, and the three-argument constructor
		// leaves the minor as DEFAULT.
		assertEquals(BeaconRegion.VALID_MAX, new BeaconRegion(HALL, BeaconRegion.VALID_MAX, BeaconRegion.VALID_MIN, "hall").getMajor());
		assertEquals(BeaconRegion.DEFAULT, new BeaconRegion(HALL, 3, "hall").getMinor());
	}

	@Test
	public void regionSurvivesAParcel() {
		BeaconRegion region = new BeaconRegion(HALL, 3, 9, "hall");
		region.setNotifyOnEntry(false);
		region.setNotifyEntryStateOnDisplay(true);
		Parcel parcel = Parcel.obtain();
		region.writeToParcel(parcel, 0);
		// The read has to start at position 0, where the write began.
		parcel.setDataPosition(0);
		BeaconRegion copy = BeaconRegion.CREATOR.createFromParcel(parcel);

		assertEquals(region, copy);
		assertEquals(region.toString(), copy.toString());
		assertFalse(copy.getNotifyOnEntry());
		// notifyOnExit was never set, so its default has to survive the parcel too.
		assertTrue(copy.getNotifyOnExit());
		assertTrue(copy.getNotifyEntryStateOnDisplay());
	}

	@Test
	public void idCoversItsMajorGroupOrTheWholeUuid() {
		BeaconId beacon = new BeaconId(HALL, 3, 7);
		assertTrue(new BeaconId(HALL, 3, 7).covers(beacon));
		// A DEFAULT minor widens an id to every minor of its major, and DEFAULT major and minor
		// widen it to the whole UUID. isOneOf is the same test seen from the beacon's side.
		assertTrue(new BeaconId(HALL, 3, BeaconRegion.DEFAULT).covers(beacon));
		assertTrue(new BeaconId(HALL, BeaconRegion.DEFAULT, BeaconRegion.DEFAULT).covers(beacon));
		assertTrue(beacon.isOneOf(new BeaconId(HALL, 3, BeaconRegion.DEFAULT)));
		assertFalse(new BeaconId(HALL, 4, BeaconRegion.DEFAULT).covers(beacon));
		assertFalse(new BeaconId(HALL, 3, 8).covers(beacon));
		assertFalse(new BeaconId(UUID.randomUUID(), BeaconRegion.DEFAULT, BeaconRegion.DEFAULT).covers(beacon));
	}

	@Test
	public void equalIdsAndBeaconsAreOneEntryOfAHashSet() {
		assertEquals(1, new HashSet<BeaconId>(Arrays.asList(new BeaconId(HALL, 3, 7), new BeaconId(HALL, 3, 7))).size());
		byte[] record = BeaconLocationManagerTest.record(HALL, 3, 7);
		// The same record read at -60 and at -70 gives one set entry, so RSSI plays no part in
		// Beacon equality.
		assertEquals(1, new HashSet<Beacon>(Arrays.asList(new Beacon(ParsedBeaconData.parse(null, -60, record)),
				new Beacon(ParsedBeaconData.parse(null, -70, record)))).size());
	}

	@Test
	public void trailingByteIsReadButATruncatedRecordGivesNoBeacon() throws IOException {
		byte[] record = BeaconLocationManagerTest.record(HALL, 1, 2);
		assertNotNull(ParsedBeaconData.parse(null, -60, record));
		byte[] trailing = record.clone();
		trailing[3] = 27; // the manufacturer structure carries one 0xff after the power byte
		trailing[30] = (byte) 0xff;
		// The extra byte at index 30 follows every field already read, so the minor still comes
		// out as 2.
		assertEquals(2, ParsedBeaconData.parse(null, -60, trailing).getMinor());
		// Twenty bytes end inside the UUID, which runs from byte 9 to 24. The parser throws
		// IOException, and parse turns that into null.
		byte[] truncated = Arrays.copyOf(record, 20);
		try {
			new AdvertisingDataParser().parse(truncated, (companyId, data) -> { });
			fail("parsed a truncated record");
		} catch (IOException expected) {
		}
		assertNull(ParsedBeaconData.parse(null, -60, truncated));
	}

	@Test
	public void meanRssiFollowsTheNewestReadings() {
		byte[] record = BeaconLocationManagerTest.record(HALL, 1, 2);
		ParsedBeaconData beacon = ParsedBeaconData.parse(null, -90, record);
		// The first reading plus i = 1..39 give 40 readings at -90, and i = 40..55 give 16 at -60.
		// The expected -60 means the older readings no longer pull the mean down.
		for (int i = 1; i < 56; i++) {
			beacon.update(ParsedBeaconData.parse(null, i < 40 ? -90 : -60, record));
		}
		assertEquals(-60, beacon.getMeanRssi());
	}
}
