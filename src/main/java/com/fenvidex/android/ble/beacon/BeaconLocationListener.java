package com.fenvidex.android.ble.beacon;

import java.util.ArrayList;

/**
 * {@link BeaconLocationManager}のイベントを受け取るリスナー。
 * <p>
 *   これを実装したクラスのインスタンスを{@link BeaconLocationManager}に設定することで
 *   指定されたRegionに関するイベントを受け取ることができる。
 * </p>
 * 
 **/
public interface BeaconLocationListener {

  /**
   * 指定されたRegionのビーコンが監視状態になった（＝Monitoringが始まった）ことを通知する。
   * 
   * @param manager このイベントを生成させたBeaconLocationManagerへの参照
   * @param region Monitoringの対象になった{@link BeaconRegion}
   */
  void notifyStartedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region);

  /**
   * 指定されたRegionの状態の判定結果を通知する。
   * 
   * @param manager このイベントを生成させたBeaconLocationManagerへの参照
   * @param state  判定されたRegionの状態を表す値
   * @param region Monitoringの対象になった{@link BeaconRegion}
   */
  void notifyDeterminedStateForRegion(BeaconLocationManager manager, BeaconRegion.RegionState state, BeaconRegion region);

  /**
   * Monitorを開始出来なかったことを通知する。
   * 
   * @param manager このイベントを生成させたBeaconLocationManagerへの参照
   * @param region  Monitoringの対象になった{@link BeaconRegion}
   * @param error 詳細なエラーケースを表す値
   */
  void failedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error);

  /**
   * 指定範囲内のビーコンから周期的に更新される受信情報を通知する。
   * 
   * @param manager このイベントを生成させたBeaconLocationManagerへの参照
   * @param beacons 指定された範囲内で受信されたビーコンのリスト
   * @param region 対象の{@link BeaconRegion}
   */
  void notifyRangeBeaconsInRegion(BeaconLocationManager manager, ArrayList<Beacon> beacons, BeaconRegion region);

  /**
   * 指定されたRegionの範囲にあるビーコンの測距/追跡ができなかったことを通知する。
   * 
   * @param manager このイベントを生成させたBeaconLocationManagerへの参照
   * @param region 測距/追跡を中止した{@link BeaconRegion}
   * @param error 詳細な中止の理由を表す{@link BeaconLocationManager.Error}
   */
  void failedRangingBeaconsInRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error);

  /**
   * 指定されたRegionの範囲内に侵入したことを通知する。
   * @param manager このイベントを生成させたBeaconLocationManagerへの参照
   * @param region 侵入が発生した{@link BeaconRegion}
   */
  void notifyEnterRegion(BeaconLocationManager manager, BeaconRegion region);

  /**
   * 指定されたRegionの範囲から退出したことを通知する。
   * @param manager このイベントを生成させたBeaconLocationManagerへの参照
   * @param region 退出が発生した{@link BeaconRegion}
   */
  void notifyExitRegion(BeaconLocationManager manager, BeaconRegion region);

}
