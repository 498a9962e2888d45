package unnamed;

/**
 * Fixed-size list of key/value string pairs, holding at most 10 entries.
 */
public class StringPairCache {

	private String[] keys;
	
	private String[] values;
	
	private int size = 0;
	
	private int capacity;

	/**
	 * Capacity is capped at 10, so a request for 25 allocates 10 slots.
	 */
	public StringPairCache(int capacity) {
		final int MAX_SIZE = 10;
		if (capacity > MAX_SIZE) {
			capacity = MAX_SIZE;
		}
		this.capacity = capacity;
		keys = new String[capacity];
		values = new String[capacity];
	}

	/**
	 * Adds a pair; ignored once the cache is full.
	 */
	public void put(String key, String value) {

		// Pairs fill slots in insertion order. A repeated key is stored again rather than
		// replaced.
		if (size == capacity) {
			return;
		}

		keys[size] = key;

		values[size] = value;

		size++;
	}

	/**
	 * Returns the value of the last pair whose key matches by hash code and length.
	 */
	public String get(String key) {

		String result = null;

		// A null key throws NullPointerException. Keys that differ but share a hash code and
		// length also match, and the last such pair wins.
		final int hashcode = key.hashCode();
		final int len = key.length();

		if (size <= keys.length) {
			for (int i = 0; i < size; i++) {
				if (keys[i] == null) {
					continue;
				}
				final int key_hashcode = keys[i].hashCode();
				final int key_len = keys[i].length();
				if ((key_hashcode == hashcode) && (len == key_len)) {
					result = values[i];
				}
			}
		}

		return result;
	}

	public void clear() {

		size = 0;
		capacity = keys.length;

		int len = keys.length;

		for (int i = 0; i < len; i++) {
			keys[i] = null;
			values[i] = null;
		}
	}
}
