import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Numbered records of a record store. A record can be saved before the ones below it: those that
 * don't exist yet are added empty, and an empty record, like one past the last, loads as null. The
 * store is closed after each call.
 */
public class SaveStore {

	public void save(String storeName, int recordId, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			while (store.getNextRecordID() <= recordId)
				store.addRecord(null, 0, 0);
			store.setRecord(recordId, data, 0, data.length);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			close(store);
		}
	}

	public byte[] load(String storeName, int recordId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			if (recordId >= store.getNextRecordID())
				return null;
			return store.getRecord(recordId);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			close(store);
		}
	}

	private void close(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
}
