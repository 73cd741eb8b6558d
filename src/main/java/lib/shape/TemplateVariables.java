/*
 * Holds named template values: a name, image metadata entries and date/time fields. getVariables
 * refreshes the date/time entries on every call, overwriting metadata keys with the same names,
 * and returns the internal map itself.
 */
package lib.shape;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lib.image.exif.ImageMetadata;

/**
 * テンプレート変数（日時・名前・画像情報）の値を保持する
 */

public class TemplateVariables {

    private HashMap<String, String> variables = new HashMap<String, String>();

    private void fillDateVariables() {
        // One Date is used for all fields, so they come from the same instant; "mm" is the month
        // and "mi" the minutes.
        Date date = new Date();
        variables.put("date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
        variables.put("time", new SimpleDateFormat("HHmmss", Locale.US).format(date));
        variables.put("yyyy", new SimpleDateFormat("yyyy", Locale.US).format(date));
        variables.put("mm", new SimpleDateFormat("MM", Locale.US).format(date));
        variables.put("dd", new SimpleDateFormat("dd", Locale.US).format(date));
        variables.put("hh", new SimpleDateFormat("HH", Locale.US).format(date));
        variables.put("mi", new SimpleDateFormat("mm", Locale.US).format(date));
        variables.put("ss", new SimpleDateFormat("ss", Locale.US).format(date));
    }

    public Map<String, String> getVariables() {
        fillDateVariables();
        return variables;
    }
    
    public void clearVariables() {
        // Also removes the name and metadata entries.
        variables.clear();
    }

    public void setName (String name) {
        variables.put("name", name);	
    }

    public void putVariablesFrom(ImageMetadata imageMetadata) {
        if(imageMetadata != null) {
            // Metadata keys can overwrite "name".
            variables.putAll(imageMetadata.getMetadataMap());
        }
    }

}
