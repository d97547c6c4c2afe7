/*
 * Walks BLE advertising data as a series of length-prefixed records and hands each
 * manufacturer-specific record (type 0xff) to a ParserListener. Each such record is passed as a
 * little-endian company id plus its remaining bytes, and every other record type is skipped. The
 * helper readers throw on short input, so a truncated record aborts the whole parse with an
 * IOException.
 */
package com.fenvidex.android.ble;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class AdvertisingDataParser {

  private static final String LOG_NAME = AdvertisingDataParser.class.getSimpleName();

  public interface ParserListener {

    void setManufacturerSpecificData(int campanyId, byte[] specData);

  }

  private static final int AD_TYPE_FLAGS = 0x01;
  private static final int AD_TYPE_LOCAL_NAME_SHORTENED = 0x08;
  private static final int AD_TYPE_LOCAL_NAME_COMPLETE = 0x09;
  private static final int AD_TYPE_TX_POWER_LEVEL = 0x0a;
  private static final int AD_TYPE_MANIFACTURE_SPECIFIC_DATA = 0xff;

  public void parse(byte[] data, ParserListener listener) throws IOException {
    DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));

    for (; ; ) {
      // The loop ends normally only on a zero length byte; running out of data first makes
      // readUnsignedByte throw EOFException.
      int length = din.readUnsignedByte();
      if (length < 1) {
        break;
      }

      int adType = din.readByte() & 0xff;
      // From here length counts only the payload after the type byte, so a length byte of 5 leaves
      // 4.
      length--;

      switch (adType) {
      case AD_TYPE_MANIFACTURE_SPECIFIC_DATA:
        if (length > 2 && listener != null) {
          int campanyId = readUnsignedShortLE(din);
          listener.setManufacturerSpecificData(campanyId, readBytes(din, length - 2));
          // Zeroing length marks the payload as consumed, so the skip below doesn't run past it.
          length = 0;
        }
        break;
      }

      if (length > 0) {
        ensureSkip(din, length);
      }
    }
  }

  private byte[] readBytes(InputStream in, int length) throws IOException {
    byte[] result = new byte[length];
    for (int i = 0; i < length; i++) {
      int data = in.read();
      if (data == -1) {
        throw new IOException("Unexpected EOF.");
      }
      result[i] = (byte) (data & 0xff);
    }

    return result;
  }

  private int readUnsignedShortLE(DataInputStream din) throws IOException {
    byte low = din.readByte();
    byte high = din.readByte();

    return ((high & 0xff) << 8) | (low & 0xff);
  }

  private void ensureSkip(DataInputStream din, int count) throws IOException {
    int skipped = din.skipBytes(count);
    if (skipped != count) {
      throw new EOFException("Unexpected EOF.");
    }
  }

}
