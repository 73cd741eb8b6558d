/*
 * Static helpers that read and write shape preferences through the app database's config store.
 * Every key gets a "Shape." prefix, so a caller key such as "Curve.LineCap" is stored as
 * "Shape.Curve.LineCap". Each call fetches the database singleton afresh and passes defaults
 * through to its getters.
 */
package lib.shape;

import app.database.AppDatabase;

public class ShapeSettings {
	public static String getString( String key, String def_value ) {
		return AppDatabase.getInstance().getConfig( "Shape." + key, def_value );
	}

	public static int getInt( String key, int def_value ) {
		return AppDatabase.getInstance().getConfigInt( "Shape." + key, def_value );
	}

	public static boolean getBoolean( String key, boolean def_value ) {
		return AppDatabase.getInstance().getConfigBoolean( "Shape." + key, def_value );
	}

	public static void setString( String key, String value ) {
		AppDatabase.getInstance().setConfig( "Shape." + key, value );
	}

	public static void setInt( String key, int value ) {
		AppDatabase.getInstance().setConfigInt( "Shape." + key, value );
	}

	public static void setBoolean( String key, boolean value ) {
		AppDatabase.getInstance().setConfigBoolean( "Shape." + key, value );
	}
}
