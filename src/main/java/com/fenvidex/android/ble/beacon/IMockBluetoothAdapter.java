/*
 * Lists the adapter operations a test double supplies: an enabled check and starting or stopping
 * LE scans.
 */
package com.fenvidex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;

/* package */ interface IMockBluetoothAdapter {

  boolean isEnabled();

  boolean startLeScan(BluetoothAdapter.LeScanCallback callback);

  void stopLeScan(BluetoothAdapter.LeScanCallback callback);
  
}
