// Stand-in of the outside ad network SDK that the Du* adapters call (kept in package unnamed under the names the code uses), not the real SDK: only the members the app calls.
package unnamed;

import android.view.View;

import java.util.List;

/**
 * One ad of a loaded batch: a plain text ad (no images, no rating).
 */
public class NativeAdItem {

    String title;
    String body;

    NativeAdItem(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public void setListener(NativeAdItemListener listener) {
    }

    public void destroy() {
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return title != null ? "Open" : null;
    }

    public String getCoverUrl() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public float getRating() {
        return 0;
    }

    public void registerViewForInteraction(View view) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }
}
