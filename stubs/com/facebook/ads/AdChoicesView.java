// Stand-in of the ad SDK in package com.facebook.ads, not the real SDK: only the members the app calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * The ad choices mark shown on a native ad.
 */
public class AdChoicesView extends View {

    /**
     * Ignores the ad here; Audience Network's view shows its AdChoices icon.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
