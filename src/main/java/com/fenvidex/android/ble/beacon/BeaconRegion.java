/*
 * Describes a beacon region as a required UUID with optional major and minor filters, where
 * DEFAULT (-1) disables a filter, plus an identifier and three notification flags. The public
 * constructors validate the ids, and regionMatch tests a Beacon against the filters. equals and
 * hashCode key regions on ids and identifier but ignore the flags. The Parcel constructor reads
 * fields back in exactly the order writeToParcel writes them.
 */
package com.fenvidex.android.ble.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * ビーコンの測距範囲をあらわすクラス。
 */
public class BeaconRegion implements Cloneable, Parcelable {

  //==============================================================
  // 列挙型の定義
  //==============================================================
  /**
   * リージョンの状態を表す。
   */
  public enum RegionState {
    /** < 未定義/未確定 */
    Unknown,
    /** < リージョン内に存在 */
    Inside,
    /** < リージョン外に存在 */
    Outside
  }

  //==============================================================
  // デバッグ制御用
  //==============================================================
  private static final String LOG_TAG = "BeaconSdk";
  private static final boolean ERROR_LOG = true;
  private static final boolean DEBUG = false;
  private static final boolean VERBOSE = false;
  private static final String LOG_NAME = BeaconRegion.class.getSimpleName() + ".";

  //==============================================================
  // 定数の定義
  //==============================================================
  /**
   * Major/Minorでのフィルタを行わないことを表す値。
   */
  public static final int DEFAULT = -1;
  /**
   * Explicit major and minor values span 0 to 65535; DEFAULT lies outside this range, so -1 is the
   * only negative value accepted.
   */
  public static final int VALID_MAX = 0x0000_ffff;
  public static final int VALID_MIN = 0x0000_0000;

  //==============================================================
  // フィールドの宣言
  //==============================================================
  private final String mIdentifier;
  private final UUID mUuid;
  private final int mMajor;
  private final int mMinor;

  /**
   * Only these flags can change after construction; they are carried through Parcel and clone but
   * left out of equals.
   */
  private boolean mNotifyOnEntry    = true; // < 領域内に入った際に通知するか
  private boolean mNotifyOnExit     = true; // < 領域から出た際に通知するか
  private boolean mNotifyOnDisplay  = false; // < 画面表示された際に通知するか

  //==============================================================
  // フィールドの初期化
  //==============================================================
  public static final Parcelable.Creator<BeaconRegion> CREATOR = new Parcelable.Creator<BeaconRegion>() {
    @Override
    public BeaconRegion createFromParcel(Parcel source) {
      return new BeaconRegion(source);
    }

    @Override
    public BeaconRegion[] newArray(int size) {
      return new BeaconRegion[size];
    }
  };


  //==============================================================
  // プライベートメソッドの宣言
  //==============================================================
  protected BeaconRegion(Parcel in) {
    this.mUuid = (UUID) in.readSerializable();
    this.mMajor = in.readInt();
    this.mMinor = in.readInt();
    this.mIdentifier = in.readString();
    this.mNotifyOnEntry = in.readByte() != 0;
    this.mNotifyOnExit = in.readByte() != 0;
    this.mNotifyOnDisplay = in.readByte() != 0;
  }


  //==============================================================
  // 公開メソッドの宣言・定義
  //==============================================================

  /**
   * Beacon領域を識別するための情報を指定して{@link BeaconRegion}を構築する。
   *
   * @param uuid UUID
   * @param major major
   * @param minor minor
   * @param identifier 領域を識別するのに使われる文字列
   */
  public BeaconRegion(UUID uuid, int major, int minor, String identifier) throws NullPointerException, IllegalArgumentException {
    // Validation cases: (5, DEFAULT) is accepted as any minor of major 5, and (DEFAULT, 5) throws
    // because a minor needs an explicit major. (70000, DEFAULT) and (5, 70000) throw as out of
    // range, and -2 throws for either field.
    if (uuid == null || identifier == null) {
      throw new NullPointerException();
    }
    if (major != DEFAULT) {
      if (major < VALID_MIN || VALID_MAX < major) {
        throw new IllegalArgumentException("invalid major value");
      } else if (minor != DEFAULT && (minor < VALID_MIN || VALID_MAX < minor)) {
        throw new IllegalArgumentException("invalid minor value");
      }
    } else if (minor != DEFAULT) {
      throw new IllegalArgumentException("invalid minor for implicit major");
    }
    this.mUuid = uuid;
    this.mMajor = major;
    this.mMinor = minor;
    this.mIdentifier = identifier;
  }

  /**
   * Beacon領域を識別するための情報を指定して{@link BeaconRegion}を構築する。
   * Major部ならびにMinor部のフィルタはかけない領域（＝指定UUIDを持つすべてのビーコンの範囲）を構築する。
   *
   * @param uuid     UUID
   * @param identifier 領域を識別するのに使われる文字列
   */
  public BeaconRegion(UUID uuid, String identifier) throws NullPointerException, IllegalArgumentException {
    this(uuid, DEFAULT, DEFAULT, identifier);
  }

  /**
   *  Beacon領域を識別するための情報を指定して{@link BeaconRegion}を構築する。
   *  Minor部のフィルタはかけない領域（＝指定UUID/Majorを持つすべてのビーコンの範囲）を構築する。
   *
   * @param uuid UUID
   * @param major major
   * @param identifier 領域を識別するのに使われる文字列
   */
  public BeaconRegion(UUID uuid, int major, String identifier) throws NullPointerException, IllegalArgumentException {
    this(uuid, major, DEFAULT, identifier);
  }

  /**
   * このビーコン領域を識別する文字列。
   * 通知を受け取るルーチンはこのIdentifierからどのBeaconRegionが通知されたかを識別することが出来る。
   */
  public String getIdentifier() {
    return mIdentifier;
  }

  /**
   * 範囲を絞り込むためのUUID。
   *
   */
  public UUID getUuid() {
    return mUuid;
  }

  /**
   * 範囲を絞り込むためのMajor。
   *
   */
  public int getMajor() {
    return mMajor;
  }

  /**
   * 範囲を絞り込むためのMinor。
   *
   */
  public int getMinor() {
    return mMinor;
  }

  /**
   * 領域への侵入通知を受け取るかを設定する。
   *
   * @param val 侵入通知を受け取るときはtrue、それ以外はfalse。
   */
  public void setNotifyOnEntry(boolean val) {
    mNotifyOnEntry = val;
  }

  /**
   * 領域への侵入通知が受け取られる設定がなされているかを判定する。
   *
   * @return 領域への侵入通知を受け取るように設定されていればtrue,
   * それ以外のときはfalseを返す。
   */
  public boolean getNotifyOnEntry() {
    return mNotifyOnEntry;
  }

  /**
   * 領域からの退出通知を受け取るかを設定する。
   *
   * @param val 退出通知を受け取るときはtrue、それ以外はfalse。
   */
  public void setNotifyOnExit(boolean val) {
    mNotifyOnExit = val;
  }

  /**
   * 領域からの退出通知受信が設定されているかを判定する。
   *
   * @return 領域からの退出通知を受信するように設定されているときはtrue、
   *         それ以外はfalseを返す。
   */
  public boolean getNotifyOnExit() {
    return mNotifyOnExit;
  }


  /**
   * 現在の領域内/外の状態を画面に表示する必要があるかを設定する。
   *
   * @param val 画面に表示を行う必要があるときはtrue、それ以外はfalse。
   */
  public void setNotifyEntryStateOnDisplay(boolean val) {
    mNotifyOnDisplay = val;
  }


  /**
   * 現在の領域内/外の状態を画面に表示する必要があるか否かを判定する。
   *
   * @return 画面に表示を行う必要があるときはtrue、それ以外はfalseを返す。
   */
  public boolean getNotifyEntryStateOnDisplay() {
    return mNotifyOnDisplay;
  }

  @Override
  public String toString() {
    // A DEFAULT id prints as -0001 under %05d; the flags print as 1 or 0 in entry, exit, display
    // order.
    return String.format("Region[%s:%05d:%05d]%d,%d,%d:%s", getUuid(), getMajor(), getMinor(), getNotifyOnEntry() ? 1 : 0, getNotifyOnExit() ? 1 : 0, getNotifyEntryStateOnDisplay() ? 1 : 0, getIdentifier());
  }

  boolean regionMatch(Beacon beacon) {
    // A field equal to DEFAULT matches any beacon value. Example: with matching UUIDs, region
    // major 3 with minor DEFAULT matches beacons 3/0 and 3/65535 but not 4/0.
    return mUuid.equals(beacon.getUuid())
            && (mMajor == DEFAULT || mMajor == beacon.getMajor())
            && (mMinor == DEFAULT || mMinor == beacon.getMinor());
  }

  /**
   * この比較関数では領域を定義するUUID/Major/MinorとIdentifierが一致していれば
   * 同じレンジとみなす。
   * それ以外のパラメータは考慮されない。
   *
   * @param object 比較対象
   * @return 一致させたい各フィールドが一致したとみなされたときはtrue、それ以外ならfalse
   */
  @Override
  public boolean equals(Object object) {
    final boolean same;
    if (object == null) {
      same = false;

    } else if (this == object) {
      same = true;

    } else if (object instanceof BeaconRegion) {
      BeaconRegion that = (BeaconRegion) object;
      // The null-tolerant comparisons cover instances read from a Parcel, since the public
      // constructors reject a null UUID or identifier.
      same = (this.mMajor == that.mMajor)
              && (this.mMinor == that.mMinor)
              && ((this.mIdentifier != null) ? this.mIdentifier.equals(that.mIdentifier) : (that.mIdentifier == null))
              && ((this.mUuid != null) ? this.mUuid.equals(that.mUuid) : (that.mUuid == null));

    } else {
      same = false;
    }

    return same;
  }

  /**
   * Two regions with the same identifier but a different UUID or ids share a hash yet stay
   * unequal, which only costs hash-bucket collisions.
   */
  @Override
  public int hashCode() {
    // Equal regions share an identifier, so the sets of getMonitoredRegions/getRangedRegions find them.
    return (mIdentifier != null) ? mIdentifier.hashCode() : 0;
  }

  //==============================================================
  // Parcelable メソッドの実装
  //==============================================================
  @Override
  public Object clone() {
    Object o = null;
    try {
      // Shallow copy: the UUID and identifier references are shared and the flags are copied by
      // value, so changing a clone's flags leaves the source unchanged. The class implements
      // Cloneable, so the catch never runs.
      o = super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
    return  o;
  }

  @Override
  public int describeContents() {
    // Zero because no file descriptors are written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeSerializable(this.mUuid);
    dest.writeInt(this.mMajor);
    dest.writeInt(this.mMinor);
    dest.writeString(this.mIdentifier);
    // Booleans are stored as bytes 1 or 0 and read back as non-zero tests.
    dest.writeByte((byte) (this.mNotifyOnEntry ? 1 : 0));
    dest.writeByte((byte) (this.mNotifyOnExit ? 1 : 0));
    dest.writeByte((byte) (this.mNotifyOnDisplay ? 1 : 0));
  }

}
