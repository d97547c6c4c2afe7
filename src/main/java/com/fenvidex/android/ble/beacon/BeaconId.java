/*
 * Identifies a beacon by UUID plus major and minor packed into one long, with major in the high 32
 * bits and minor in the low 32, and lets one id act as a pattern for others. An all-ones low half
 * means any minor of that major, and -1 overall means any major and minor; covers and isOneOf
 * match ids against such patterns.
 */
package com.fenvidex.android.ble.beacon;

import java.util.UUID;

/**
 * ビーコンのIDを提供するクラス。
 */
class BeaconId {

  //==============================================================
  // デバッグ制御用
  //==============================================================
  private static final String LOG_TAG = "BeaconSdk";
  private static final boolean ERROR_LOG = true;
  private static final boolean DEBUG = false;
  private static final boolean VERBOSE = false;
  private static final String LOG_NAME = BeaconId.class.getSimpleName() + ".";

  //==============================================================
  // 定数の定義
  //==============================================================
  static final long ALL_MAJORMINOR = -1;
  static final long ALL_MINOR_MASK = 0xffff_ffffL;

  //==============================================================
  // フィールドの宣言
  //==============================================================
  protected final UUID mProximityUuid;
  protected final long mMajorMinor;

  protected final int mMajor;
  protected final int mMinor;

  //==============================================================
  // 公開メソッドの宣言・定義
  //==============================================================
  BeaconId(UUID uuid, int major, int minor) {
    mProximityUuid = uuid;
    // Masking keeps a negative minor from filling the high half. Minor -1 yields the major-group
    // pattern, and major -1 with minor -1 yields -1, which is ALL_MAJORMINOR.
    mMajorMinor = (((long)major) << 32) | (minor & ALL_MINOR_MASK);
    mMajor = major;
    mMinor = minor;
  }

  @Override
  public boolean equals(Object o) {
    return (o == this) ? true : (o != null && o instanceof BeaconId) && mProximityUuid.equals(((BeaconId)o).mProximityUuid) && mMajorMinor == ((BeaconId)o).mMajorMinor;
  }

  @Override
  public int hashCode() {
    return mProximityUuid.hashCode() * 31 + (int)(mMajorMinor ^ (mMajorMinor >>> 32));
  }

  int getMajor() {
    return mMajor;
  }

  int getMinor() {
    return mMinor;
  }

  UUID getUuid() {
    return mProximityUuid;
  }

  boolean covers(BeaconId b) {
    // Example: the pattern for major 3 is 0x3_FFFFFFFF. An id with major 3 and minor 7 is
    // 0x3_00000007, and OR-ing its low mask gives 0x3_FFFFFFFF, so it is covered.
    return b != null && mProximityUuid.equals(b.mProximityUuid) && (mMajorMinor == b.mMajorMinor || mMajorMinor == (b.mMajorMinor | ALL_MINOR_MASK) || mMajorMinor == ALL_MAJORMINOR);
  }

  boolean isOneOf(BeaconId b) {
    return b != null && b.covers(this);
  }

  static long joinMajorMinor(int major, int minor) {
    return major == -1 ? ALL_MAJORMINOR : minor == -1 ? (((long)major) << 32) | ALL_MINOR_MASK : (((long)major) << 32) | (minor & ALL_MINOR_MASK);
  }

  static boolean isMajorGroup(long majorMinor) {
    return (majorMinor & ALL_MINOR_MASK) == ALL_MINOR_MASK;
  }

}
