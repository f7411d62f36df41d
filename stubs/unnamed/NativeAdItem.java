// Stand-in of the DU ad network SDK (kept in package unnamed under the names the adapters use), not the real SDK: only the members the app calls.
package unnamed;

import android.view.View;

import java.util.List;

/**
 * One ad of a loaded batch.
 */
public class NativeAdItem {

    private final String title;
    private final String body;
    private NativeAdItemListener listener;

    public NativeAdItem(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public void setListener(NativeAdItemListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return "Open";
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
