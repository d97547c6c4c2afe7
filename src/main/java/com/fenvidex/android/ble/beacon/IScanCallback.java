/*
 * Declares four callbacks exchanging parsed scan data, display notices and region errors.
 */
package com.fenvidex.android.ble.beacon;

/**
 * クラス間の相互制御用インターフェース
  */
interface IScanCallback {
  void sweep();
  void update(ParsedBeaconData data);
  void notifyOnDisplay();
  void notifyError(BeaconRegion region, int error);
}
