/*
 * Holds values in a string-keyed map; getInt returns the stored value only when it is an Integer,
 * and otherwise the given default.
 */
package lib.shape;

import java.util.HashMap;

public class SettingsStore {

	private HashMap<String, Object>	values;

	public SettingsStore() {
		values = new HashMap<String, Object>( 8 );
	}

	public int getInt( String key, int defaultValue ) {
		Object value = values.get( key );
		return value != null && value instanceof Integer ? (Integer) value : defaultValue;
	}

	public void setInt( String key, int value ) {
		values.put( key, value );
	}
}
