// Stand-in for the banner ad SDK's banner view: a plain inline banner; with no ad service it shows no ad, it only shows and hides itself.
package com.cyvibex.book130640;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import org.json.JSONObject;

public class BannerView extends AdViewBase {

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void getAd() {
    }

    @Override
    protected void init() {
    }

    @Override
    protected void updateTimer() {
    }

    @Override
    protected void parseAd(JSONObject adObject, String adType) {
    }

    @Override
    protected void resizeBanner(String screenSize, int left, int top) {
    }

    @Override
    protected void loadRichMediaAd() {
    }

    @Override
    protected void loadBannerAd() {
    }

    @Override
    protected int getAdHeight() {
        return BANNER_HEIGHT_MOBILE;
    }

    @Override
    protected int getAdWidth() {
        return BANNER_WIDTH_MOBILE;
    }

    /**
     * Shows the banner with the animation that brings it in.
     */
    @Override
    public void loadAd() {
        setVisibility(View.VISIBLE);
        Animation animation = createAnimation(false);
        if (animation != null) {
            startAnimation(animation);
        }
    }

    /**
     * Hides the banner with the animation that takes it out.
     */
    @Override
    public void stopAd() {
        Animation animation = createAnimation(true);
        if (animation != null) {
            startAnimation(animation);
        }
        setVisibility(View.GONE);
    }
}
