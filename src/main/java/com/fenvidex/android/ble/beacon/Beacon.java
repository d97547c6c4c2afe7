/*
 * Holds a read-only snapshot of one received beacon. The ids and device are fixed at construction,
 * and RSSI, proximity, accuracy, measured power and scan time are copied once from a
 * ParsedBeaconData, whose getters recompute pending statistics. No setters exist, so later updates
 * to that ParsedBeaconData don't reach an existing Beacon. sortByAccuracy orders lists nearest
 * first using the shared static comparator.
 */
package com.fenvidex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * iBeaconデータを保持するクラス。
 * <p>
 *   不変オブジェクトです。
 * </p>
 **/
public class Beacon {

  //==============================================================
  // 列挙型の定義
  //==============================================================

  /**
   * 距離の分類。
   *
   */
  public enum Proximity {
    /** < 不明 */
    Unknown,
    /** < デバイスの直ぐ近く */
    Immediate,
    /** < 近い */
    Near,
    /** < 遠い */
    Far
  }

  //==============================================================
  // デバッグ制御用
  //==============================================================
  private static final String LOG_TAG = "BeaconSdk";
  private static final boolean ERROR_LOG = true;
  private static final boolean DEBUG = false;
  private static final boolean VERBOSE = false;
  private static final String LOG_NAME = Beacon.class.getSimpleName() + ".";

  //==============================================================
  // フィールドの宣言
  //==============================================================
  private final UUID mUuid;
  private final int mMajor;
  private final int mMinor;
  private int mRssiAverage;
  private Proximity mProximity;
  private double mAccuracy = -1.0;
  private long mScanTime;
  private int mdBm;
  private final BluetoothDevice mDevice;
  private String mStr = null;

  //==============================================================
  // 内部クラスの宣言
  //==============================================================
  private static class BeaconAccuracyComparator implements Comparator<Beacon> {
    @Override
    public int compare(Beacon lhs, Beacon rhs) {
      double lcom = (lhs.mAccuracy < 0) ? Double.MAX_VALUE : lhs.mAccuracy;
      double rcom = (rhs.mAccuracy < 0) ? Double.MAX_VALUE : rhs.mAccuracy;
      double com = lcom - rcom;
      // Returns only the sign of the difference, so the int result is correct for any pair of
      // these doubles.
      return (com < 0) ? -1 : ((com == 0) ? 0 : 1);
    }
  }

  //==============================================================
  // フィールドの初期化
  //==============================================================
  private static BeaconAccuracyComparator sComparator = new BeaconAccuracyComparator();

  //==============================================================
  // 公開メソッドの宣言・定義
  //==============================================================
  private Beacon(BluetoothDevice device, UUID uuid, int major, int minor) {
    mDevice = device;
    mUuid = uuid;
    mMajor = major;
    mMinor = minor;
  }

  /**
   * @param data 常時チェックしているBeacon受信データ
   */
  Beacon(ParsedBeaconData data) {
    this(data.getDevice(), data.getUuid(), data.getMajor(), data.getMinor());
    mRssiAverage = data.getMeanRssi();
    mProximity = data.getProximity();
    mAccuracy = data.getAccuracy();
    mScanTime = data.getScanTime();
    mdBm = data.getMeasuredPower();
  }

  /**
   * ビーコンから発せられたUUID
   * @return UUIDオブジェクト
   */
  public UUID getUuid() {
    return mUuid;
  }

  /**
   * ビーコンから発せられたMajor
   * @return Majorの値
   */
  public int getMajor() {
    return mMajor;
  }

  /**
   * ビーコンから発せられたMinor
   * @return Minorの値
   */
  public int getMinor() {
    return mMinor;
  }

  /**
   * ビーコンの距離
   * @return 距離の分類
   */
  public Proximity getProximity() {
    return mProximity;
  }

  /**
   * ビーコンの距離
   * @return 距離（メートル）
   */
  public double getAccuracy() {
    return mAccuracy;
  }

  /**
   * ビーコンの信号強度
   * @return 信号強度
   */
  public int getRssi() {
    return mRssiAverage;
  }

  /**
   * ビーコンのMeasuredPowerの値
   * @return MeasuredPowerの値
   */
  /* package */ int getPeripheralMeasuredPower() {
    return mdBm;
  }

  /* package */ long getScanTime() {
    return mScanTime;
  }

  /* package */ BluetoothDevice getBluetoothDevice() {
    return mDevice;
  }

  @Override
  public String toString() {
    // Cached on first use; every field in the string is final, so the text never goes stale. %05d
    // pads the ids, so major 7 prints as 00007.
    if (mStr == null) {
      mStr = String.format("Beacon[%s:%05d:%05d]%s", getUuid(), getMajor(), getMinor(), mDevice);
    }
    return mStr;
  }

  @Override
  public boolean equals(Object o) {
    boolean same;

    if (this == o) {
      same = true;

    } else if (o != null && o instanceof Beacon) {
      Beacon that = (Beacon)o;
      BluetoothDevice obd = that.getBluetoothDevice();
      // Devices must match before ids are compared: two null devices count as equal, while null
      // against non-null, or two different devices, do not.
      if (obd == null && mDevice != null || obd != null && !obd.equals(mDevice)) {
        same = false;
      } else {
        same = mUuid.equals(that.getUuid()) && mMajor == that.getMajor() && mMinor == that.getMinor();
      }
    } else {
      same = false;
    }
    return same;
  }

  @Override
  public int hashCode() {
    // Hashes only UUID, major and minor; equal beacons always share these, so the extra device
    // check in equals keeps hashing consistent.
    return (mUuid.hashCode() * 31 + mMajor) * 31 + mMinor;
  }

  /**
   * Sorts the given list in place; Collections.sort is stable, so beacons with equal accuracy keep
   * their prior order.
   */
  public static void sortByAccuracy(List<Beacon> beaconList) {
    Collections.sort(beaconList, sComparator);
  }
}
