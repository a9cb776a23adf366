/*
 * Abstract FrameLayout base for ad banner views. It holds the banner state that subclasses share
 * (placement, banner type, animation, mixed-content flag, test mode and listener) and declares the
 * fetch, parse, size and load steps as abstract methods for subclasses to implement. The three
 * setters check their input against strings rebuilt at runtime by decode from stringTable; on a
 * mismatch they log a warning and store a fallback value. createAnimation reads bannerAnimation,
 * so it returns an animation only after setBannerAnimation has stored one of the accepted values.
 */
package com.cyvibex.book130640;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import org.json.JSONObject;

abstract class AdViewBase extends FrameLayout {

    /**
     * setBannerAnimation and createAnimation compare against strings rebuilt by decode, not
     * against these constants.
     */
    public final static String ANIMATION_TYPE_FADE = "fade";
    public final static String ANIMATION_TYPE_LEFT_TO_RIGHT = "left_to_right";
    public final static String ANIMATION_TYPE_TOP_DOWN = "top_down";

    // Banner sizes
    final static int BANNER_WIDTH_MOBILE = 320;
    final static int BANNER_HEIGHT_MOBILE = 50;
    final static int BANNER_WIDTH_TABLET = 728;
    final static int BANNER_HEIGHT_TABLET = 90;

    // Medium rectangle size
    final static int BANNER_MEDIUM_RECTANGLE_WIDTH = 300;
    final static int BANNER_MEDIUM_RECTANGLE_HEIGHT = 250;

    // Placement Types
    public final static String PLACEMENT_TYPE_INLINE = "inline";
    public final static String PLACEMENT_TYPE_INTERSTITIAL = "interstitial";
    
    // Banner types
    public final static String BANNER_TYPE_RICH_MEDIA = "rich_media";
    public final static String BANNER_TYPE_MEDIUM_RECTANGLE = "medium_rectangle";
    protected final static String BANNER_TYPE_IMAGE = "image";
    protected final static String BANNER_TYPE_TEXT = "text";
    public final static String BANNER_TYPE_IN_APP_AD = "inappad";
    
    // Internal Constants
    final static int BACKGROUND_COLOR_DEFAULT = 0;
    final static int TEXT_COLOR_DEFAULT = -1;

    protected final static int EVENT_BANNER_CLICK = 13;
    protected final static int EVENT_BANNER_IMPRESSION = 14;
    
    protected final static int EVENT_BANNER_ERROR = 89;
    
    final static int REFRESH_AD = 30;
    
    //BANNER AD TYPE
    final static String AD_TYPE_BAU = "BAU";
    final static String AD_TYPE_BACC = "BACC";
    final static String AD_TYPE_BACM = "BACM";
    
    interface AdEventCallback {
        void onEvent();
    }

    /**
     * Starts at the same decoded value that setPlacementType falls back to, so an untouched view
     * and one given a bad placement end up with the same placement.
     */
    protected String placementType = decode(stringTable[39], 62, stringTable[30]);
    protected String bannerAnimation;

    /**
     * Read once from AdConfig when the view is constructed, so a listener set on AdConfig later is
     * not seen by an existing view.
     */
    protected AdListener adListener = AdConfig.getAdListener();

    // Maintains the current state of banner
    protected String bannerType = decode(stringTable[39], 117, stringTable[9]);
    /**
     * Stays false until showMRinInApp stores a caller's choice.
     */
    protected boolean canShowMR = false;
    /**
     * Captured once at construction, like adListener.
     */
    protected boolean isTestMode = AdConfig.isTestMode();

    protected AdViewBase(Context context) {
        super(context);
    }

    public AdViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdViewBase(Activity activity) {
        super(activity);

    }

    protected abstract void getAd();

    protected abstract void init();

    protected abstract void updateTimer();

    protected abstract void parseAd(JSONObject adObject, String adType);

    protected abstract void resizeBanner(String screenSize, int left, int top);

    protected abstract void loadRichMediaAd();

    protected abstract void loadBannerAd();

    protected abstract int getAdHeight();

    protected abstract int getAdWidth();

    public abstract void loadAd();

    public abstract void stopAd();

    /**
     * Sets the animation to use when showing and hiding the banner Ad.
     * An unaccepted value falls back to the default animation.
     */   
    public void setBannerAnimation(String animation) {

        // A null argument skips every comparison and drops to the warning and fallback below, so
        // equals is never called on null.
        if (animation != null) {
            // Each accepted value is rebuilt by decode on every call. This first candidate is also
            // the fallback stored at the end of the method.
            if (animation.equals(decode(stringTable[77], stringTable[103], stringTable[4]))) {
                bannerAnimation = animation;
                return;
            } else if (animation.equals(decode(stringTable[15], stringTable[15] | 0x61, -stringTable[25]))) {
                bannerAnimation = animation;
                return;
            } else if (animation.equals(decode(stringTable[0], stringTable[0] | 0x37, stringTable[31]))) {
                bannerAnimation = animation;
                return;
            }
        }
        // String concatenation turns a null argument into the text "null", so the warning still
        // shows the rejected input.
        Logger.warn(decode(stringTable[47], stringTable[28], stringTable[28]) + animation);
        bannerAnimation = decode(stringTable[77], stringTable[103], stringTable[4]);
    }

    // Placement Type. An unaccepted value falls back to the default placement.
    public void setPlacementType(String aPlacementType) {

        // Same check-then-fallback pattern as setBannerAnimation, with two accepted values; the
        // first is also the field's initial value.
        if (aPlacementType != null) {
            if (aPlacementType.equals(decode(stringTable[39], 62, stringTable[30]))) {
                placementType = aPlacementType;
                return;
            } else if (aPlacementType.equals(decode(stringTable[39], stringTable[39] << 2, stringTable[10]))) {
                placementType = aPlacementType;
                return;
            }
        }
        Logger.warn(decode(stringTable[47], stringTable[47] | 0x50, 36) + aPlacementType);
        placementType = decode(stringTable[39], 62, stringTable[30]);
    }

    // Banner Type. An unaccepted value falls back to the default banner type.
    public void setBannerType(String aBannerType) {
        // Accepts any of three decoded values; the first also serves as the fallback in the else
        // branch.
        if ((aBannerType != null) && (aBannerType.equals(decode(stringTable[39], 117, stringTable[9])) || aBannerType.equals(decode(stringTable[84], -stringTable[1], stringTable[79])) || aBannerType.equals(decode(stringTable[22], stringTable[31], stringTable[84])))) {
            // Accepted values are logged at info level, rejected ones at warn level.
            Logger.info(decode(33, stringTable[144] + 1, -stringTable[90]) + aBannerType);
            bannerType = aBannerType;
        } else {
            Logger.warn(decode(stringTable[47], 163, -stringTable[90]) + aBannerType);
            bannerType = decode(stringTable[39], 117, stringTable[9]);
        }
    }

    public void showMRinInApp(boolean canShowMR) {
        this.canShowMR = canShowMR;
    }

    /**
     * Returns null when bannerAnimation is null or matches none of the three accepted values, so
     * callers must handle a null animation. With animateOut true the translations start in place and
     * move a full parent width right or a full parent height down; with animateOut false they start a
     * full width left or height above and end in place.
     */
    protected Animation createAnimation(boolean animateOut) {
        Animation animation = null;
        // The fade-out lasts 700 ms, while the fade-in below lasts 1200 ms, so hiding is quicker
        // than showing.
        if (animateOut) {
            if (bannerAnimation != null && bannerAnimation.equals(decode(stringTable[77], stringTable[103], stringTable[4]))) {
                animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(700);
            } else {
                if (bannerAnimation != null && bannerAnimation.equals(decode(stringTable[15], stringTable[15] | 0x61, -stringTable[25]))) {
                    // The X translation runs from 0 to 1.0 of the parent width, and Y stays at 0.
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                    animation.setDuration(900);
                    animation.setInterpolator(new AccelerateInterpolator());
                    // Returning here skips the last comparison. Otherwise the method falls through
                    // to the shared return, which yields null if nothing matched.
                    return animation;
                }
                if (bannerAnimation != null && bannerAnimation.equals(decode(stringTable[0], stringTable[0] | 0x37, stringTable[31]))) {
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
                    animation.setDuration(900);
                    // The accelerate interpolator starts slowly and speeds up. It is applied to
                    // both the slide-out and slide-in cases.
                    animation.setInterpolator(new AccelerateInterpolator());
                }
            }
        } else {
            if (bannerAnimation != null && bannerAnimation.equals(decode(stringTable[77], stringTable[103], stringTable[4]))) {
                animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(1200);
            } else {
                if (bannerAnimation != null && bannerAnimation.equals(decode(stringTable[15], stringTable[15] | 0x61, -stringTable[25]))) {
                    // Starting at -1.0 of the parent width puts the banner fully off the left
                    // edge, and it ends at its laid-out position.
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                    animation.setDuration(900);
                    animation.setInterpolator(new AccelerateInterpolator());
                    return animation;
                }
                if (bannerAnimation != null && bannerAnimation.equals(decode(stringTable[0], stringTable[0] | 0x37, stringTable[31]))) {
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                    animation.setDuration(900);
                    animation.setInterpolator(new AccelerateInterpolator());
                }
            }
        }
        return animation;
    }

    /**
     * Read by decode in two ways: some entries are passed as decode's arguments, and runs of
     * entries are the step-by-step differences between consecutive characters of a built string.
     */
    private static final byte[] stringTable = {
        0, -67, -98, -99, 1, -2, 0, 15, -19, 4, 9, 6, -5, 9, -14, 8, 1, -5,
        8, -4, 12, -6, 2, 1, -2, -10, -37, -8, 21, -11, 3, 5, 68, -65, -13,
        5, -4, 12, -19, 11, -6, 1, 78, -84, -5, 9, 11, 43, 26, -5, -6, 15,
        -13, -1, -1, 11, -11, 11, 8, -11, 5, -1, 17, -5, -11, -8, 9, -5, 2,
        3, -5, 9, 8, 1, -5, -12, 8, 14, -19, 13, 2, -17, 19, -13, 7, -5, 7,
        5, -3, -1, -18, -15, 0, 11, -5, 7, 71, -66, 1, -13, 0, 9, -13, 82,
        -84, -5, 9, 11, 43, 26, 7, -1, -14, 21, -21, 5, 16, -19, 9, 2, -1,
        -12, -5, 13, -15, 0, 15, -3, -37, -8, 21, -11, 3, 5, 68, -80, 4, 11,
        -2, -2, -8, 8, -9, -6, 84, -84, -5, 9, 11, 69, -70, -9, -3, 82, -82,
        9, 6, -5, 72, -77, 8, 1, -5, 8, 39, 26, 1, -20, -37, -8, 21, -11, 3,
        5, 68, -66, 1, -13, 0, 9, -13, 82, -84, -5, 9, 11, 43, 26
    };
    private static int tableKey = 186;

    // Builds a string of (size + 3) chars by walking the table from start, each char differing from the previous by a table entry
    private static String decode(int seed, int start, int size) {
    	// The first character is 116 minus seed. For example, a seed of 10 gives 106, and a
    	// following table entry of 3 makes the next character 103.
    	int offset = 116 - seed;
    	// cursor is incremented before each read, so the first difference read is
    	// stringTable[start + 5]. A call reads size + 2 entries in total, and all of them must lie
    	// inside the table or an ArrayIndexOutOfBoundsException is thrown.
    	int cursor = start + 4;
    	byte[] table = stringTable;
    	// size must be at least -2. Smaller values make the array length zero or negative and the
    	// method throws.
    	final int stringSize = size + 3;
    	byte[] newString = new byte[stringSize];
    	int index = stringSize - 1;
    	int pos;
    	if (table == null) {
    		pos = 0;
    		offset = index + -cursor;
    	} else {
    		pos = 0;
    	}
    	while (true) {
    		// The byte cast keeps only the low 8 bits of offset, so running sums outside the byte
    		// range wrap around.
    		newString[pos] = (byte) offset;
    		if (pos == index) {
    			// The hibyte constructor with 0 maps each byte to a char in 0 to 255. Interning
    			// lets equal results share one instance, though the callers still compare with
    			// equals.
    			return new String(newString, 0).intern();
    		}
    		cursor++;
    		pos++;
    		// Each following character is the previous one minus the next table entry. Negative
    		// entries therefore raise the character value.
    		offset += -table[cursor];
    	}
    }
    
}
