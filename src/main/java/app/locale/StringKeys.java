package app.locale;

/**
 * The keys of the numbered strings in strings.ini: each key is the string's id itself, from 1 to
 * 662, the ids LocaleManager.getString2 resolves.
 */
public class StringKeys {
	private static final int FIRST_ID = 1;
	private static final int LAST_ID = 662;

	/**
	 * The id for a key, or -1 when the key names no string.
	 */
	public static int getId(String key) {
		try {
			int id = Integer.parseInt(key);
			// Non-numbers and ids outside 1..662 give -1: "0" gives -1, "662" gives 662.
			if (id >= FIRST_ID && id <= LAST_ID) return id;
		} catch (NumberFormatException e) {
		}
		return -1;
	}

	public static String[] getKeys() {
		// 662 entries, "1" to "662", in id order.
		String[] keys = new String[LAST_ID - FIRST_ID + 1];
		for (int i = 0; i < keys.length; i++) keys[i] = Integer.toString(FIRST_ID + i);
		return keys;
	}

	public static int[] getIds() {
		int[] ids = new int[LAST_ID - FIRST_ID + 1];
		for (int i = 0; i < ids.length; i++) ids[i] = FIRST_ID + i;
		return ids;
	}
}
