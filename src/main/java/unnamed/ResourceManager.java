/*
 * Fetches and stores byte blobs by numeric id: load prefers a record store named by the id and
 * falls back to the packaged resource /id.dat, while save writes or deletes that record store.
 * Each store keeps its data in a single record, id 1, and every store is opened and closed within
 * one call, so no handle is held between calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Data by id: record store "id" when it exists, else the packaged resource /id.dat.
 */
public final class ResourceManager {

    public static byte[] load(int id) {
        try {
            if (exists(id)) {
                // Opened without create because exists has already found it; record 1 is the
                // record save adds first.
                RecordStore store = RecordStore.openRecordStore(Integer.toString(id), false);
                try {
                    return store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
            }
            return readResource("/" + id + ".dat");
        } catch (Exception e) {
            // Any failure here, such as an unreadable store or record, gives null, the same result
            // as an absent resource.
            return null;
        }
    }

    /** The bytes of a packaged resource, or null when there is none. */
    public static byte[] readResource(String name) throws IOException {
        InputStream in = ResourceManager.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Stores data as record store id; null data removes that store. */
    public static void save(int id, byte[] data) {
        String name = Integer.toString(id);
        try {
            if (data == null) {
                if (exists(id)) {
                    RecordStore.deleteRecordStore(name);
                }
                return;
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // A new store is empty, so the first save adds a record, which gets id 1; later
                // saves overwrite that same record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static boolean exists(int id) {
        String[] names = RecordStore.listRecordStores();
        String name = Integer.toString(id);
        // listRecordStores gives null when the MIDlet has no stores, and that counts as not found.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
