package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * <p>
 * Handles access to RecordStores. Each RecordStore provides persistent storage
 * space for records.
 * </p>
 * <p>
 * Each RecordStore is divided into records, which are retrieved using IDs
 * assigned to them by the RecordStore.
 * </p>
 */
public class RecordManager {
	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static RecordManager instance = new RecordManager();

	public static RecordManager getInstance() {
		return instance;
	}

	private RecordManager() {
	}
	/**
	 * RecordStores
	 */
	private Hashtable stores = new Hashtable(2);

	/**
	 * Adds a new recordstore.
	 * 
	 * @param rs
	 *            RecordStore to add.
	 */
	public void putStore(String key, RecordCache rs) {
		if (rs != null)
			stores.put(key, rs);
	}

	/**
	 * Return the RecordStore with the given name
	 * 
	 * @param key
	 *            to the desired RecordStore.
	 * @return RecordStore or null if can not be found.
	 */
	public RecordCache getStore(String key) {
		RecordCache rs = null;
		// Unlike getOrCreateStore, the key is not trimmed here, so " a" won't find store "a".
		if (key != null) {
			if (stores.containsKey(key)) {
				rs = (RecordCache) stores.get(key);
			}
		}
		return rs;
	}

	/**
	 * Registers a cache for every existing record store.
	 */
	public void registerAll() {
		applyToStores(false);
	}

	/**
	 * Save model to recordstore.
	 */
	public void saveAll() {
		if (stores.size() > 0) {
			Enumeration en = stores.elements();
			while (en.hasMoreElements()) {
				RecordCache rs = (RecordCache) en.nextElement();
				rs.save();
			}
		}
	}

	/**
	 * Registers a cache for every existing record store and loads each one.
	 */
	public void loadAll() {
		applyToStores(true);
	}

	/**
	 * Return the RecordStore with the given name. Create if neccessary(lazy
	 * initialization)
	 * 
	 * @param key
	 *            to the desired RecordStore.
	 * @return RecordStore or null if can not be found.
	 */
	public RecordCache getOrCreateStore(String key) {
		RecordCache rs = null;
		if (key != null) {
			// A null or blank key returns null and creates nothing.
			String newKey = key.trim();
			if (newKey.length() > 0) {
				rs = getStore(newKey);
				if (rs == null) {

					rs = new RecordCache(newKey);
					this.putStore(newKey, rs);
				}
			}
		}
		return rs;
	}

	/**
	 * Return the record for the given key, creating the store and the record
	 * if necessary.
	 * 
	 * @param key
	 *            records RMS store.record-key for record.
	 * @return the record, or null if the key is invalid.
	 */
	public StoredBlob getEntry(String key) {
		StoredBlob result = null;
		String storeAndRecord[] = splitKey(key);
		if (storeAndRecord != null) {
			// A valid key creates the store and the record on demand, so this never returns null
			// for a well-formed key.
			RecordCache rs = getOrCreateStore(storeAndRecord[0]);
			result = rs.getOrCreate(storeAndRecord[1]);
		}
		return result;
	}

	/**
	 * Write a (persistent) record to the proper recordstore.
	 * 
	 * @param key
	 *            records RMS store.record-key for record.
	 * @param data
	 *            records content.
	 * @return true when the operation succeeds.
	 */
	public boolean writeEntry(String key, byte[] data) {
		return writeEntry(key, data, true);
	}

	/**
	 * Write a (persistent) record to the proper recordstore.
	 * 
	 * @param key
	 *            records RMS store.record-key for record.
	 * @param data
	 *            records content
	 * @param create
	 *            create the store and the record if they are missing?
	 * @return true when the operation succeeds.
	 */
	public boolean writeEntry(String key, byte[] data, boolean create) {
		boolean result = false;
		// A null or empty payload returns false before any store or record is created.
		if (key != null && data != null && data.length > 0) {
			String storeAndRecord[] = splitKey(key);
			if (storeAndRecord != null) {
				RecordCache rs = null;
				if (create) {
					rs = this.getOrCreateStore(storeAndRecord[0]);
				} else {
					rs = this.getStore(storeAndRecord[0]);
				}
				if (rs != null) {
					StoredBlob record = null;
					if (create) {
						record = rs.getOrCreate(storeAndRecord[1]);
					} else {
						record = rs.get(storeAndRecord[1]);
					}
					if (record != null) {
						// setData keeps the array itself; only the cached record changes here.
						record.setData(data);
						result = true;
					}
					record = null;
				}
				rs = null;
			}
			storeAndRecord = null;
		}
		return result;
	}

	/**
	 * Read a record's content from the cache.
	 * 
	 * @param key
	 *            records RMS store.record-key for record.
	 * @return the content, or null if the record can not be found.
	 */
	public byte[] readEntry(String key) {
		byte[] result = null;
		String storeAndRecord[] = splitKey(key);
		if (storeAndRecord != null) {
			RecordCache rs = this.getStore(storeAndRecord[0]);
			if (rs != null) {
				StoredBlob r = rs.get(storeAndRecord[1]);
				if (r != null) {
					result = r.getData();
				}
				r = null;
			}
			rs = null;
		}
		storeAndRecord = null;
		return result;
	}

	/**
	 * Splits at the first dot, then trims both parts, and both must be non-blank. "a.b.c" gives
	 * ["a", "b.c"]; "abc" and " .x" give null.
	 */
	private static String[] splitKey(String key) {
		String result[] = null;
		if (key != null) {
			String kt = key.trim();
			if (kt.length() > 0) {
				int flags_start = kt.indexOf('.');
				if (flags_start != -1) {
					String rs = kt.substring(0, flags_start);
					kt = kt.substring(flags_start + 1);
					if (rs.trim().length() > 0 && kt.trim().length() > 0) {
						result = new String[2];
						result[0] = rs.trim();
						result[1] = kt.trim();
					}
					rs = null;
				}
			}
		}
		return result;
	}

	/**
	 * The flag only decides whether load() is called on each store; no store is removed here.
	 */
	private void applyToStores(boolean load) {
		// Returns null when the application owns no record stores, hence the check.
		String stores[] = RecordStore.listRecordStores();
		if (stores != null) {
			int storeCount = stores.length;
			if (storeCount > 0) {
				for (int storeIndex = 0; storeIndex < storeCount; storeIndex++) {
					RecordCache rs = getOrCreateStore(stores[storeIndex]);
					if (load) {
						rs.load();
					}
				}
				stores = null;
			}
		}
		stores = null;
	}

}
