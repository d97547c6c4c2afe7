/*
 * Runs iBeacon-style region monitoring, beacon ranging and one-shot region state requests for an
 * Android app by routing every request from any number of BeaconLocationManager instances to a
 * single process-wide Agent. Each public call clones the region and hands it to the Agent. The
 * Agent records it in one of three pools: monitored regions keyed by identifier, ranged regions
 * per manager, and pending state requests. It then posts a message to a Handler on its own Looper
 * thread, which starts and stops filters on a ScanWorker. Scan results return through
 * BeaconScanCallback as update, sweep, error and display events. These drive each region's
 * Unknown/Inside/Outside state and the listener callbacks. Monitoring and state callbacks go to
 * every manager registered through setListener, while ranging results go only to the manager that
 * started the ranging.
 */
package com.fenvidex.android.ble.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.fenvidex.android.ble.beacon.BeaconRegion.RegionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This object is for BLE Beacon plaform which is compatible with Apple's iBeacon.
 */
public final class BeaconLocationManager {
    private static final String LOG_TAG = "BeaconSdk";
    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    /**
     * Gates the Log.e calls made when a listener callback throws.
     */
    private static final boolean ERROR_LOG = true;

    /**
     * How long a region stays Inside after its last sighting: a sighting at scan time 50000 ms
     * moves the expiration to at least 60000 ms, and once a sweep passes that time without the
     * worker holding a beacon, the region turns Outside.
     */
    private static final long MONITORING_EXPIRATION_TIMEOUT = 10000; // 10 seconds
    /**
     * Grace period for a new MonitorInfo: it expires this long after creation, and REQ_CHECK_STATE
     * is posted this long after its scan starts, so a region not seen within 3 seconds is decided
     * Outside.
     */
    private static final long REGION_REQUEST_STATE_TIMEOUT = 3000;

    /**
     * Created lazily by getAgent and shared by every manager in the process.
     */
    private static volatile Agent sAgent;
    private static final String sLOG_NAME = BeaconLocationManager.class.getSimpleName() + ".-.";
    /**
     * Counter read and incremented by each constructor to number managers for log names; the first
     * manager gets 1.
     */
    private static int sId = 0;

    private BeaconLocationListener mListener;
    private final int mId = ++sId;
    private final String LOG_NAME = BeaconLocationManager.class.getSimpleName() + "." + mId + ".";
    private final String mString = super.toString() + "[" + mId + "]";
    private final Agent mAgent;

    /**
     * Creates a manager bound to the shared agent of the application.
     * @param context   Context, its application context is used.
     * @throws RuntimeException if Bluetooth LE is not available on this device.
     */
    public BeaconLocationManager(Context context) {
        // The check runs before getAgent, so on a device without BLE neither the agent nor its
        // looper thread is created.
        if (!isBluetoothLeAvailable(context)) {
            throw new RuntimeException("Bluetooth LE not available");
        }
        // Only the context passed by the first manager ever reaches the Agent constructor; later
        // managers reuse the existing agent.
        Context appContext = context.getApplicationContext();
        mAgent = getAgent(appContext);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Returns if Region status monitoring function is available on this device.
     * @param context   Application context.
     * @return  {@code true} if this function is available.
     */
    public static boolean isRegionMonitoringAvailable(Context context) {
        return isBluetoothLeAvailable(context);
    }

    /**
     * Returns if Beacon ranging function is available on this device.
     * @param context   Application context.
     * @return  {@code true} if this function is available.
     */
    public static boolean isRangingAvailable(Context context) {
        return isBluetoothLeAvailable(context);
    }

    private static boolean isBluetoothLeAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Sets the {@link BeaconLocationListener} to be notified.
     * <p />
     * Setting {@code null} removes this manager from the monitoring notification targets.
     * @param listener  Listener, or {@code null}.
     */
    public void setListener(BeaconLocationListener listener) {
        // The listener is stored at once, but the change to the agent's notification list is
        // applied later on the handler thread; with null this manager stops receiving monitoring
        // and state callbacks, and ranging results are skipped because sweepOnHandler reads
        // mListener.
        mListener = listener;
        mAgent.modifyManagers(this, listener != null);
    }

    /**
     * Requests to start monitoring for {@link BeaconRegion}s.
     * <p />
     * This method includes {@code notifyOnEntry} and {@code notifyOnExit} flag in {@link BeaconRegion} specified by {@code region}.<br>
     * When the region becomes inside/outside
     * and this flag is {@code true}, {@link BeaconLocationListener#notifyEnterRegion(BeaconLocationManager, BeaconRegion)}/{@link BeaconLocationListener#notifyExitRegion(BeaconLocationManager, BeaconRegion)} are invoked.
     * <br>
     * If this method is called for <em>a {@link BeaconRegion} already monitored</em>,
     * <ul>
     *   <li>Previous monitoring invocation is overwritten (include that flag),
     *   <li><strong>{@link BeaconLocationListener#failedMonitoringForRegion(BeaconLocationManager, BeaconRegion, BeaconLocationManager.Error)} is invoked</strong>,
     *       if monitoring is impossible for any reason,
     *   <li><strong>{@link BeaconLocationListener#notifyStartedMonitoringForRegion(BeaconLocationManager, BeaconRegion)} is invoked</strong>,
     *       if monitoring is possible.
     * </ul>
     * @param region A {@link BeaconRegion} object that contains the identifier and beacon data you want to monitor.
     */
    public void startMonitoringForRegion(BeaconRegion region) {
        // The agent keeps the clone, not the caller's object, in its pool keyed by identifier, so
        // reusing the same region with a new identifier later creates a separate entry.
        BeaconRegion copied = (BeaconRegion)region.clone();
        mAgent.startMonitor(copied);
    }

    /**
     * Requests to stop monitoring for {@link BeaconRegion}s.
     * <p />
     * This method also stops callback invocation started by {@link #startMonitoringForRegion(BeaconRegion)}.
     * (enter / exit)
     * @param region   {@link BeaconRegion} to be stopped
     * @see #startMonitoringForRegion(BeaconRegion)
     */
    public void stopMonitoringForRegion(BeaconRegion region) {
        // Only the identifier of the region is used to find the entry to drop.
        mAgent.stopMonitor(region);
    }

    /**
     * Starts {@link BeaconLocationListener#notifyRangeBeaconsInRegion(BeaconLocationManager, ArrayList, BeaconRegion)} callback invocation.
     * <p />
     * <strong>{@link BeaconLocationListener#notifyRangeBeaconsInRegion(BeaconLocationManager, ArrayList, BeaconRegion)} method
     * has to implemented</strong> before this method is invoked.
     * <p />
     * If this method is called for <em>a {@link BeaconRegion} already ranged</em>,
     * <ul>
     *   <li>Previous ranging invocation is overwritten,
     *   <li><strong>{@link BeaconLocationListener#failedRangingBeaconsInRegion(BeaconLocationManager, BeaconRegion, Error)} is invoked</strong>,
     *       if ranging is impossible for any reason.
     *   <li>{@link BeaconLocationListener#notifyRangeBeaconsInRegion(BeaconLocationManager, ArrayList, BeaconRegion)} callback will be invoked
     *       according to the {@link BeaconRegion} identifier.
     * </ul>
     * @param region    A {@link BeaconRegion} object that contains the identifier and beacon data you want ot range.
     */
    public void startRangingBeaconsInRegion(BeaconRegion region) {
        BeaconRegion copied = (BeaconRegion)region.clone();
        // Ranging is stored per manager, so two managers can range the same identifier
        // independently and each gets its own results.
        mAgent.startRange(this, copied);
    }

    /**
     * Stops {@link BeaconLocationListener#notifyRangeBeaconsInRegion(BeaconLocationManager, ArrayList, BeaconRegion)} callback invocation.
     * @param region    A {@link BeaconRegion} object that contains the identifier of the ranging service to stop running.
     * @see #startRangingBeaconsInRegion(BeaconRegion)
     */
    public void stopRangingBeaconsInRegion(BeaconRegion region) {
        mAgent.stopRange(this, region);
    }

    /**
     * Requests the state for {@link BeaconRegion}.
     * <p />
     * The state is notified by {@link BeaconLocationListener#notifyDeterminedStateForRegion(BeaconLocationManager, RegionState, BeaconRegion)}.
     * @param region  A {@link BeaconRegion} object whose state you want to know about.
     */
    public void requestStateForRegion(BeaconRegion region) {
        // The result is broadcast to every registered manager, not only this one; a request equal
        // to one still pending is dropped by addReqState.
        mAgent.requestState(this, (BeaconRegion)region.clone());
    }

    /**
     * Returns the monitored regions.
     * <p />
     * The regions are updated by {@link #startMonitoringForRegion(BeaconRegion)} and {@link #stopMonitoringForRegion(BeaconRegion)} invocations.
     * @return HashSet of {@link BeaconRegion} monitored.
     */
    public Set<BeaconRegion> getMonitoredRegions() {
        // Monitoring is shared by all managers, so this returns every monitored region in the
        // process, as fresh clones.
        return mAgent.getMonitoredRegions();
    }

    /**
     * Returns the ranged regions.
     * <p />
     * The regions are updated by {@link #startRangingBeaconsInRegion(BeaconRegion)} and {@link #stopRangingBeaconsInRegion(BeaconRegion)} invocations.
     * @return HashSet of {@link BeaconRegion} ranged.
     */
    public Set<BeaconRegion> getRangedRegions() {
        // Only the regions this manager started ranging are returned, as clones.
        return mAgent.getRangedRegions(this);
    }

    // アプリケーション内で共有するエージェントを返す
    private static synchronized Agent getAgent(Context context) {
        // The method is static synchronized, so two managers constructed at the same time still
        // end up with one Agent.
        if (sAgent == null) {
            sAgent = new Agent(context);
        }
        return sAgent;
    }

    /**
     * Returns false when the listener throws; the exception is logged and swallowed so the sweep
     * loop goes on to the next ranged region.
     */
    private boolean notifyRangeBeaconsInRegion(BeaconLocationListener listener, ArrayList<Beacon> list, BeaconRegion region) {
        boolean success = true;
        try {
            listener.notifyRangeBeaconsInRegion(this, list, region);
        } catch (Exception e) {
            success = false;
            if (ERROR_LOG) {
                Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
            }
        }
        return success;
    }

    /**
     * Carries a negative error code; startScan reports success with 0, so any non-zero result
     * becomes one of these.
     */
    public static class Error {
        private final int mCode;
        Error(int errorId) {
            mCode = errorId;
        }
        public int getErrorCode() {
            return mCode;
        }

        static public final int ERROR_OTHER = -1;
        static public final int ERROR_BLUETOOTH_OFF = -2;
        static public final int ERROR_TIMEOUT = -3;
    }
    private void failedRanging(BeaconRegion region, Error err) {
        // Reading mListener once into a local means a concurrent setListener(null) between the
        // check and the call cannot cause a NullPointerException.
        BeaconLocationListener listener = mListener;
        if (listener != null) {
            try {
                listener.failedRangingBeaconsInRegion(this, region, err);
            } catch (Exception e) {
                if (ERROR_LOG) {
                    Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                }
            }
        }
    }


    @Override
    protected void finalize() throws Throwable {
        // finalize がきたらリスナも解放して、すべて stopRanging する。
        // ここに呼ばれるときにリスナが null の状態でも stopRanging は呼んでおかないと、エージェントにリークが残る可能性がある。
        mListener = null;
        if (mAgent != null) {
            mAgent.stopRangingAll(this);
            // Like any change to the notification list, the removal is queued to the handler
            // thread.
            mAgent.modifyManagers(this, false);
        }
        super.finalize();
    }

    /**
     * Background thread that prepares a Looper and publishes it under its own monitor so the
     * creating thread can wait for it.
     */
    private static final class LooperThread extends Thread {
        private static final String LOG_NAME = LooperThread.class.getSimpleName() + ".";

        private Looper mLooper;

        @Override
        public void run() {
            Looper.prepare();
            synchronized (this) {
                // mLooper is written and notifyAll is called while holding the same monitor that
                // waitLooper holds, so the waiter sees the value once woken.
                mLooper = Looper.myLooper();
                notifyAll();
            }
            Looper.loop();
        }

        /**
         * Waits at most once for the timeout and returns whatever was published; if run already
         * published, the wait is skipped, and an interrupt just ends the wait early.
         */
        private synchronized Looper waitLooper(long timeout) {
            if (mLooper == null) {
                try {
                    wait(timeout);
                } catch (InterruptedException e) {
                }
            }
            return mLooper;
        }

        /**
         * Look と Thread の初期化を待ち、Looper を返す
         * @param timeout タイムアウト時間(msec)
         * @return 初期化でエラーがないときのみ Looper
         * @see #run()
         */
        static Looper createLooper(long timeout) {
            LooperThread lt = new LooperThread();
            lt.start();
            // The yield gives the new thread a chance to prepare its Looper before this thread
            // starts waiting; the result is null if 500 ms pass first.
            Thread.yield();
            return lt.waitLooper(timeout);
        }
    }

    /**
     * Process-wide coordinator: API calls update the pools on the caller's thread and post
     * messages, and all scan control and listener callbacks happen in AgentHandler.
     */
    private static final class Agent {
        private static final String LOG_NAME = Agent.class.getSimpleName() + ".";

        /**
         * REQ_* codes are posted by the API methods or by the handler itself (REQ_CHECK_STATE,
         * delayed); RES_* codes come from the scan callback.
         */
        private static final int REQ_START_MON = 1;
        private static final int REQ_STOP_MON = 3;
        private static final int REQ_START_RNG = 4;
        private static final int REQ_STOP_RNG = 5;

        private static final int REQ_GET_STATE = 6;
        private static final int REQ_CHECK_STATE = 7;

        private static final int RES_UPDATE = 9;
        private static final int RES_SWEEP = 10;

        private static final int RES_ON_DISPLAY = 13;
        private static final int RES_ERROR = 14;
        private static final int REQ_MGR_LIST = 15;

        /**
         * Milliseconds the constructor waits for the looper thread before falling back to the main
         * looper.
         */
        private static final long TIMEOUT_CREATE_HANDLER = 500;
        /**
         * Managers with a non-null listener; changed only on the handler thread (asserted in
         * addManager and removeManager) and iterated by every monitoring and state notification.
         */
        private final ArrayList<BeaconLocationManager> mMonitoringMgrs = new ArrayList<BeaconLocationManager>(1);

        /**
         * Monitored regions keyed by identifier and shared by all managers; starting again with
         * the same identifier replaces the entry.
         */
        private final MonitorInfoPool mMonitorInfos = new MonitorInfoPool();
        /**
         * Pending requestState entries; an entry leaves when a beacon puts it Inside, when its
         * check times out, or when its scan fails to start.
         */
        private final ReqStateInfoPool mReqStateInfos = new ReqStateInfoPool();
        /**
         * Ranged regions, first by manager and then by identifier.
         */
        private final RangeInfoPool mRangeInfos = new RangeInfoPool();

        private final AgentHandler mHandler;
        private final ScanWorker mWorker;

        Agent(Context context) {
            // ハンドラの所属を内部スレッドにしたい
            Looper looper = LooperThread.createLooper(TIMEOUT_CREATE_HANDLER);
            if (looper == null) {
                // 内部スレッド作成時に Looper 取得に失敗した場合はメインスレッドを使用する
                looper = Looper.getMainLooper();
            }
            mHandler = new AgentHandler(looper);
            // The worker gets the handler and a callback that posts results back into it, so
            // beacon updates are handled on the same thread as requests.
            mWorker = new ScanWorker(context, new BeaconScanCallback(), mHandler);
        }

        /**
         * 対象フィルタ条件がまだ生存しているかを返します。
         *
         * 複数のフィルタを同時に指定することができるため、
         * あるフィルタが利用済となったことを契機にスキャンを中断した場合でも、
         * 別のフィルタが有効である場合があります。
         * 有効なフィルタが一つでも存在する場合には、スキャンを継続します。
         *
         * @param beaconId フィルタ条件
         * @return フィルタ条件に相当する情報、モニタリング情報、レンジング情報、状態要求待ち情報が一つでも有効である場合には {@code true}
         */
        private boolean isFilterConditionAlive(BeaconId beaconId) {
            // まだモニタされているフィルタの場合も生存中と判定
            synchronized (mMonitorInfos) {
                // Each caller removes the entry it is stopping from its pool before stopScan gets
                // here, so any match below means another monitor, request or ranging still uses
                // the same filter and the scan must go on.
                if (mMonitorInfos.containsValue(beaconId)) {
                    return true;
                }
            }

            // まだ状態が決まっていないフィルタの場合、さらに状態が確定するまで、継続する
            synchronized (mReqStateInfos) {
                if (mReqStateInfos.contains(beaconId)) {
                    return true;
                }
            }

            // まだレンジングされている場合も生存中と判定
            synchronized (mRangeInfos) {
                for(RangeInfoPoolInternal sub : mRangeInfos.values()) {
                    if (sub.containsValue(beaconId)) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Registration is deduplicated, so calling setListener twice with a listener does not
         * double the callbacks.
         */
        private void addManager(BeaconLocationManager mgr) {
            assert isOnHandler();
            if (!mMonitoringMgrs.contains(mgr)) {
                mMonitoringMgrs.add(mgr);
            }
        }

        /**
         * Does nothing when the manager is not in the list.
         */
        private void removeManager(BeaconLocationManager mgr) {
            assert isOnHandler();
            mMonitoringMgrs.remove(mgr);
        }


        /**
         * Encodes add as arg1 1 or 0 and leaves the change to the handler thread, so the notify
         * loops never see the list change under them; null is ignored.
         */
        void modifyManagers(BeaconLocationManager mgr, boolean add) {
            if (mgr != null) {
                mHandler.sendMessage(mHandler.obtainMessage(REQ_MGR_LIST, (add ? 1 : 0), 0, mgr));
            }
        }

        /**
         * Runs on the handler thread; returns null when an equal region is already pending,
         * otherwise a new info in Unknown state that expires 3000 ms from now.
         */
        private MonitorInfo addReqState(BeaconRegion targetRegion) {
            // 二重に呼び出された場合は置き換えないでおく
            for (MonitorInfo info : mReqStateInfos) {
                if (targetRegion.equals(info.mRegion)) {
                    return null;
                }
            }

            MonitorInfo info = new MonitorInfo(targetRegion);
            mReqStateInfos.add(info);
            return info;
        }



        // PUBLIC

        void startMonitor(BeaconRegion region) {
            Log.i(LOG_TAG, LOG_NAME + "startMonitor(" + region.getIdentifier() + ")");

            // The pool replaces any entry with the same identifier under its lock and returns
            // [new] or [new, replaced].
            MonitorInfo[] ret = mMonitorInfos.putMonitoredRegion(region);
            MonitorInfo newMonInfo = ret[0];
            MonitorInfo trashedMonInfo = null;
            if (1 < ret.length) {
                // 置き換えの場合の挙動
                trashedMonInfo = ret[1];
                // When the replaced info equals the new one, no stop is posted and the running
                // filter stays; otherwise its filter is released, since the put already removed it
                // from the pool.
                if (!newMonInfo.equals(trashedMonInfo)) {
                    mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, trashedMonInfo));
                }
            }
            // The start is posted after any stop; both go to the same handler, so the stop is
            // handled first.
            mHandler.sendMessage(mHandler.obtainMessage(REQ_START_MON, newMonInfo));
        }

        void stopMonitor(BeaconRegion region) {
            Log.i(LOG_TAG, LOG_NAME + "stopMonitor(" + region.getIdentifier() + ")");

            MonitorInfo trashedMonInfo;
            synchronized (mMonitorInfos) {
                trashedMonInfo = mMonitorInfos.remove(region.getIdentifier());
            }
            // An identifier that is not monitored posts nothing.
            if (trashedMonInfo != null) {
                mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, trashedMonInfo));
            }
        }

        void startRange(BeaconLocationManager mgr, BeaconRegion region) {
            Log.i(LOG_TAG, LOG_NAME + "startRange(" + mgr + "," + region.getIdentifier() + ")");

            // Same replace-and-return scheme as monitoring, but inside this manager's own
            // sub-pool.
            RangeInfo[] ret = mRangeInfos.putRangedRegion(mgr, region);
            RangeInfo newRangeInfo = ret[0];
            RangeInfo trashedRangeInfo = null;
            if (1 < ret.length) {
                // 置き換えの場合の挙動
                trashedRangeInfo = ret[1];
                if (!newRangeInfo.equals(trashedRangeInfo)) {
                    mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, trashedRangeInfo));
                }
            }
            mHandler.sendMessage(mHandler.obtainMessage(REQ_START_RNG, newRangeInfo));
        }

        void stopRange(BeaconLocationManager mgr, BeaconRegion region) {
            Log.i(LOG_TAG, LOG_NAME + "stopRange(" + mgr + "," + region.getIdentifier() + ")");

            // Returns null when this manager has no ranging with that identifier, and then nothing
            // is posted.
            RangeInfo trashedRangeInfo = mRangeInfos.removeRangedRegion(mgr, region.getIdentifier());
            if (trashedRangeInfo != null) {
                mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, trashedRangeInfo));
            }
        }

        void stopRangingAll(BeaconLocationManager mgr) {
            Log.i(LOG_TAG, LOG_NAME + "stopRangingAll(" + mgr + ")");

            RangeInfoPoolInternal trashedSub;
            synchronized (mRangeInfos) {
                // The whole sub-pool goes at once, so startRangeOnHandler ignores any start still
                // queued for this manager because containsInfo no longer finds it.
                trashedSub = mRangeInfos.remove(mgr);
            }
            if (trashedSub != null) {
                for (RangeInfo info : trashedSub.values()) {
                    mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, info));
                }
            }
        }

        void requestState(BeaconLocationManager mgr, BeaconRegion region) {
            Log.i(LOG_TAG, LOG_NAME + "requestState(" + mgr + "," + region.getIdentifier() + ")");

            // The manager is only used for the log; the region goes to the handler, where
            // duplicates are filtered.
            mHandler.sendMessage(mHandler.obtainMessage(REQ_GET_STATE, region));
        }


        HashSet<BeaconRegion> getMonitoredRegions() {
            HashSet<BeaconRegion> regions = new HashSet<BeaconRegion>();
            synchronized (mMonitorInfos) {
                for (MonitorInfo info : mMonitorInfos.values()) {
                    // Each region is cloned under the pool lock, so callers cannot change what the
                    // pool holds.
                    regions.add((BeaconRegion)info.mRegion.clone());
                }
            }
            return regions;
        }

        HashSet<BeaconRegion> getRangedRegions(BeaconLocationManager mgr) {
            HashSet<BeaconRegion> regions = new HashSet<BeaconRegion>();
            synchronized (mRangeInfos) {
                RangeInfoPoolInternal sub = mRangeInfos.get(mgr);
                if (sub != null) {
                    for (RangeInfo info : sub.values()) {
                        regions.add((BeaconRegion)info.mRegion.clone());
                    }
                }
            }
            return regions;
        }

        /**
         * Used by the asserts that guard the manager list.
         */
        boolean isOnHandler() {
            Thread target = Thread.currentThread();
            Thread on = mHandler.getLooper().getThread();
            return target.equals(on);
        }

        private class AgentHandler extends Handler {

            AgentHandler(Looper looper) {
                super(looper);
            }

            /**
             * The region travels in obj and the error code in arg1, matching what the RES_ERROR
             * case reads.
             */
            void postResponse(int resId, BeaconRegion region, int errorId) {
                Message msg = obtainMessage(resId, errorId, 0, region);
                sendMessage(msg);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case RES_UPDATE: {
                    ParsedBeaconData beaconData = (ParsedBeaconData)msg.obj;
                    updateBeaconDataOnHandler(beaconData);
                    break;
                }

                case REQ_CHECK_STATE: {
                    MonitorInfo info = (MonitorInfo)msg.obj;
                    checkStateOnHandler(info);
                    break;
                }

                // A display event and a scheduled sweep both lead to the same expiration pass.
                case RES_SWEEP:
                case RES_ON_DISPLAY: {
                    sweepOnHandler();
                    break;
                }

                case RES_ERROR: {
                    BeaconRegion region = (BeaconRegion)msg.obj;
                    int error = msg.arg1;
                    notifyErrorOnHandler(region, error);
                    break;
                }

                case REQ_START_MON: {
                    MonitorInfo targetInfo = (MonitorInfo)msg.obj;
                    startMonitorOnHandler(targetInfo);
                    break;
                }

                case REQ_START_RNG: {
                    RangeInfo info = (RangeInfo)msg.obj;
                    startRangeOnHandler(info);
                    break;
                }

                // Monitor and range infos both extend BeaconId, so one stop path serves both.
                case REQ_STOP_MON:
                case REQ_STOP_RNG: {
                    BeaconId beaconId = (BeaconId)msg.obj;
                    stopScan(beaconId);
                    break;
                }

                case REQ_GET_STATE: {
                    BeaconRegion reqRegion = (BeaconRegion)msg.obj;
                    reqStateOnHandler(reqRegion);
                    break;
                }

                case REQ_MGR_LIST: {
                    BeaconLocationManager mgr = (BeaconLocationManager)msg.obj;
                    boolean add = (msg.arg1 != 0);
                    modifyManagerList(mgr, add);
                }

                default:
                    break;
                }
            }

            private void modifyManagerList(BeaconLocationManager mgr, boolean add) {
                if (add) {
                    addManager(mgr);
                } else {
                    removeManager(mgr);
                }
            }



            // エラー時は、すべてのモニタリングとレンジングを強制的に中断して失敗を通知します。
            private void notifyErrorOnHandler(BeaconRegion region, int errorId) {
                Error err = new Error(errorId);
                ArrayList<MonitorInfo> monlist = new ArrayList<MonitorInfo>(mMonitorInfos.values());
                for (MonitorInfo mi : monlist) {
                    stopMonitor(mi.mRegion);
                    failedMonitoring(mi.mRegion, err);
                }
                ArrayList<RangeInfo> rnglist = new ArrayList<RangeInfo>();
                for (RangeInfoPoolInternal sub : mRangeInfos.values()) {
                    rnglist.addAll(sub.values());
                }
                for (RangeInfo ri : rnglist) {
                    BeaconLocationManager mgr = ri.mMgr;
                    BeaconRegion r = ri.mRegion;
                    stopRange(mgr, r);
                    ri.mMgr.failedRanging(ri.mRegion, err);
                }
            }

            private void startMonitorOnHandler(MonitorInfo targetInfo) {
                // A start whose identifier was stopped in the meantime is dropped here, because
                // stopMonitor removed the entry before this message was handled.
                if (targetInfo != null && mMonitorInfos.containsKey(targetInfo.mRegion.getIdentifier())) {
                    int result = Error.ERROR_OTHER;
                    try {
                        result = startScan(targetInfo);
                        if (result == 0) {
                            notifyStartedMonitoring(targetInfo.mRegion);
                            // 一定時間後に状態のチェック要求を発生させる
                            sendMessageDelayed(obtainMessage(REQ_CHECK_STATE, targetInfo), REGION_REQUEST_STATE_TIMEOUT);
                            return;
                        }
                    } catch (Exception e) {
                        Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startMonitorOnHandler - failed.1", e);
                        result = Error.ERROR_OTHER;
                    }

                    try {
                        // When startScan returned non-zero it has already queued RES_ERROR, so
                        // once that message is handled every monitoring and ranging also fails and
                        // stops.
                        failedMonitoring(targetInfo.mRegion, new Error(result));
                        // 差し替えチェックはしない
                        mMonitorInfos.remove(targetInfo.mRegion.getIdentifier());
                    } catch (Exception e) {
                        Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startMonitorOnHandler - failed.2", e);
                    }
                }
            }

            private void startRangeOnHandler(RangeInfo info) {
                // An info no longer in the pool, because of a stop or a stopRangingAll, is dropped
                // without starting a scan.
                if (info == null || info.mRegion == null || info.mMgr == null || !mRangeInfos.containsInfo(info)) {
                    return;
                }

                int result = Error.ERROR_OTHER;
                // baseError stays ERROR_OTHER when startScan throws, so the failure callback still
                // gets a code.
                int baseError = Error.ERROR_OTHER;
                try {
                    result = startScan(info);
                    baseError = result;
                } catch (Exception e) {
                    Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startRangeOnHandler - failed.1", e);
                }

                try {
                    if (result != 0) {
                        info.mMgr.failedRanging(info.mRegion, new Error(baseError));
                        mRangeInfos.removeRangedRegion(info.mMgr, info.mRegion.getIdentifier());
                    } else {
                        // 定期的にチェック要求を発生させる必要はない
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startRangeOnHandler - failed.2", e);
                }
            }

            private void reqStateOnHandler(BeaconRegion reqRegion) {
                MonitorInfo reqInfo = null;
                try {
                    // The request is added to the pool before the scan starts so
                    // isFilterConditionAlive keeps the filter while the answer is pending.
                    reqInfo = addReqState(reqRegion);
                    // 二重実行の場合は、Agent 側から null が返ってくる
                    if (reqInfo == null) {
                        return;
                    }

                    int result = startScan(reqInfo);
                    if (result == 0) {
                        // 一定時間後に状態のチェック要求を発生させる
                        sendMessageDelayed(obtainMessage(REQ_CHECK_STATE, reqInfo), REGION_REQUEST_STATE_TIMEOUT);
                        return;
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, LOG_NAME + "AgentHandler.reqStateOnHandler - failed.1", e);
                }

                if (reqInfo != null) {
                    try {
                        // 強制的にUnknown 状態で通知して中止
                        notifyDeterminedRegionState(reqRegion, RegionState.Unknown);
                        if (mReqStateInfos.remove(reqInfo)) {
                            stopScan(reqInfo);
                        }
                    } catch (Exception e) {
                        Log.w(LOG_TAG, LOG_NAME + "AgentHandler.reqStateOnHandler - failed.2", e);
                    }
                }
            }

            // RES_UPDATE によって update されなかった場合に呼び出される
            private void checkStateOnHandler(MonitorInfo info) {
                try {
                    // Nothing happens if an update already made the info Inside. For example, a
                    // monitor started at t=0 with no sighting is reported Outside at t=3000, while
                    // one sighted at t=1200 is left alone.
                    if (info.mRegionState == RegionState.Unknown) {
                        // A pending state request is answered Outside and its filter is released.
                        if (mReqStateInfos.remove(info)) {
                            notifyDeterminedRegionState(info.mRegion, RegionState.Outside);
                            stopScan(info);
                        } else if (mMonitorInfos.containsKey(info.mRegion.getIdentifier())) {
                            MonitorInfo monitor = mMonitorInfos.get(info.mRegion.getIdentifier());
                            // The pool entry may be a newer info for the same identifier. The
                            // stale info is then left untouched.
                            if (monitor == info) {
                                info.mRegionState = RegionState.Outside;

                                monitor.mRegionState = RegionState.Outside;
                                // ここで notify しておく
                                notifyDeterminedRegionState(monitor.mRegion, RegionState.Outside);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, LOG_NAME + "AgentHandler.checkStateOnHandler - failed", e);
                }
            }

            private int startScan(BeaconId beaconId) {
                // 0 means started; any other value also posts RES_ERROR with no region, which
                // fails all monitoring and ranging.
                int result = mWorker.startScan(beaconId);
                if (result != 0) {
                    // Scan 開始に失敗した場合
                    postResponse(RES_ERROR, null, result);
                }
                return result;
            }

            private void stopScan(BeaconId beaconId) {
                Log.i(LOG_TAG, LOG_NAME + "AgentHandler.stopScan(" + beaconId + ")");
                // 対象フィルタが不要となった場合のみ中断するべき
                if (!isFilterConditionAlive(beaconId)) {
                    mWorker.stopScan(beaconId);
                }
            }

            /**
             * Applies one sighting in two passes: monitored regions that changed, then pending
             * state requests, which are answered and dropped.
             */
            private void updateBeaconDataOnHandler(ParsedBeaconData beaconData) {
                Log.i(LOG_TAG, LOG_NAME + "AgentHandler.updateBeaconDataOnHandler(): " + beaconData.getDevice());
                ArrayList<MonitorInfo> updatedInfos = mMonitorInfos.updateMonitoredRegion(beaconData);
                if (updatedInfos != null && !updatedInfos.isEmpty()) {
                    // 適用後の通知
                    for (MonitorInfo info : updatedInfos) {
                        // CALLBACK_MON_ENTERED falls through into CALLBACK_MON_DETERMINED, so
                        // entering sends the enter callback and then the Inside state before the
                        // reservation is cleared.
                        switch (info.mReservedCallback) {
                        case MonitorInfo.CALLBACK_MON_ENTERED: {
                            notifyEntered(info.mRegion);
                        }
                        case MonitorInfo.CALLBACK_MON_DETERMINED: {
                            notifyDeterminedRegionState(info.mRegion, info.mRegionState);
                            info.resetReservedCallback();
                        }

                        default:
                            break;
                        }
                    }
                }

                // Matched requests are already out of the pool when stopScan runs, and their later
                // delayed check finds them Inside and does nothing.
                updatedInfos = mReqStateInfos.pickupInfos(beaconData);
                if (updatedInfos != null && !updatedInfos.isEmpty()) {
                    // 中断と通知
                    for (MonitorInfo info : updatedInfos) {
                        stopScan(info);
                        notifyDeterminedRegionState(info.mRegion, RegionState.Inside);
                    }
                }
            }

            // 期限切れ情報の除去をします
            void sweepOnHandler() {
                long now = SystemClock.elapsedRealtime();
                long delay = Long.MAX_VALUE; // 無限大

                ArrayList<MonitorInfo> monitoredInfos = mMonitorInfos.refresh(now);
                ArrayList<RangeInfo> rangedInfos = mRangeInfos.refresh(now);

                if (monitoredInfos != null || rangedInfos != null ||
                        mMonitorInfos.mNextExpirationTime != Long.MAX_VALUE) {
                    // The next sweep is due at the earliest future expiration: with now=20000 and
                    // next expiration 26000, dt is 6000 ms; a dt of 0 or less leaves delay
                    // unbounded and schedules nothing.
                    long dt = mMonitorInfos.mNextExpirationTime - now;
                    if (0 < dt && dt < delay) {
                        delay = dt;
                    }
                }

                boolean looped = mWorker.hasBeacon(null);
                // A follow-up sweep is scheduled only when mWorker.hasBeacon(null) returns false
                // and a finite delay was found.
                if (!looped && delay < Long.MAX_VALUE) {
                    sendEmptyMessageDelayed(RES_SWEEP, delay);
                }

                if (monitoredInfos != null) {
                    Log.i(LOG_TAG, LOG_NAME + "sweepOnHandler() - updated " + monitoredInfos.size());
                    for (MonitorInfo info : monitoredInfos) {
                        switch (info.mReservedCallback) {
                        // Exit falls through to the determined case, so leaving sends the exit
                        // callback followed by the Outside state.
                        case MonitorInfo.CALLBACK_MON_EXITED:
                            notifyExited(info.mRegion);
                        case MonitorInfo.CALLBACK_MON_DETERMINED:
                            notifyDeterminedRegionState(info.mRegion, info.mRegionState);
                            info.resetReservedCallback();
                            break;

                        case MonitorInfo.CALLBACK_MON_ENTERED:
                            notifyEntered(info.mRegion);
                            notifyDeterminedRegionState(info.mRegion, info.mRegionState);
                            info.resetReservedCallback();
                            break;

                        default:
                            break;
                        }
                    }
                }

                if (rangedInfos != null) {
                    Log.i(LOG_TAG, LOG_NAME + "sweepOnHandler() - ranged " + rangedInfos.size());
                    // Only ranged regions whose list changed or is non-empty are reported, each to
                    // its own manager, and only while that manager has a listener.
                    for (RangeInfo info : rangedInfos) {
                        BeaconLocationManager mgr = info.mMgr;
                        BeaconLocationListener listener = mgr.mListener;
                        if (listener != null) {
                            mgr.notifyRangeBeaconsInRegion(listener, info.mBeacons, info.mRegion);
                        }
                    }
                }
            }

            /**
             * Like the other notify methods below, this goes to every registered manager, and each
             * listener call is wrapped so that one throwing listener does not keep the rest from
             * being called.
             */
            private void notifyStartedMonitoring(BeaconRegion region) {
                for (BeaconLocationManager mgr : mMonitoringMgrs) {
                    BeaconLocationListener listener = mgr.mListener;
                    if (listener != null) {
                        try {
                            listener.notifyStartedMonitoringForRegion(mgr, region);
                        } catch (Exception e) {
                            if (ERROR_LOG) {
                                Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                            }
                        }
                    }
                }
            }

            private void failedMonitoring(BeaconRegion region, Error err) {
                for (BeaconLocationManager mgr : mMonitoringMgrs) {
                    BeaconLocationListener listener = mgr.mListener;
                    if (listener != null) {
                        try {
                            listener.failedMonitoringForRegion(mgr, region, err);
                        } catch (Exception e) {
                            if (ERROR_LOG) {
                                Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                            }
                        }
                    }
                }
            }

            private void notifyDeterminedRegionState(BeaconRegion region, RegionState state) {

                for (BeaconLocationManager mgr : mMonitoringMgrs) {
                    BeaconLocationListener listener = mgr.mListener;
                    if (listener != null) {
                        try {
                            listener.notifyDeterminedStateForRegion(mgr, state, region);
                        } catch (Exception e) {
                            if (ERROR_LOG) {
                                Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                            }
                        }
                    }
                }
            }

            private void notifyEntered(BeaconRegion region) {
                for (BeaconLocationManager mgr : mMonitoringMgrs) {
                    BeaconLocationListener listener = mgr.mListener;
                    if (listener != null) {
                        try {
                            listener.notifyEnterRegion(mgr, region);
                        } catch (Exception e) {
                            if (ERROR_LOG) {
                                Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                            }
                        }
                    }
                }

            }

            private void notifyExited(BeaconRegion region) {
                for (BeaconLocationManager mgr : mMonitoringMgrs) {
                    BeaconLocationListener listener = mgr.mListener;
                    if (listener != null) {
                        try {
                            listener.notifyExitRegion(mgr, region);
                        } catch (Exception e) {
                            if (ERROR_LOG) {
                                Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Bridges worker events to the agent: updates and errors are posted to the handler, sweeps
         * run on the caller's thread.
         */
        private class BeaconScanCallback implements IScanCallback {
            private final String LOG_NAME = BeaconScanCallback.class.getSimpleName() + ".";

            @Override
            public void update(ParsedBeaconData beaconData) {
                Log.i(LOG_TAG, LOG_NAME + "BeaconScanCallback.update(): " + beaconData.getDevice());
                mHandler.sendMessage(mHandler.obtainMessage(RES_UPDATE, beaconData));
            }

            @Override
            public void sweep() {
                Log.i(LOG_TAG, LOG_NAME + "BeaconScanCallback.sweep()");
                // 呼び出し元のスレッドでそのまま実行する
                mHandler.sweepOnHandler();
            }

            @Override
            public void notifyError(BeaconRegion region, int errorId) {
                Log.i(LOG_TAG, LOG_NAME + "BeaconScanCallback.notifyError(" + region + ", " + errorId + ")");
                mHandler.postResponse(RES_ERROR, region, errorId);
            }

            @Override
            public void notifyOnDisplay() {
                Log.i(LOG_TAG, LOG_NAME + "BeaconScanCallback.notifyOnDisplay()");
                // 非同期で行う
                if (!mMonitorInfos.isEmpty()) {
                    mHandler.sendEmptyMessage(RES_ON_DISPLAY);
                }
            }
        }


        /**
         * The synchronized methods lock the pool object itself, the same monitor the Agent takes
         * in its synchronized (mRangeInfos) blocks.
         */
        private class RangeInfoPool extends HashMap<BeaconLocationManager, RangeInfoPoolInternal> {
            synchronized RangeInfo removeRangedRegion(BeaconLocationManager mgr, String regionID) {
                RangeInfoPoolInternal pool = get(mgr);
                return (pool != null) ? pool.remove(regionID) : null;
            }

            synchronized RangeInfo[] putRangedRegion(BeaconLocationManager mgr, BeaconRegion newRegion) {
                RangeInfo newInfo = new RangeInfo(mgr, newRegion);
                RangeInfoPoolInternal pool = get(mgr);
                RangeInfo oldInfo = null;
                if (pool != null) {
                    String regionID = newRegion.getIdentifier();
                    oldInfo = pool.put(regionID, newInfo);
                } else {
                    pool = new RangeInfoPoolInternal();
                    String regionID = newRegion.getIdentifier();
                    pool.put(regionID, newInfo);
                    put(mgr, pool);
                }

                // A second element is present only when this manager already ranged that
                // identifier.
                return (oldInfo == null) ? (new RangeInfo[]{newInfo}) : (new RangeInfo[]{newInfo, oldInfo});
            }

            synchronized ArrayList<RangeInfo> refresh(long centerTime) {
                if (isEmpty()) {
                    return null;
                }

                ArrayList<RangeInfo> updatedInfos = null;
                for (RangeInfoPoolInternal sub : values()) {
                    for (RangeInfo info : sub.values()) {
                        ArrayList<Beacon> beacons = mWorker.getBeacons(info);
                        // The condition reads as (previous list non-empty) OR (current list
                        // non-empty). A region that had 2 beacons and now has 0 is reported once
                        // with an empty list, and on the next sweep it is skipped.
                        if (info.mBeacons != null && !info.mBeacons.isEmpty() // 前回ありの場合は、０になった差分も検知
                                || !beacons.isEmpty())
                        {
                            // Each reported list is sorted by accuracy before the listener sees
                            // it.
                            Beacon.sortByAccuracy(beacons);

                            // 更新状態にした場合のみ更新をいれる
                            info.mBeacons = beacons;
                            if (updatedInfos == null) {
                                updatedInfos = new ArrayList<RangeInfo>();
                            }
                            updatedInfos.add(info);
                        }
                    }
                }
                return updatedInfos;
            }

            boolean containsInfo(RangeInfo info) {
                if (info != null) {
                    BeaconLocationManager mgr = info.mMgr;
                    RangeInfoPoolInternal pool = get(mgr);
                    if (pool != null) {
                        // Matches by identifier only, so a newer info for the same identifier also
                        // counts as present.
                        return pool.containsKey(info.mRegion.getIdentifier());
                    }
                }
                return false;
            }
        }

        /**
         * Identifier to ranging info, for one manager.
         */
        private class RangeInfoPoolInternal extends HashMap<String, RangeInfo> {};
        /**
         * Built as a BeaconId from the region's uuid, major and minor so it can be handed to the
         * worker as a scan filter; mBeacons holds the last list reported and is null until the
         * first refresh reports it.
         */
        private static class RangeInfo extends BeaconId {

            final BeaconRegion mRegion; // binary copy of client's BeaconRegion
            final BeaconLocationManager mMgr;
            ArrayList<Beacon> mBeacons;

            RangeInfo(BeaconLocationManager mgr, BeaconRegion region) {
                super(region.getUuid(), region.getMajor(), region.getMinor());
                this.mRegion = region;
                this.mMgr = mgr;
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        private class ReqStateInfoPool extends ArrayList<MonitorInfo> {
            /**
             * Feeds the sighting to each pending request; those that turn Inside are removed and
             * returned, and null means none matched or the list was empty.
             */
            ArrayList<MonitorInfo> pickupInfos(ParsedBeaconData beacon) {
                if (isEmpty()) {
                    return null;
                }

                ArrayList<MonitorInfo> stopInfos = null;
                for (MonitorInfo info : this) {
                    if (info.update(beacon)) {
                        if (stopInfos == null) {
                            stopInfos = new ArrayList<MonitorInfo>();
                        }
                        stopInfos.add(info);
                    }
                }

                if (stopInfos != null) {
                    removeAll(stopInfos);
                }
                return stopInfos;
            }
        }

        private class MonitorInfoPool extends HashMap<String, MonitorInfo> {
            /**
             * Earliest expiration still in the future among the monitored infos, or Long.MAX_VALUE
             * when there is none; recomputed by both update and refresh and read by
             * sweepOnHandler.
             */
            private long mNextExpirationTime = Long.MAX_VALUE;


            synchronized MonitorInfo[] putMonitoredRegion(BeaconRegion newRegion) {
                MonitorInfo newInfo = new MonitorInfo(newRegion);
                // mMonitorInfos is this same pool, so the put runs under the lock this method
                // holds.
                MonitorInfo oldInfo = mMonitorInfos.put(newRegion.getIdentifier(), newInfo);
                return (oldInfo == null) ? (new MonitorInfo[]{newInfo}) : (new MonitorInfo[]{newInfo, oldInfo});
            }

            synchronized ArrayList<MonitorInfo> updateMonitoredRegion(ParsedBeaconData beaconData) {
                if (isEmpty()) {
                    return null;
                }

                long now = SystemClock.elapsedRealtime();
                long expired = Long.MAX_VALUE;
                ArrayList<MonitorInfo> updatedInfos = null;

                for (MonitorInfo info : values()) {

                    if (info.update(beaconData)) {
                        if (updatedInfos == null) {
                            updatedInfos = new ArrayList<MonitorInfo>();
                        }
                        updatedInfos.add(info);
                    }
                    // Only future expirations count: with now=5000 and infos expiring at 4000 and
                    // 15000, the result is 15000.
                    if (now < info.mExpirationTime && info.mExpirationTime < expired) {
                        expired = info.mExpirationTime;
                    }
                }
                mNextExpirationTime = expired;
                return updatedInfos;
            }

            synchronized ArrayList<MonitorInfo> refresh(long centerTime) {
                if (isEmpty()) {
                    return null;
                }

                long expired = Long.MAX_VALUE;
                ArrayList<MonitorInfo> updatedInfos = null;
                for (MonitorInfo info : values()) {

                    // 最も早い期限を検出します
                    // Worker に対してビーコン保持状態を問い合わせる
                    boolean monitored = mWorker.hasBeacon(info);
                    // The worker is asked for each info whether it still holds a matching beacon,
                    // and that answer drives the state change.
                    if (info.refresh(centerTime, monitored)) {
                        if (updatedInfos == null) {
                            updatedInfos = new ArrayList<MonitorInfo>();
                        }
                        updatedInfos.add(info);
                    }
                    if (centerTime < info.mExpirationTime && info.mExpirationTime < expired) {
                        expired = info.mExpirationTime;
                    }
                }
                mNextExpirationTime = expired;
                return updatedInfos;
            }
        }
        /**
         * Per-region monitoring state: it starts Unknown, update can only move it to Inside, and
         * refresh can move it either way; the callback to send is reserved here until the handler
         * sends it.
         */
        private static class MonitorInfo extends BeaconId {

            /**
             * A reservation of 0 means no callback is pending.
             */
            private static final int CALLBACK_MON_DETERMINED = 2;
            private static final int CALLBACK_MON_ENTERED = 3;
            private static final int CALLBACK_MON_EXITED = 4;

            final BeaconRegion mRegion; // binary copy of client's BeaconRegion
            private long mExpirationTime;

            RegionState mRegionState = RegionState.Unknown; // are computed data from the beacons
            int mReservedCallback = 0; // reserved callback (0 = none)

            public MonitorInfo(BeaconRegion newRegion) {
                super(newRegion.getUuid(), newRegion.getMajor(), newRegion.getMinor());
                this.mRegion = newRegion;
                // An info that is never sighted stays Unknown until its 3000 ms pass, and is then
                // reported Outside with the determined callback only.
                this.mExpirationTime = SystemClock.elapsedRealtime() + REGION_REQUEST_STATE_TIMEOUT;
            }

            @Override
            public String toString() {
                return super.toString();
            }

            boolean update(ParsedBeaconData beaconData) {
                // Inside 状態に変更があった場合は、変更してtrueを返す
                if (mRegionState != RegionState.Inside && covers(beaconData)) {
                    // 入場していた場合は、OnEntered を呼び出し、違う場合は OnDetermined のみを呼び出します。
                    if (mRegionState == RegionState.Outside && mRegion.getNotifyOnEntry()) {
                        mReservedCallback = CALLBACK_MON_ENTERED;
                    } else {
                        mReservedCallback = CALLBACK_MON_DETERMINED;
                    }
                    mRegionState = RegionState.Inside;
                    // 期限については最大のものにします
                    mExpirationTime = Math.max(mExpirationTime, beaconData.getScanTime() + MONITORING_EXPIRATION_TIMEOUT);
                    return true;
                }
                return false;
            }

            // 状態に変更があった場合は、変更して true を返す
            boolean refresh(long currentTime, boolean monitored) {
                boolean needUpdated = false;

                // 状態に変更があった場合のみコールバックを予約する
                if (monitored) {
                    // While the worker still holds a beacon, the deadline keeps sliding: at
                    // currentTime 30000 it becomes at least 40000.
                    mExpirationTime = Math.max(mExpirationTime, MONITORING_EXPIRATION_TIMEOUT + currentTime);
                    if (mRegionState != RegionState.Inside) {
                        if (mRegionState == RegionState.Outside && mRegion.getNotifyOnEntry()) {
                            mReservedCallback = CALLBACK_MON_ENTERED;
                        } else {
                            mReservedCallback = CALLBACK_MON_DETERMINED;
                        }
                        mRegionState = RegionState.Inside;
                        needUpdated = true;
                    }

                } else { // 存在しない状態でタイムアウトが起きた場合
                    // Outside is reported once the deadline is reached, and only once. An
                    // info that is already Outside is left alone, so repeated sweeps produce no
                    // duplicate callbacks.
                    if (mExpirationTime <= currentTime && mRegionState != RegionState.Outside) {
                        // モニタリング外に出 OnExited を呼び出し、違う場合は OnDetermined のみを呼び出します。
                        if (mRegionState == RegionState.Inside && mRegion.getNotifyOnExit()) {
                            mReservedCallback = CALLBACK_MON_EXITED;
                        } else {
                            mReservedCallback = CALLBACK_MON_DETERMINED;
                        }
                        mRegionState = RegionState.Outside;
                        needUpdated = true;
                    }
                }
                return needUpdated;
            }

            void resetReservedCallback() {
                // コールバック未予約状態にする(期限も変更しない)
                mReservedCallback = 0;
            }
        }
    }
}
