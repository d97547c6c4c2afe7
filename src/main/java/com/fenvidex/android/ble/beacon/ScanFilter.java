/*
 * Keeps, for each proximity UUID, a list of major/minor values that scanning should accept, and
 * answers whether a scanned beacon falls under any of them. Entries are added and removed one at a
 * time, and a UUID's key is dropped as soon as its list becomes empty. Matching accepts an exact
 * value, a major-group entry or the wildcard.
 */
package com.fenvidex.android.ble.beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

class ScanFilter extends HashMap<UUID, ArrayList<Long>> {

	private static final String LOG_NAME = ScanFilter.class.getSimpleName() + '.';
	private static final String LOG_TAG = "BeaconSdk";
	private static final boolean DEBUG = false;
	private static final boolean VERBOSE = false;
	private static final boolean ERROR_LOG = true;

	/** Major/minor value that matches every beacon of a UUID. */
	private static final long WILDCARD = -1L;
	
	boolean add(BeaconId beaconId) {
		UUID uuid = beaconId.mProximityUuid;
		long major_minor = beaconId.mMajorMinor;
		return add(uuid, major_minor);
	}

	synchronized boolean add(UUID uuid, int major, int minor) {
		long major_minor = BeaconId.joinMajorMinor(major, minor);
		return add(uuid, major_minor);
	}

	// Keeps the wildcard first, then major groups, then single beacons.
	synchronized boolean add(UUID uuid, long major_minor) {
		boolean added = false;
		ArrayList<Long> list = this.get(uuid);
		if (list == null) {
			list = new ArrayList<Long>();
			list.add(major_minor);
			this.put(uuid, list);
			added = true;
		} else if (!list.contains(major_minor)) {
			if (major_minor == WILDCARD) {
				list.add(0, major_minor);
			} else if (BeaconId.isMajorGroup(major_minor)) {
				// Calling list.get(0) is safe here because remove() drops any UUID whose list
				// becomes empty, so every stored list holds at least one entry.
				if (list.get(0) == WILDCARD) {
					list.add(1, major_minor);
				} else {
					list.add(0, major_minor);
				}
			} else {
				list.add(major_minor);
			}
			added = true;
		}
		return added;
	}

	synchronized boolean remove(BeaconId beaconId) {
		boolean removed = false;
		UUID proximityUuid = beaconId.mProximityUuid;
		ArrayList<Long> list = this.get(proximityUuid);
		if (list != null) {
			if (list.remove(Long.valueOf(beaconId.mMajorMinor))) {
				if (list.isEmpty()) {
					// This call resolves to HashMap.remove(Object) because the argument is a UUID,
					// so the empty key is dropped and a later add starts a fresh list.
					remove(proximityUuid);
				}
				removed = true;
			}
		}
		return removed;
	}

	synchronized boolean contains(BeaconId beaconId) {
		boolean contains = false;
		ArrayList<Long> list = this.get(beaconId.mProximityUuid);
		if (list != null) {
			long major_minor =beaconId.mMajorMinor;
			// This is an exact lookup only; unlike matches(), a wildcard or major-group entry does
			// not count for other beacons.
			contains = list.contains(major_minor);
		}
		return contains;
	}

	synchronized boolean matches(BeaconId beaconId) {
		boolean matches = false;
		ArrayList<Long> list = this.get(beaconId.mProximityUuid);
		if (list != null) {
			long major_minor =beaconId.mMajorMinor;
			// Major group entry: all minor bits set.
			long major = major_minor | BeaconId.ALL_MINOR_MASK;
			// One hit on the exact value, its major-group form or the wildcard is enough to end
			// the loop, so the order of the list only decides how soon the loop stops.
			for (long val : list) {
				if ((val == major_minor)
					|| (val == major)
					|| (val == WILDCARD)
					) {
					matches = true;
					break;
				}
			}
		}
		return matches;
	}

	
	
}
