/*
 * A LinearLayout that inflates one native-ad banner layout and fills it from a NativeAd. The
 * constructor inflates the layout and posts a message to a Handler; handling that message calls
 * loadAd later on the same thread's looper. The first loadAd finds the child views, creates the
 * NativeAd for the placement and attaches a listener, and every call requests an ad. When an ad
 * loads, the listener binds the icon, media or cover, title, subtitle, call-to-action and rating,
 * and forwards load, open, failure and cover-ready events to the optional AdBannerListener.
 * destroy releases the ad, so a later loadAd builds a new one.
 */
package com.melnovio.netmaster.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.melnovio.netmaster.R;
import com.ralredex.ads.AdError;
import com.ralredex.ads.AdListener;
import com.ralredex.ads.MediaView;
import com.ralredex.ads.NativeAd;

public class AdBannerView extends LinearLayout {
    private View                        bannerView;
    private NativeAd                    nativeAd;
    private MediaView                   mediaView;
    private ImageView                   coverImage;
    private ImageView                   iconImage;
    private TextView                    titleText;
    private TextView                    subtitleText;
    private AdBannerListener            listener;
    /**
     * A compile-time constant, so it can serve as the case label in the handler's switch.
     */
    private final int                   refreshWhat = 1;
    private Handler                     handler;
    /**
     * Assigned in the constructor before inflateBanner posts the first load message, so loadAd
     * sees the caller's placement.
     */
    private String                      placementId = "";


    public AdBannerView(Context context, String placementId) {
        super(context);
        this.placementId = placementId;
        inflateBanner(context);
    }

    private void inflateBanner(Context context) {
        // Inflated with no parent, so the layout's root parameters are dropped; addView supplies
        // full width and wrap-content height instead.
        bannerView = LayoutInflater.from(context).inflate(R.layout.wfsdk_ad_banner_view, null);
        addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Handler() binds to the looper of the constructing thread, so the first load runs after
        // the constructor returns, when that loop handles the message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case refreshWhat:
                        loadAd(getContext());
                        break;
                    default:
                        break;
                }
            }
        };
        if (handler != null) {
            handler.sendEmptyMessage(refreshWhat);
        }
    }

    /**
     * The view lookups and the NativeAd with its listener are set up only while nativeAd is null,
     * so repeated calls reuse one ad object and only issue a new load request.
     */
    private void loadAd(final Context context) {
        if (nativeAd == null) {
            mediaView = bannerView.findViewById(R.id.ad_media);
            coverImage = bannerView.findViewById(R.id.ad_cover);
            iconImage = bannerView.findViewById(R.id.ad_icon);
            titleText = bannerView.findViewById(R.id.ad_title);
            subtitleText = bannerView.findViewById(R.id.ad_subtitle);

            nativeAd = new NativeAd(context, placementId);
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded(int adSourceId) {
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                    bannerView.setVisibility(VISIBLE);
                    // Any earlier registration is cleared before the banner is registered again,
                    // because this callback can fire for each load on the same NativeAd.
                    nativeAd.unregisterView();
                    nativeAd.registerViewForInteraction(bannerView);

                    Glide.with(context.getApplicationContext()).load(nativeAd.getIconUrl()).centerCrop().into(iconImage);
                    // Source type 0 shows the MediaView with autoplay and an optional ad-choice
                    // view. Any other type uses the cover image, and only when the cover URL is
                    // non-null and non-empty.
                    if (nativeAd.getAdSourceType() == 0) {
                        mediaView.setVisibility(VISIBLE);
                        mediaView.setAutoplay(true);
                        mediaView.setNativeAd(nativeAd);
                        View choiceView = nativeAd.getAdChoiceView(true);
                        if (choiceView != null) {
                            mediaView.addView(choiceView);
                        }
                    } else if (nativeAd.getCoverUrl() != null && !nativeAd.getCoverUrl().isEmpty()) {
                        coverImage.setVisibility(VISIBLE);
                        // onCoverLoaded is sent only once Glide has delivered the drawable into
                        // the cover image, not when the ad itself loads.
                        Glide.with(context.getApplicationContext()).load(nativeAd.getCoverUrl())
                                .centerCrop()
                                .into(new GlideDrawableImageViewTarget(coverImage) {
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                                        super.onResourceReady(resource, transition);
                                        if (listener != null) {
                                            listener.onCoverLoaded();
                                        }
                                    }
                                });
                    }
                    titleText.setText(nativeAd.getAdTitle());
                    // When the ad has no subtitle, the body text is shown in the subtitle field.
                    if (nativeAd.getAdSubtitle() != null) {
                        subtitleText.setText(nativeAd.getAdSubtitle());
                    } else {
                        subtitleText.setText(nativeAd.getAdBody());
                    }

                    // This is the LinearLayout's own lookup, which also searches the inflated
                    // banner because it is a child view.
                    TextView callToAction = findViewById(R.id.ad_download);
                    // A null call-to-action leaves the text the layout already had.
                    if (nativeAd.getCallToAction() != null) {
                        callToAction.setText(nativeAd.getCallToAction());
                    }

                    // A rating of 0 or below hides the bar; a rating of 4.5 sets 4.5 stars.
                    if (nativeAd.getRating() > 0) {
                        RatingBar ratingBar = findViewById(R.id.ad_rating);
                        ratingBar.setRating((float) nativeAd.getRating());
                    } else {
                        View ratingBar = findViewById(R.id.ad_rating);
                        ratingBar.setVisibility(GONE);
                    }
                }

                @Override
                public void onAdOpened() {
                    if (listener != null) {
                        listener.onAdOpened();
                    }
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(AdError adError) {
                    if (listener != null) {
                        listener.onAdFailed();
                    }
                }
            });
        }

        nativeAd.loadAd();
    }

    /**
     * Detaches the listener first, then destroys the ad and clears it. Because nativeAd is then
     * null, the next loadAd creates a new NativeAd and looks up the views again.
     */
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * The listener may be null; every callback checks it before use.
     */
    public void setAdListener(AdBannerListener listener) {
        this.listener = listener;
    }


    /**
     * onCoverLoaded fires only on the cover-image path, after Glide finishes loading the image.
     */
    public interface AdBannerListener {
        void onAdLoaded();
        void onAdFailed();
        void onAdOpened();
        void onCoverLoaded();
    }
}
