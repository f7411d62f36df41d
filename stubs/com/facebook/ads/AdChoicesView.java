// Stand-in of the Facebook Audience Network SDK (com.facebook.ads), not the real SDK: only the members the app calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * The ad choices mark shown on a native ad.
 */
public class AdChoicesView extends TextView {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setText("AdChoices");
    }
}
