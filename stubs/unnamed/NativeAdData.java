// Stand-in of the outside ad network SDK that BMobNativeAdAdapter calls (kept in package unnamed under the names the adapter uses), not the real SDK: only the members the app calls.
package unnamed;

import android.view.View;

/**
 * One loaded ad.
 */
public class NativeAdData {

    private final String title;
    private final String body;

    public NativeAdData(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public boolean isAppDownload() {
        return false;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCoverUrl() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public String getVideoUrl() {
        return null;
    }

    public void registerView(View view) {
    }
}
