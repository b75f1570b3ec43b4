/*
 * Stores byte arrays under int keys in one MIDP record store that is opened when the class loads.
 * Each record holds its key in the first four bytes, big-endian, followed by the payload.
 * findRecordId scans all records to turn a key into a record id; saveRecord then updates or adds
 * the record, and loadRecord strips the key. Passing null to saveRecord deletes the key's record.
 */
package com.jaltemex.midp2;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordCache {
  /**
   * Null when opening failed; every call then returns false or null.
   */
  private static RecordStore store = null;

  static { try { store = RecordStore.openRecordStore("jaltemex.com", true);
    }
    catch (RecordStoreException localRecordStoreException) {
      System.out.println("Failed to open store " + "jaltemex.com"); }
  }

  private RecordCache()
  {
  }

  /**
   * Returns false when the store is missing, when a null delete finds no record, or when the write
   * fails.
   */
  public static boolean saveRecord(int paramInt, byte[] paramArrayOfByte)
  {
    if (store == null) {
      return false;
    }
    if (paramArrayOfByte == null) {
      try {
        int i;
        if ((i = findRecordId(paramInt)) < 0) return false;

        store.deleteRecord(i);
        return true;
      } catch (Exception localException2) {
        return false;
      }
    }
    int k = 0;

    int j = paramArrayOfByte.length;

    byte[] byteArray = paramArrayOfByte;

    // Key 258 is written as 00 00 01 02 before the payload, so a 10-byte payload makes a 14-byte
    // record.
    paramArrayOfByte = new byte[j + 4];
    byte[] arrayOfByte = paramArrayOfByte;

    // each record starts with its 4-byte key
    arrayOfByte[k] = ((byte)(paramInt >> 24));
    arrayOfByte[(k + 1)] = ((byte)(paramInt >> 16));
    arrayOfByte[(k + 2)] = ((byte)(paramInt >> 8));
    arrayOfByte[(k + 3)] = ((byte)paramInt);

    for (int i = 0; i < j; i++) {
      arrayOfByte[(i + 4)] = byteArray[i];
    }
    // An existing key is overwritten in place and keeps its record id; a new key is appended.
    int recordId = findRecordId(paramInt);
    if (recordId >= 0) {
      try {
        store.setRecord(recordId, arrayOfByte, 0, arrayOfByte.length);
        return true;
      } catch (RecordStoreException localRecordStoreException1) { System.out.println(localRecordStoreException1.getMessage());
        return false;
      }
    }

    try
    {
      store.addRecord(arrayOfByte, 0, arrayOfByte.length);
      return true;
    } catch (RecordStoreException localRecordStoreException2) {
      System.out.println(localRecordStoreException2.getMessage());
    }return false;
  }

  public static byte[] loadRecord(int paramInt) {
    if (store == null) return null;

    Object obj = null;
    int i;
    if ((i = findRecordId(paramInt)) < 0) return null;
    try {
      byte[] byteArray;
      if ((byteArray = store.getRecord(i)) == null) return null;
      // A record holding only its key reads back as null, so an empty payload looks the same as a
      // missing one.
      if (byteArray.length <= 4) return null;
      obj = new byte[byteArray.length - 4];
      System.arraycopy(byteArray, 4, obj, 0, byteArray.length - 4);
      return ((byte[])obj);
    } catch (RecordStoreException e) {}
    return null;
  }

  /**
   * Reads every record in turn, so the cost grows with the size of the store. With duplicate keys,
   * the first one in enumeration order wins. A record shorter than four bytes throws inside the
   * loop, and the catch returns -1.
   */
  private static int findRecordId(int paramInt) {
    try {
      RecordEnumeration recordEnumeration;
      if ((recordEnumeration = store.enumerateRecords(null, null, false)) == null) {
        return -1;
      }
      while (recordEnumeration.hasNextElement()) {
        int nextRecordId = recordEnumeration.nextRecordId();
        byte[] byteArray;
        if ((byteArray = store.getRecord(nextRecordId)) != null) {
          int i = 0;
          int j = (byteArray[i] & 0xFF) << 24 | (byteArray[(i + 1)] & 0xFF) << 16 | (byteArray[(i + 2)] & 0xFF) << 8 | byteArray[(i + 3)] & 0xFF;

          if (j == paramInt) {
            recordEnumeration.destroy();
            return nextRecordId;
          }
        }
      }
      recordEnumeration.destroy();
      return -1;
    } catch (Exception ex) {
      ex.printStackTrace();
      return -1;
    }
  }
}
