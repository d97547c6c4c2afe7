/*
 * Turns a raw advertisement into a BeaconId that also carries device, measured power, latest RSSI
 * and scan time, and keeps RSSI history for distance estimates. parse decodes manufacturer data
 * for company id 76, and update feeds later readings into a 64-slot ring buffer. Mean RSSI,
 * accuracy and proximity are computed lazily: a new sample sets mNeedCalc, and the next of their
 * getters runs Statistics.calculate.
 */
package com.fenvidex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Log;

import com.fenvidex.android.ble.AdvertisingDataParser;

import java.util.UUID;

/**
 * BLEから取得したビーコンデータを保持するクラス。
 * <p>
 *   Apple共通の解析部分以外ビーコン固有のデータは扱わない
 * </p>
 **/
class ParsedBeaconData extends BeaconId {

  //==============================================================
  // デバッグ制御用
  //==============================================================
  private static final String LOG_TAG = "BeaconSdk";
  private static final boolean ERROR_LOG = true;
  private static final boolean DEBUG = false;
  private static final boolean VERBOSE = false;
  private static final String LOG_NAME = ParsedBeaconData.class.getSimpleName() + ".";
  private static final boolean VERBOSE_DUMP_RAW = VERBOSE && false;
  private static final boolean VERBOSE_DUMP = VERBOSE && false;

  //==============================================================
  // 定数の定義
  //==============================================================
  private static final int CAMPANY_ID_APPLE = 76;

  //==============================================================
  // フィールドの宣言
  //==============================================================
  private final BluetoothDevice mDevice;

  private int mMeasuredPower;   // < ビーコン固有のMeasuredPower値
  private int mScanRssi;        // < このビーコン信号のRSSI 値
  private long mScanTime;       // < 最後に受信した時間
  private final Statistics mStatistics = new Statistics();  // < 統計情報
  private int mMeanRssi = 0;    // < RSSI値の平均
  private double mAccuracy = -1.0;  // < 推定距離
  private Beacon.Proximity mProximity = Beacon.Proximity.Unknown;   // < 距離の分類

  /**
   * Set by each accepted sample and cleared by calculate or clearHistory; the getters read it
   * outside the Statistics lock.
   */
  private boolean mNeedCalc = false;  // < 統計計算が必要な状態か

  private String mStr = null; // < toString() のためのキャッシュ

  //==============================================================
  // 内部クラスの宣言
  //==============================================================
  /**
   *  受信データをRSSI値を取り出して統計を取る。
   */
  private class Statistics {
    /**
     * The mask wraps the ever-growing write count into a slot, so count 70 lands in slot 6.
     */
    private static final int RSSI_BUFSIZE = 64;
    private static final int RSSI_IDXMASK = RSSI_BUFSIZE - 1;  // バッファの長さは２のべき乗でないとならない
    private static final int RSSI_SHORTWINDOW = 16;

    /**
     * mCurrIndex counts accepted samples without wrapping, and mLastIndex holds that count at the
     * last calculation.
     */
    private int mCurrIndex = 0;
    private int mLastIndex = 0;
    private final int[] mRssi = new int[RSSI_BUFSIZE];

    synchronized void addRssi(int rssi) {
      if (rssi == 0) {
        // RSSI==0はRSSIが読めなかったケースなので捨てる
        return;
      }
      int index = mCurrIndex & RSSI_IDXMASK;
      mRssi[index] = rssi;
      mCurrIndex++;
      mNeedCalc = true;
    }

    /**
     * Walks backwards from the newest sample over at most 64 values. Example: 20 samples since a
     * reset gives samples 20 and shortsamples 16. The first loop sums the 16 newest, the second
     * adds the 4 older ones, and the filter pass rereads all 20.
     */
    synchronized void calculate() {
      // 直近の平均RSSIと、平均±標準偏差の範囲内の値の平均から距離を推定する
      int startidx;
      int endidx;
      long ssum = 0;
      long ssqsum = 0;
      int samples = Math.min(mCurrIndex, RSSI_BUFSIZE);
      int shortsamples = Math.min(mCurrIndex - mLastIndex, RSSI_SHORTWINDOW);
      shortsamples = Math.min(shortsamples, samples);

      if (shortsamples != 0) {
        // 短期の平均
        int rssiAve;

        startidx = (mCurrIndex - 1);
        for (endidx = 0; endidx < shortsamples; endidx++) {
          int prssi = mRssi[startidx & RSSI_IDXMASK];
          ssum += prssi;
          ssqsum += (prssi * prssi);
          startidx--;
        }
        // Integer division truncates toward zero, so a sum of -1000 over 16 gives -62.
        rssiAve = (int)(ssum / shortsamples);

        for (; endidx < samples; endidx++) {
          int prssi = mRssi[startidx & RSSI_IDXMASK];
          ssum += prssi;
          ssqsum += (prssi * prssi);
          startidx--;
        }
        double ave = (double)ssum / samples;
        double dis = ((double)ssqsum / samples) - (ave * ave);
        double sd = Math.sqrt(dis);
        double lmt0 = ave - sd;
        double lmt1 = ave + sd;

        // 評価: 範囲外の値を除外する
        long ssum2 = ssum;
        int samples2 = samples;
        startidx = mCurrIndex - 1;
        for (endidx = 0; endidx < samples; endidx++) {
          int prssi = mRssi[startidx & RSSI_IDXMASK];
          // Keeps samples within one standard deviation of the mean; with mean -70 and deviation
          // 5, only -75 to -65 survive.
          if (prssi < lmt0 || lmt1 < prssi) {
            ssum2 -= prssi;
            samples2--;
          }
          startidx--;
        }
        if (samples2 > 0) {
          // 外れ値を除いた平均
          ave = (double)ssum2 / samples2;
        }

        // The reported mean RSSI comes from the short window, while distance uses the filtered
        // long-window mean.
        mMeanRssi = rssiAve;
        ave -= mMeasuredPower;
        // Distance follows 10^(-(mean - power)/20). A filtered mean of -79 with measured power -59
        // gives a difference of -20, so accuracy is 10 and proximity is Far. A difference of 10 or
        // more is Immediate, and -10 up to 10 is Near.
        mAccuracy = Math.pow(10, -(ave / 20 + 0));
        mProximity = (10.0 <= ave)
                        ? Beacon.Proximity.Immediate
                        : ((-10.0 <= ave) ?  Beacon.Proximity.Near : Beacon.Proximity.Far);

        mLastIndex = mCurrIndex;
        mNeedCalc = false;
      }
    }

    synchronized void clearHistory() {
      // Resetting both counters makes the stale slots unreachable, since reads never reach back
      // past the count; the array itself isn't cleared.
      mLastIndex = mCurrIndex = 0;
      mAccuracy = -1.0;
      mMeanRssi = 0;
      mProximity = Beacon.Proximity.Unknown;
      mNeedCalc = false;
    }
  }

  //==============================================================
  // プライベートメソッドの宣言
  //==============================================================
  private ParsedBeaconData(BluetoothDevice device, UUID uuid, int major, int minor, int measuredPower, int scanRssi, long scanTime) {
    super(uuid, major, minor);
    mDevice = device;
    mMeasuredPower = measuredPower;
    mScanRssi = scanRssi;
    mScanTime = scanTime;
    mStatistics.addRssi(scanRssi);
  }

  BluetoothDevice getDevice() {
    return mDevice;
  }

  boolean isSameDevice(Object o) {
    boolean same = false;
    if (o != null && o instanceof ParsedBeaconData) {
      BluetoothDevice opbd = ((ParsedBeaconData) o).getDevice();
      if ((opbd == null && mDevice == null)
              || (opbd != null && opbd.equals(mDevice))) {
        same = true;
      }
    }
    return same;
  }

  @Override
  public boolean equals(Object o) {
    // Adds the device check to the id comparison; the inherited hashCode uses ids only, which
    // stays consistent because equal instances share them.
    return super.equals(o) && isSameDevice(o);
  }

  @Override
  public String toString() {
    if (mStr == null) {
      // このtoString()が変わる変数はない
      mStr = String.format("PBeacon[%s:%05d:%05d]%s", mProximityUuid.toString(), getMajor(), getMinor(), mDevice);
    }
    return mStr;
  }

  //==============================================================
  // 公開メソッドの宣言・定義
  //==============================================================
  void update(ParsedBeaconData newData) {
    if (mMeasuredPower != newData.mMeasuredPower) {
      Log.w(LOG_TAG, LOG_NAME + "update - different measured-power: for " + toString()
              + "\n  old{mpw:" + mMeasuredPower + ", rssi:" + mScanRssi + ", dev:" + mDevice + "}"
              + "\n  new{mpw:" + newData.mMeasuredPower + ", rssi:" + newData.mScanRssi + ", dev:" + newData.mDevice + "}");
      // measured-powerが変化した場合は過去のデータを破棄する
      clearHistory();
      mMeasuredPower = newData.mMeasuredPower;
    }

    mScanRssi = newData.mScanRssi;
    mScanTime = newData.mScanTime;
    mStatistics.addRssi(newData.mScanRssi);
  }

  void clearHistory() {
    mStatistics.clearHistory();
  }

  long getScanTime() {
    return mScanTime;
  }

  int getMeasuredPower() {
    return mMeasuredPower;
  }

  /**
   * Each estimate getter recomputes only when samples are pending; before any non-zero RSSI they
   * return 0, -1.0 and Unknown.
   */
  int getMeanRssi() {
    if (mNeedCalc) {
      mStatistics.calculate();
    }
    return mMeanRssi;
  }

  double getAccuracy() {
    if (mNeedCalc) {
      mStatistics.calculate();
    }
    return mAccuracy;
  }

  Beacon.Proximity getProximity() {
    if (mNeedCalc) {
      mStatistics.calculate();
    }
    return mProximity;
  }

  /**
   * BLEデータを解析する。
   * RSSI値を取得してBLEデータ文字列から捕捉したビーコンデータを取り出したインスタンスを生成する。
   * @param device Remote BluetoothDevice
   * @param rssi RSSI value
   * @param data 取得したBeacon Advertising Data
   */
  static ParsedBeaconData parse(BluetoothDevice device, int rssi, byte[] data) {
    // A null data array throws here, outside the try. The one-element result array lets the
    // anonymous listener store a value; when several records match, the last one wins.
    byte[] advData = new byte[data.length];
    System.arraycopy(data, 0, advData, 0, data.length);

    final ParsedBeaconData[] result = { null };
    AdvertisingDataParser parser = new AdvertisingDataParser();
    try {
      parser.parse(advData, new AdvertisingDataParser.ParserListener() {
        @Override
        public void setManufacturerSpecificData(int campanyId, byte[] specData) {
          if (campanyId == CAMPANY_ID_APPLE) {
            result[0] = fromManufacturerSpecificData(device, specData, rssi);
          }
        }
      });
    } catch (Exception e) {
      // Any failure, including running off the end without a zero length byte, discards a result
      // already captured.
      return null;
    }

    return result[0];
  }

  /**
   * iBeaconフォーマットのManufacturer Specific Dataを解析する
   * 0x4c 0x00 0x02 0x15 UUID MAJOR MINOR Power
   * @param device 対象BluetoothDevice
   * @param data 取得したManufacturer Specific Data
   * @param rssi RSSI
   */
  private static ParsedBeaconData fromManufacturerSpecificData(BluetoothDevice device, byte[] data, int rssi) {
    int offset = 0;

    final int length = data[offset + 1] & 0xff;
    offset += 2;

    // 末尾には値のない0xffを含むこともあるのを考慮（length < data.lengthが正常）
    if (length > data.length - offset) {
      return null;
    }

    if (length >= 21) {
      long uuidMost = 0;
      long uuidLeast = 0;

      for (int i = offset; i < offset + 8; i++) {
        uuidMost = (uuidMost << 8) | (data[i] & 0xff);
      }
      offset += 8;
      for (int i = offset; i < offset + 8; i++) {
        uuidLeast = (uuidLeast << 8) | (data[i] & 0xff);
      }
      offset += 8;

      UUID uuid = new UUID(uuidMost, uuidLeast);
      int major = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
      offset += 2;
      int minor = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
      offset += 2;
      // Read as a signed byte, so 0xC5 becomes -59.
      int power = data[offset];
      long scanTime = SystemClock.elapsedRealtime();

      return new ParsedBeaconData(device, uuid, major, minor, power, rssi, scanTime);
    }

    return null;
  }
}
