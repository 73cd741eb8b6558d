/*
 * Copies filter parameter values into a Preset and back, keyed by each parameter's name.
 * writeParameter stores each parameter type in one of the preset's int, float or string slots.
 * applyParameter reads the same slot with the current value as the fallback, so a missing key
 * leaves the parameter untouched. It reports whether anything changed so callers can decide
 * whether to notify. Parameters of any other type are skipped by both methods.
 */
package app.activity;

import android.net.Uri;

import app.database.AppDatabase.Preset;
import lib.shape.FontEntry;
import lib.image.filter.AngleParameter;
import lib.image.filter.ChoiceParameter;
import lib.image.filter.FloatParameter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.ObjectParameter;
import lib.image.filter.Parameter;
import lib.image.filter.StringParameter;
import lib.image.filter.UriParameter;

public class ParamSync {

    /**
     * Choice parameters are saved by option name, URIs as their string form, and object parameters
     * as the font's name and path joined by '|'.
     */
    public static void writeParameter(Preset preset, Parameter param) {
        if (param instanceof IntParameter) {
            preset.putInt(param.getName(), ((IntParameter) param).getValue());
        } else if (param instanceof IntRangeParameter) {
            preset.putInt(param.getName(), ((IntRangeParameter) param).getValue());
        } else if (param instanceof FloatParameter) {
            preset.putFloat(param.getName(), ((FloatParameter) param).getCurrentValue());
        } else if (param instanceof StringParameter) {
            preset.putString(param.getName(), ((StringParameter) param).getValue());
        } else if (param instanceof ChoiceParameter) {
            ChoiceParameter cp = (ChoiceParameter) param;
            preset.putString(param.getName(), cp.getSelectedOption().name);
        } else if (param instanceof UriParameter) {
            UriParameter up = (UriParameter) param;
            preset.putString(param.getName(), up.getValue().toString());
        } else if (param instanceof ObjectParameter) {
            FontEntry value = ((ObjectParameter) param).getValue();
            preset.putString(param.getName(), value.getName() + "|" + value.getPath());
        } else if (param instanceof AngleParameter) {
            preset.putInt(param.getName(), ((AngleParameter) param).getValue());
        }
    }

    /**
     * Every branch passes the parameter's current value as the default, so an absent key gives
     * back the same value and the method returns false. The result is true only when a differing
     * stored value was found.
     */
    public static boolean applyParameter(Preset preset, Parameter param) {
        boolean changed = false;
        if (param instanceof IntParameter) {
            IntParameter ip = (IntParameter) param;
            int oldValue = ip.getValue();
            int value = preset.getInt(param.getName(), oldValue);
            if (value != oldValue) {
                changed = true;
                ip.setValue(value);
            }
        } else if (param instanceof IntRangeParameter) {
            IntRangeParameter isbp = (IntRangeParameter) param;
            int oldValue = isbp.getValue();
            int value = preset.getInt(param.getName(), oldValue);
            if (value != oldValue) {
                changed = true;
                isbp.setValue(value);
            }
        } else if (param instanceof FloatParameter) {
            FloatParameter fp = (FloatParameter) param;
            float oldValue = fp.getCurrentValue();
            float value = preset.getFloat(param.getName(), oldValue);
            // Floats are compared exactly, so any stored difference, however small, counts as a
            // change.
            if (value != oldValue) {
                changed = true;
                fp.setCurrentValue(value);
            }
        } else if (param instanceof StringParameter) {
            StringParameter sp = (StringParameter) param;
            String oldValue = sp.getValue();
            String value = preset.getString(param.getName(), oldValue);
            if (!value.equals(oldValue)) {
                changed = true;
                sp.setValue(value);
            }
        } else if (param instanceof ChoiceParameter) {
            ChoiceParameter cp = (ChoiceParameter) param;
            String oldValue = cp.getSelectedOption().name;
            String value = preset.getString(param.getName(), oldValue);
            if (!value.equals(oldValue)) {
                changed = true;
                cp.selectByName(value);
            }
        } else if (param instanceof UriParameter) {
            UriParameter up = (UriParameter) param;
            String oldValue = up.getValue().toString();
            String value = preset.getString(param.getName(), oldValue);
            if (!value.equals(oldValue)) {
                // changed is set before parsing, so the method still returns true when setValue
                // throws and the parameter keeps its old URI.
                changed = true;
                try {
                    up.setValue(Uri.parse(value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (param instanceof ObjectParameter) {
            ObjectParameter op = (ObjectParameter) param;
            // The current value used for comparison is the font path alone, while the stored value
            // is whatever string was saved under the name.
            String oldv = op.getValue().getPath();
            String newv = preset.getString(param.getName(), oldv);
            if (!newv.equals(oldv)) {
                // stored as "name|path"
                int pp = newv.indexOf('|');
                if (pp >= 0) {
                    String name = newv.substring(0, pp);
                    String path = newv.substring(pp + 1);
                    try {
                        op.setValue(FontEntry.findByPath(path));
                        // Set only after the lookup and setValue succeed, so a failed font lookup
                        // is reported as no change.
                        changed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (param instanceof AngleParameter) {
            AngleParameter ap = (AngleParameter) param;
            int oldValue = ap.getValue();
            int value = preset.getInt(param.getName(), oldValue);
            if (value != oldValue) {
                changed = true;
                ap.setValue(value);
            }
        }
        return changed;
    }
}
