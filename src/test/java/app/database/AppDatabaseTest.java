/*
 * Checks that keys and values holding '&', '=' or '%' are escaped when a preset is serialized and
 * come back unchanged after a store in and read from AppDatabase.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

  @Test
  public void presetValuesSurviveEscaping() {
    AppDatabase.Preset preset = new AppDatabase.Preset();
    preset.name = "p";
    preset.putString("b", "x&y=z%3d");
    preset.putString("a=", "1");
    // '=' becomes %3d, '&' becomes %26 and '%' becomes %25, so "x&y=z%3d" becomes x%26y%3dz%253d,
    // and key "a=" becomes a%3d and comes first although it was put second.
    assertEquals("a%3d=1&b=x%26y%3dz%253d", preset.serialize());

    AppDatabase db = AppDatabase.getInstance();
    db.insertPreset("Size.Image", preset);
    // Index 0 is only the preset just inserted if no "Size.Image" preset is stored beforehand.
    AppDatabase.Preset read = db.getPresets("Size.Image").get(0);
    assertEquals("x&y=z%3d", read.getString("b", null));
    assertEquals("1", read.getString("a=", null));
  }
}
