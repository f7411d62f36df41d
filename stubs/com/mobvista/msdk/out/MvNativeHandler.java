// Stand-in of the ad SDK in package com.mobvista.msdk.out, not the real SDK: only the members the app calls.
package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A load fills "ad_num" plain campaigns built from the unit id, on the main looper.
 */
public class MvNativeHandler {

    private static final String UNIT_ID = "unit_id";
    private static final String AD_NUM = "ad_num";

    public interface NativeAdListener {

        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String message);

        void onAdClick(Campaign campaign);

        void onAdFramesLoaded(List<Frame> frames);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> properties;
    private NativeAdListener listener;

    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(UNIT_ID, unitId);
        return properties;
    }

    public MvNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Object unitId = properties.get(UNIT_ID);
                Object num = properties.get(AD_NUM);
                int count = num instanceof Integer ? (Integer) num : 1;
                List<Campaign> campaigns = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    campaigns.add(new Campaign("Ad " + unitId + (count > 1 ? " #" + i : ""), "Unit " + unitId));
                }
                if (listener != null) {
                    listener.onAdLoaded(campaigns, 0);
                }
            }
        });
    }

    public void release() {
        listener = null;
    }

    public void registerView(View view, Campaign campaign) {
    }

    public void registerView(View view, List<View> clickableViews, Campaign campaign) {
    }

    public void unregisterView(View view, Campaign campaign) {
    }
}
