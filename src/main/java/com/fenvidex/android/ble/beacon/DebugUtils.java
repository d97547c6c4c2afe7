/*
 * Holds a mock Bluetooth adapter and a flag for using it, both gated by the compile-time constant
 * UNIT_TEST. While UNIT_TEST is false, both setters ignore their arguments, isUseMock returns
 * false and getMockBluetoothAdapter returns null.
 */
package com.fenvidex.android.ble.beacon;

/**
* デバッグ用機能定義。
*
*/
class DebugUtils {

  //==============================================================
  // デバッグ制御用
  //==============================================================
  static final String LOG_TAG = "BeaconSdk";
  static final boolean ERROR_LOG = true;
  static final boolean DEBUG = false;
  static final boolean UNIT_TEST = false;

  //==============================================================
  // フィールド
  //==============================================================
  private static IMockBluetoothAdapter sMockBluetoothAdapter = null;
  private static boolean sUseMock = false;

  //==============================================================
  // 公開メソッドの宣言・定義
  //==============================================================
  static void setMockBluetoothAdapter(IMockBluetoothAdapter impl) {
    if (UNIT_TEST) {
      sMockBluetoothAdapter = impl;
    }
  }

  static void setUseMock(boolean bl) {
    if (UNIT_TEST) {
      sUseMock = bl;
    }
  }

  static boolean isUseMock() {
    // Needs UNIT_TEST and a prior setUseMock(true); setting the mock adapter alone does not enable
    // it.
    return UNIT_TEST && sUseMock;
  }

  static IMockBluetoothAdapter getMockBluetoothAdapter() {
    return UNIT_TEST ? sMockBluetoothAdapter : null;
  }
}
