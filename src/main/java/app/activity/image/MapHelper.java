/*
 * Shows a map page from the app's assets in a WebView inside a popup, either to pick a location or
 * to show a fixed coordinate. MapJsBridge is exposed to the page's JavaScript and holds latitude,
 * longitude, language and whether picking is allowed; the page reads these and pushes back
 * position and address updates. showLocationPicker seeds the bridge from the given text, else from
 * saved history, and on confirmation returns the bridge's location and stores it. openMap first
 * tries an external app through a geo URI and falls back to the same in-app view.
 */
package app.activity.image;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.BaseActivity;
import app.analytics.RemoteConfig;
import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.image.exif.Coordinate;
import lib.log.Logger;
import lib.util.DragHandler;
import lib.ui.widget.PopupBuilder;

import java.util.List;
import java.util.Locale;

public class MapHelper {
    public interface AddressCallback {
        void accept(String location);
    }

    private static class MapJsBridge implements DragHandler.HandlerCallback {
        private double latitude = 0, longitude = 0;
        private boolean selectable = false;
        private String language = "en";
        private TextView addressView = null;
        private Runnable toggleRunnable = null;
        private DragHandler geocoder = new DragHandler(this);

        public MapJsBridge(double latitude, double longitude, boolean selectable, Locale l) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.selectable = selectable;

            // A locale with language "de" and country "AT" gives "de-AT", without a country just
            // "de"; an empty language keeps "en" whatever the country.
            language = "en";
            if (l != null) {
                String s = l.getLanguage();
                if (s != null && s.length() > 0) {
                    s = l.getCountry();
                    if (s != null && s.length() > 0)
                        language = l.getLanguage() + "-" + l.getCountry();
                    else
                        language = l.getLanguage();
                }
            }
        }

        @Override
        public void handleMessage(DragHandler handler, Message msg) {
            // Only messages from this bridge's own geocoder are shown, and only after buildMapView
            // has supplied the text view.
            if (handler == geocoder && addressView != null)
                addressView.setText((String) msg.obj);
        }

        public void setAddressTextView(TextView tv) {
            addressView = tv;
        }

        @JavascriptInterface
        public void onUpdateLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @JavascriptInterface
        public void onUpdateAddress(String addr) {
            // The address goes to geocoder as the message object, not straight into the TextView
            // from the JavaScript call; handleMessage then writes it into addressView.
            geocoder.sendMessage(geocoder.obtainMessage(0, addr));
        }

        @JavascriptInterface
        public double getLatitude() {
            return latitude;
        }

        @JavascriptInterface
        public double getLongitude() {
            return longitude;
        }

        @JavascriptInterface
        public String getLocation() {
            // Gives text such as "12.5,45.0", the same comma form that showLocationPicker splits
            // and parses.
            return latitude + "," + longitude;
        }

        @JavascriptInterface
        public boolean getSelectable() {
            return selectable;
        }

        @JavascriptInterface
        public String getLanguage() {
            return language;
        }

        @JavascriptInterface
        public String getDefaultParameters() {
            long v = RemoteConfig.getLong("maps_api_version");
            // A positive remote value adds a v parameter, e.g. 3 gives "v=3&language=de-AT"; zero
            // or less sends only the language.
            if (v > 0) {
                return "v=" + v + "&language=" + language;
            }

            return "language=" + language;
        }

        public void setToggleSearchBoxRunnable(Runnable runnable) {
            toggleRunnable = runnable;
        }

        public void toggleSearchBox() {
            // With no runnable set, the resulting exception is caught and printed, so the call
            // does nothing.
            try {
                toggleRunnable.run();
            } catch (Throwable E) {
                E.printStackTrace();
            }
        }

    }

    private static LinearLayout buildMapView(BaseActivity activity, MapJsBridge bridge) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // With weight 1 the WebView takes what is left after the address line below, which keeps
        // its wrapped height of at most two lines.
        lp.weight = 1;

        final WebView webView = new WebView(activity);
        root.addView(webView, lp);

        lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tv = new TextView(activity);
        tv.setMaxLines(2);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xFF333333);
        int m = LocaleManager.dpToPx(activity, 8);
        tv.setPadding(m, m, m, m);

        root.addView(tv, lp);
        bridge.setAddressTextView(tv);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                Logger.log(getClass(), "url=" + url + ",message=" + message);
                return false;
            }
        });
        // The page reaches the bridge under the name AndroidCtx; the interface applies to pages
        // loaded after this call, hence it comes before loadUrl.
        webView.addJavascriptInterface(bridge, "AndroidCtx");
        webView.loadUrl("file:///android_asset/map.html");

        bridge.setToggleSearchBoxRunnable(new Runnable() {
            @Override
            public void run() {
                // Loading a javascript: URL runs toggleSearchBox inside the page already loaded.
                webView.loadUrl("javascript:toggleSearchBox()");
            }
        });

        return root;
    }

    public static void showLocationPicker(BaseActivity activity, String location, AddressCallback callback) {
        double latitude = 0, longitude = 0;
        // e counts how many of the two numbers parsed, and only 2 means a full coordinate; "12.5,
        // 45.0" gives 2, since parseDouble ignores surrounding spaces.
        int e = 0;
        if (location != null) {
            location = location.trim();
            String[] rs = location.split(",");
            if (rs.length >= 2) {
                try {
                    latitude = Double.parseDouble(rs[0]);
                    ++e;
                } catch (Exception convE) {
                }

                try {
                    longitude = Double.parseDouble(rs[1]);
                    ++e;
                } catch (Exception convE) {
                }
            }
        }

        final List<AppDatabase.HistoryEntry> c = AppDatabase.getInstance().getHistory("View.Map.Location");
        // History is read only when the given text did not yield both numbers; its first entry is
        // parsed and e is reset so it reflects just that parse.
        if (e != 2 && c.size() > 0) {
            String[] ll = c.get(0).data.split(",");
            e = 0;
            if (ll.length >= 2) {
                try {
                    latitude = Double.parseDouble(ll[0]);
                    ++e;
                } catch (Exception convE) {
                }

                try {
                    longitude = Double.parseDouble(ll[1]);
                    ++e;
                } catch (Exception convE) {
                }
            }
        }

        // Reached when neither source gave both numbers, so any half-parsed value is replaced as
        // well.
        if (e != 2) {
            // default location when none could be parsed
            latitude = 37.422074;
            longitude = -122.08467;
        }

        final MapJsBridge bridge = new MapJsBridge(latitude, longitude, true, LocaleManager.getLocale(activity));

        PopupBuilder popup = new PopupBuilder(activity);
        popup.setButtonText(2, LocaleManager.getString2(activity, 46));
        popup.setButtonText(1, LocaleManager.getString2(activity, 152));
        popup.setButtonText(0, LocaleManager.getString2(activity, 48));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popup, int button) {
                // Button 1 toggles the page's search box and leaves the popup open. Every other
                // button closes it, and only button 0 passes the location to the callback and
                // saves "lat,lng" to history together with the list read above.
                if (button == 1) {
                    bridge.toggleSearchBox();
                } else {
                    popup.dismiss2();
                    if (button == 0) {
                        callback.accept(bridge.getLocation());
                        AppDatabase.getInstance().addHistoryEntry("View.Map.Location", c, bridge.getLatitude() + "," + bridge.getLongitude(), 5);
                    }
                }

            }
        });
        popup.setCustomView(buildMapView(activity, bridge));
        popup.setPercentSize(90, 90);
        popup.show();
    }


    public static void openMap(BaseActivity activity, Coordinate coordinate) {
        final String uri = coordinate.toGeoUri(0, true);

        try {
            // ACTION_VIEW on the geo URI lets an installed app handle it; if none can,
            // ActivityNotFoundException leads to the in-app map below.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            activity.startActivity(i);
        } catch (ActivityNotFoundException E) {
            PopupBuilder popup = new PopupBuilder(activity);
            popup.setButtonText(0, LocaleManager.getString2(activity, 43));
            popup.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder popup, int button) {
                    popup.dismiss2();
                }
            });
            // The bridge is not selectable and the single button only closes the popup, so nothing
            // is returned to the caller.
            popup.setCustomView(buildMapView(activity, new MapJsBridge(coordinate.getLatitude(),
                    coordinate.getLongitude(), false, LocaleManager.getLocale(activity))));
            popup.setPercentSize(90, 90);
            popup.show();
        }
    }
}
