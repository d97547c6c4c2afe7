/*
 * Runs a Bluetooth LE scan while the ScanFilter holds entries: startScan adds an id and starts the
 * scan, and stopScan removes it and stops the scan once the filter is empty. Each scan result is
 * parsed, matched against the filter, stored in BeaconPool and passed to the callback. A timer
 * posts sweep messages that age out pooled beacons. A broadcast receiver registered for the life
 * of the scan turns Bluetooth-off and screen-on events into handler messages. Auto-stop, sweeping
 * and stopping after an error run on the handler's looper.
 */
package com.fenvidex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

final class ScanWorker {

	private static final String LOG_NAME = ScanWorker.class.getSimpleName() + '.';
	private static final String LOG_TAG = "BeaconSdk";
	private static final boolean DEBUG = false;
	private static final boolean VERBOSE = false;
	private static final boolean ERROR_LOG = true;

	/**
	 * Number of scan results between auto-stop deadline checks in onLeScan, so the clock is read
	 * once per 64 results rather than on every result.
	 */
	private static final int AUTOSTOP_CHECK_INTERVAL_COUNT = 64;
	/**
	 * Age in ms past which sweep() removes a beacon; between BEACON_PROXIMITY_TIMEOUT and this age
	 * a beacon stays in the pool, but its history is cleared.
	 */
	private static final long BEACON_EXPIRED_TIME = 10000L;
	private static final long BEACON_PROXIMITY_TIMEOUT = 1000L;
	private static final long LESCAN_AUTOSTOP_TIMEOUT = 1800000L;

	private static final int MSG_SWEEP = 2;
	private static final int MSG_SCREEN_ON = 3;
	private static final int MSG_BLUETOOTH_DISABLED = 4;
	private static final int MSG_AUTOSTOP = 5;
	
	private final ScanFilter mFilter = new ScanFilter(); 
	private final BeaconPool mBeaconPool = new BeaconPool();
	private final Context mContext;
	private final PowerManager mPowerManager;
	private final Handler mHandler;
	private final IScanCallback mCallback;
	private final BluetoothAdapterWrapper mWrapper;
	private long mAutoStopTimeout = LESCAN_AUTOSTOP_TIMEOUT;
	private int mCount = AUTOSTOP_CHECK_INTERVAL_COUNT;
	/**
	 * Deadline on the elapsedRealtime clock; each startScan call pushes it forward by
	 * mAutoStopTimeout, even while a scan is already running.
	 */
	private long mAutoStopTime;
	
	private boolean mScanning;
	private HandsetEventReceiver mHandsetEventReceiver;
	private BeaconExpireTask mExpireTask;
	
	ScanWorker(Context context, IScanCallback callback, Handler handler) {
		assert(context != null);
		this.mContext = context;
		this.mWrapper = new BluetoothAdapterWrapper(context);
		if (this.mWrapper == null) {
			throw new RuntimeException("BluetoothAdapter not available.");
		}
		this.mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		this.mCallback = callback;
		this.mHandler = new BeaconHandler(handler.getLooper());
	}
	
	// Returns 0 on success, -2 if Bluetooth is disabled, -1 if the scan could not be started.
	int startScan(BeaconId beaconId) {
		int result;
		mAutoStopTime = SystemClock.elapsedRealtime() + mAutoStopTimeout;
		if ((!mScanning)
			&& (!startScanInternal())) {
			result = !mWrapper.isEnabled()
				? BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF
				: BeaconLocationManager.Error.ERROR_OTHER;
		} else {
			// The filter is extended only once scanning is running, so a failed start leaves it
			// unchanged; results that arrive before this line are not matched against the new id.
			mFilter.add(beaconId);
			result = 0;
		}
		return result;
	}

	boolean stopScan(BeaconId beaconId) {
		mFilter.remove(beaconId);
		if (mFilter.isEmpty()) {
			stopScanInternal();
		}
		// A true result means other filter entries are keeping the scan running.
		return mScanning;
	}

	private synchronized boolean startScanInternal() {
		boolean result = true;
		if (!mScanning) {
			if (!mWrapper.isEnabled()) {
				if (ERROR_LOG) Log.w(LOG_TAG, "startLeScan - BT device not enabled.");
				result = false;
			} else {
				try {
					startHandsetEventReceiver();
					// Any pending auto-stop message is replaced, so only one stays queued; if
					// startLeScan then fails, the message stays queued, but autostop() ignores it
					// because mScanning is false.
					mHandler.removeMessages(MSG_AUTOSTOP);
					mHandler.sendEmptyMessageDelayed(MSG_AUTOSTOP, mAutoStopTimeout);
					if (!mWrapper.startLeScan(mLeScanCallback)) {
						if (ERROR_LOG) Log.w(LOG_TAG, "startScanInternal - failed.");
						result = mScanning = false;
					} else {
						mScanning = true;
					}
				} catch (Exception e) {
					if (ERROR_LOG) Log.e(LOG_TAG, "startScanInternal - caught " + e, e);
					// The result mirrors mScanning, which stays false unless startLeScan had
					// already succeeded.
					result = mScanning;
				} finally {
					// Undoes the receiver registration after a failure or an exception, so a
					// worker that is not scanning holds no receiver.
					if (!mScanning) {
						stopHandsetEventReceiver();
					}
				}
			}
		}
		return result;
	}
	
	
	private synchronized void stopScanInternal() {
		if (mScanning) {
			try {
				mWrapper.stopLeScan(mLeScanCallback);
				mScanning = false;
				if (mExpireTask != null) {
					mExpireTask.stop();
					mExpireTask = null;
				}
				// Clearing the pool means hasBeacon and getBeacons report nothing once scanning
				// stops.
				mBeaconPool.clear();
			} catch (Exception e) {
				if (ERROR_LOG) Log.e(LOG_TAG, "stopScanInternal - caught " + e, e);
			} finally {
				stopHandsetEventReceiver();
			}
		}
	}

	private void startHandsetEventReceiver() {
		// Unregistering first prevents the same worker from holding two registered receivers.
		if (mHandsetEventReceiver != null) {
			stopHandsetEventReceiver();
		}
		try {
			mHandsetEventReceiver = new HandsetEventReceiver();
			// The receiver is registered on the application context; stopHandsetEventReceiver
			// unregisters it from that same context.
			mContext.getApplicationContext().registerReceiver(mHandsetEventReceiver, mHandsetEventReceiver.getIntentFilter());
		} catch (Exception e) {
			if (ERROR_LOG) Log.e(LOG_TAG, "startHandsetEventReceiver(): " + e, e);
		}
	}
	
	private void stopHandsetEventReceiver() {
		if (mHandsetEventReceiver != null) {
			try {
				mContext.getApplicationContext().unregisterReceiver(mHandsetEventReceiver);
			} catch (Exception e) {
				if (ERROR_LOG) Log.e(LOG_TAG, LOG_NAME + "stopHandsetEventReceiver(): " + e, e);
			} finally {
				mHandsetEventReceiver = null;
			}
		}
	}
	
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Check the auto-stop deadline only every few scan results.
			if ((--mCount) <= 0) {
				// For example, mCount starts at 64, so the 64th result brings it to 0; the clock
				// is then read and the count resets to 64.
				mCount = AUTOSTOP_CHECK_INTERVAL_COUNT;
				if (mAutoStopTime < SystemClock.elapsedRealtime()) {
					if (ERROR_LOG) Log.w(LOG_TAG, "Automatically stops LeScan for timeout.");
					// The scan is not stopped here; the handler's autostop() checks the deadline
					// again and stops the scan on the looper thread.
					mHandler.sendEmptyMessage(MSG_AUTOSTOP);
					return;
				}
			}
			ParsedBeaconData beaconData = ParsedBeaconData.parse(device, rssi, scanRecord);
			// Only results that parse as beacons and pass the filter reach the pool and the
			// callback, and each accepted result may start the expire timer.
			if ((beaconData != null) && mFilter.matches(beaconData)) {
				mBeaconPool.add(beaconData);
				if (mCallback != null) {
					mCallback.update(beaconData);
				}
				switchTimer();
			}
		}
	};
	

	/**
	 * Keeps the expire timer running exactly while the pool holds beacons; a new BeaconExpireTask
	 * is built on each start because a TimerTask can be scheduled only once.
	 */
	private void switchTimer() {
		if (!mBeaconPool.isEmpty()) {
			if (mExpireTask == null) {
				mExpireTask = new BeaconExpireTask();
				mExpireTask.start();
			}
		} else if (mExpireTask != null) {
			mExpireTask.stop();
			mExpireTask = null;
		}
	}

	boolean hasBeacon(BeaconId beaconId) {
		return mBeaconPool.hasBeacon(beaconId);
	}

	ArrayList<Beacon> getBeacons(BeaconId beaconId) {
		return mBeaconPool.getBeacons(beaconId);
	}

	
	
	/**
	 * Holds the latest scan data for each UUID, guarded by its own monitor, because onLeScan adds
	 * entries from the scan callback while the handler sweeps and callers query.
	 */
	private class BeaconPool extends HashMap<UUID, ArrayList<ParsedBeaconData>> {

		synchronized void  add(ParsedBeaconData data) {
			UUID uuid = data.mProximityUuid;

			ArrayList<ParsedBeaconData> list = get(uuid);
			if (list == null) {
				list = new ArrayList<ParsedBeaconData>();
				list.add(data);
				put(uuid, list);
			} else {
				// indexOf relies on ParsedBeaconData.equals; a known beacon is updated in place,
				// so its object and its position in the list stay the same.
				int index = list.indexOf(data);
				if (index < 0) {
					list.add(data);
				} else {
					ParsedBeaconData data2 = list.get(index);
					data2.update(data);
				}
			}
		}

		
		synchronized void sweep(long curTime) {
			// Emptied UUIDs are collected and removed after the loop, because removing keys from
			// the map while iterating its key set would throw ConcurrentModificationException.
			ArrayList<UUID> keysToRemove = null;
			for (UUID uuid: this.keySet()) {
				ArrayList<ParsedBeaconData> list = this.get(uuid);
				if (list != null) {
					Iterator<ParsedBeaconData> iter = list.iterator();
					while (iter.hasNext()) {
						ParsedBeaconData data = iter.next();
						long dt = curTime - data.getScanTime();
						// For example, with curTime 20000, a scan at 9000 (dt 11000) is removed,
						// one at 18500 (dt 1500) stays but loses its history, and one at 19500 (dt
						// 500) is untouched; a dt of exactly 10000 is not removed.
						if (BEACON_EXPIRED_TIME < dt) {
							iter.remove();
						} else if (BEACON_PROXIMITY_TIMEOUT < dt) {
							data.clearHistory();
						}
					}
					if (list.isEmpty()) {
						if (keysToRemove == null) {
							keysToRemove = new ArrayList<UUID>();
						}
						keysToRemove.add(uuid);
					}
				}
			}
			if (keysToRemove != null) {
				for (UUID uuid: keysToRemove) {
					remove(uuid);
				}
			}
		}
		
		synchronized boolean hasBeacon(BeaconId beaconData) {
			boolean result = false;
			if (beaconData == null) {
				// A null id asks whether any beacon at all is in the pool.
				result = !isEmpty();
			} else {
				ArrayList<ParsedBeaconData> list = this.get(beaconData.mProximityUuid);
				if (list != null) {
					for (ParsedBeaconData data: list) {
						// covers() is asked about each pooled entry in turn, and the first entry
						// it accepts is enough.
						if (beaconData.covers(data)) {
							result = true;
							break;
						}
					}
				}
			}
			return result;
		}

		synchronized ArrayList<Beacon> getBeacons(BeaconId beaconId) {
			// Returns a new list, which is empty for a null id or an unknown UUID; each element
			// wraps pooled data in a new Beacon.
			ArrayList<Beacon> ret = new ArrayList<Beacon>();
			if (beaconId != null) {
				ArrayList<ParsedBeaconData> list = this.get(beaconId.mProximityUuid);
				if (list != null) {
					for (ParsedBeaconData data: list) {
						if (beaconId.covers(data)) {
							ret.add(new Beacon(data));
						}
					}
				}
			}
			return ret;
		}

	}
	
	
	
	/**
	 * Fires every BEACON_PROXIMITY_TIMEOUT ms on a daemon Timer thread, with the first run one
	 * interval after start; run() only posts MSG_SWEEP, so the sweep and the callbacks happen on
	 * the handler's looper.
	 */
	private class BeaconExpireTask extends TimerTask {
		
		private Timer mTimer;
		
		public void start() {
			mTimer = new Timer("BeaconExpiredTimer" + hashCode(), true);
			mTimer.scheduleAtFixedRate(this, BEACON_PROXIMITY_TIMEOUT, BEACON_PROXIMITY_TIMEOUT);
		}
		
		public void stop() {
			if (mTimer != null) {
				// Cancelling the timer discards this task; switchTimer then drops its reference
				// and builds a new task the next time the timer is needed.
				mTimer.cancel();
			}
			mTimer = null;
		}

		@Override
		public void run() {
			mHandler.sendEmptyMessage(MSG_SWEEP);
		}
		
	}
	
	
	
	/**
	 * Runs on the looper of the Handler passed to the ScanWorker constructor; any exception from a
	 * message is caught and logged so it does not escape into the looper.
	 */
	private class BeaconHandler extends Handler {
		
		public BeaconHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try{
				if (msg.what == MSG_SWEEP) {
					sweepBeacons();
				} else if (msg.what == MSG_BLUETOOTH_DISABLED) {
					bluetoothDisabled();
				} else if (msg.what == MSG_SCREEN_ON) {
					screenTurnedOn();
				} else if (msg.what == MSG_AUTOSTOP) {
					autostop();
				}
			} catch (Exception e) {
				if (ERROR_LOG) Log.e(LOG_TAG, "handler caught " + e, e);
			}
		}

		private void autostop() {
			// A scan that was stopped, or never started, since this message was queued has
			// nothing to time out.
			if (!mScanning) {
				return;
			}
			// The deadline may have moved since the message was queued. For example, with a scan
			// started at 0 and a 1800000 ms timeout, a second startScan at 600000 moves the
			// deadline to 2400000; the message that fires at 1800000 sees dt 600000 and reposts
			// itself for that long.
			long dt = mAutoStopTime - SystemClock.elapsedRealtime();
			if (dt <= 0) {
				if (ERROR_LOG) Log.w(LOG_TAG, "Automatically stops LeScan for timeout.");
				if (mCallback != null) {
					// The timeout error is reported to the callback before the scan is stopped.
					mCallback.notifyError(null, BeaconLocationManager.Error.ERROR_TIMEOUT);
				}
				stopScanInternal();
				
			} else {
				sendEmptyMessageDelayed(MSG_AUTOSTOP, dt);
			}
		}

		private void sweepBeacons() {
			long curTime = SystemClock.elapsedRealtime();
			mBeaconPool.sweep(curTime);
			if (mCallback != null) {
				mCallback.sweep();
			}
			// The timer is stopped only after a sweep leaves the pool empty.
			if (mBeaconPool.isEmpty()) {
				switchTimer();
			}
		}
		
		private void bluetoothDisabled() {
			if (mScanning) {
				mCallback.notifyError(null, BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF);
				stopScanInternal();
			}
		}
		
		private void screenTurnedOn() {
			// The screen state is read again because the broadcast is handled later, through the
			// handler.
			if (mPowerManager.isScreenOn()
					&& mScanning) {
				mCallback.notifyOnDisplay();
			}
		}
		
		
	}
	
	
	
	private class HandsetEventReceiver extends BroadcastReceiver {
		
		
		public IntentFilter getIntentFilter() {
			IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			f.addAction(Intent.ACTION_SCREEN_ON);
			f.addAction(Intent.ACTION_SCREEN_OFF);
			return f;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				// A turning-off state also triggers the stop, so scanning ends before the adapter
				// is fully off; a missing extra reads as BluetoothAdapter.ERROR and is ignored.
				if ((state == BluetoothAdapter.STATE_OFF) || (state == BluetoothAdapter.STATE_TURNING_OFF)) {
					mHandler.sendEmptyMessage(MSG_BLUETOOTH_DISABLED);
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mHandler.sendEmptyMessage(MSG_SCREEN_ON);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Do not notify.
			}
		}
		
	}
	
	
	
	/**
	 * Routes adapter calls to the mock adapter when mocking is enabled.
	 */
	private class BluetoothAdapterWrapper {
		
		/**
		 * The mock flag is read once per wrapper, but the mock adapter is looked up on every call,
		 * and a null mock falls back to the real adapter.
		 */
		private final boolean mUSE_MOCK = DebugUtils.isUseMock();
		private final BluetoothAdapter mAdapter;
		
		BluetoothAdapterWrapper(Context context) {
			if (mUSE_MOCK) {
				Log.i(LOG_TAG, LOG_NAME + "::::: USE_MOCK :::::");
			}
			BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager == null) {
				// Without a BluetoothManager, the ScanWorker constructor fails with this
				// exception.
				throw new RuntimeException("Bluetooth not available.");
			}
			this.mAdapter = manager.getAdapter();
		}

		public boolean isEnabled() {
	    	if (mUSE_MOCK) {
	    		IMockBluetoothAdapter mock = DebugUtils.getMockBluetoothAdapter();
	    		if (mock != null) {
	    			return mock.isEnabled();
	    		}
	    	}
			return mAdapter.isEnabled();
		}

		public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
	    	if (mUSE_MOCK) {
	    		IMockBluetoothAdapter mock = DebugUtils.getMockBluetoothAdapter();
	    		if (mock != null) {
	    			return mock.startLeScan(callback);
	    		}
	    	}
			return mAdapter.startLeScan(callback);
		}

		public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
	    	if (mUSE_MOCK) {
	    		IMockBluetoothAdapter mock = DebugUtils.getMockBluetoothAdapter();
	    		if (mock != null) {
	    			mock.stopLeScan(callback);
	    			return;
	    		}
	    	}
			mAdapter.stopLeScan(callback);
		}
		
	}
	
}
