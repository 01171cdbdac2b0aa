/*
 * Static helpers that each open a named MIDP record store, do one read, write or delete, and close
 * it again before returning. Integers are stored as four-byte little-endian records. Each method
 * catches its own exceptions and returns false, 0, null or nothing instead. Only clearRecordStore
 * opens with the create flag, so a new store must be made through it before the other methods can
 * use it.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
    /**
     * Empties the store by deleting any existing store of this name and then reopening with create
     * set to true. listRecordStores gives null when the suite has no stores, which is why the
     * result is checked.
     */
    public static void clearRecordStore(String name) {
        try {
            String[] names;
            if ((names = RecordStore.listRecordStores()) != null) {
                for (int i = 0; i < names.length; ++i) {
                    if (names[i].equals(name)) {
                        RecordStoreHelper.deleteRecordStore(name);
                    }
                }
            }

            RecordStore store = RecordStore.openRecordStore(name, true);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the store already exists and the add succeeded; a missing store or null
     * data ends in the catch and returns false.
     */
    public static boolean appendRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void initIntRecord(final String name, final int value) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // For example, 300 (0x12C) is stored as {0x2C, 0x01, 0x00, 0x00}.
            byte[] data = new byte[4];
            int i = 0;
            while (i < data.length) {
                // Appends a new four-byte record holding value, low byte first.
                data[i] = (byte) (value >> i * 8);
                i++;
            }
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the int from its bytes: {0x2C, 0x01, 0x00, 0x00} gives 0x2C + (0x01 << 8) = 300. A
     * missing store, a bad record ID or an empty record all give 0, the same as a stored zero.
     */
    public static int readIntRecord(final String name, final int index) {
        int record;
        try {
            final RecordStore store;
            store = RecordStore.openRecordStore(name, false);
            final byte[] data = store.getRecord(index);
            store.closeRecordStore();
            if (data != null) {
                record = 0;
                // little-endian, each byte taken unsigned
                for (int i = 0; i < data.length; ++i) {
                    record += (data[i] & 0xFF) << i * 8;
                }
            } else {
                record = 0;
            }
        } catch (Exception ex) {
            record = 0;
            ex.printStackTrace();
        }
        return record;
    }

    /**
     * setRecord only replaces a record ID that already exists; otherwise the exception is printed
     * and the store is left unchanged.
     */
    public static void writeIntRecord(String name, int index, int data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] bytes = new byte[4];

            for (int i = 0; i < bytes.length; ++i) {
                bytes[i] = (byte) (data >> i * 8);
            }

            store.setRecord(index, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first byte is returned. An empty record, for which getRecord gives null, or any
     * other failure returns 0.
     */
    public static byte readByteRecord(String name, int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(index);
            store.closeRecordStore();
            return data[0];
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static byte[] readRecord(String storeName, int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(recordId);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opening without the create flag throws when the store is absent, so reaching the assignment
     * means it exists. The exception is dropped without printing.
     */
    public static boolean recordStoreExists(String recordStoreName) {
        boolean exists = false;

        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            if (store != null) {
                exists = true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }

        return exists;
    }

    /**
     * Deletes the store only if listRecordStores names it, and stops at the first match.
     */
    public static void deleteRecordStore(String name) {
        try {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; i < names.length; ++i) {
                if (names[i].equals(name)) {
                    RecordStore.deleteRecordStore(name);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeRecord(String name, int recordId, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
