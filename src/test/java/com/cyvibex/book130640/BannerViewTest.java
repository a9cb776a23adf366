/*
 * Checks a banner view's show and hide animations, and setters that keep only listed values and
 * reset anything else to the default. ends samples an animation at time 0 and at its duration and
 * flattens alpha and the x and y translation into six floats, which are compared as strings.
 */
package com.cyvibex.book130640;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {
	private final BannerView view = new BannerView(RuntimeEnvironment.getApplication());

	// {alpha, dx, dy} at the start and at the end of the animation, in a 100x200 parent
	private static float[] ends(Animation a) {
		// The view is 10x10 and the parent 100x200, so a slide across the full parent moves 100
		// horizontally or 200 vertically.
		a.initialize(10, 10, 100, 200);
		a.setStartTime(0);
		float[] r = new float[6];
		for (int i = 0; i < 2; i++) {
			Transformation t = new Transformation();
			a.getTransformation(i * a.getDuration(), t);
			float[] m = new float[9];
			t.getMatrix().getValues(m);
			r[i * 3] = t.getAlpha();
			r[i * 3 + 1] = m[Matrix.MTRANS_X];
			r[i * 3 + 2] = m[Matrix.MTRANS_Y];
		}
		return r;
	}

	@Test
	public void fadingBannerFadesInOnLoadAndOutOnStop() {
		view.setBannerAnimation(AdViewBase.ANIMATION_TYPE_FADE);
		view.loadAd();
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(view.getAnimation() instanceof AlphaAnimation);
		// Fading in goes from alpha 0 to 1 with no movement, and the view is already visible when
		// it starts.
		assertEquals("[0.0, 0.0, 0.0, 1.0, 0.0, 0.0]", Arrays.toString(ends(view.getAnimation())));
		view.stopAd();
		assertEquals(View.GONE, view.getVisibility());
		// Stopping hides the view and leaves a fade out from alpha 1 to 0 as its animation.
		assertEquals("[1.0, 0.0, 0.0, 0.0, 0.0, 0.0]", Arrays.toString(ends(view.getAnimation())));
	}

	@Test
	public void slidesComeInFromOneSideAndLeaveByTheOther() {
		view.setBannerAnimation(AdViewBase.ANIMATION_TYPE_LEFT_TO_RIGHT);
		// Left-to-right enters from one parent width to the left (-100) and leaves one width to
		// the right (+100); top-down does the same with the height of 200.
		assertEquals("[1.0, -100.0, 0.0, 1.0, 0.0, 0.0]", Arrays.toString(ends(view.createAnimation(false))));
		assertEquals("[1.0, 0.0, 0.0, 1.0, 100.0, 0.0]", Arrays.toString(ends(view.createAnimation(true))));
		view.setBannerAnimation(AdViewBase.ANIMATION_TYPE_TOP_DOWN);
		assertEquals("[1.0, 0.0, -200.0, 1.0, 0.0, 0.0]", Arrays.toString(ends(view.createAnimation(false))));
		assertEquals("[1.0, 0.0, 0.0, 1.0, 0.0, 200.0]", Arrays.toString(ends(view.createAnimation(true))));
	}

	@Test
	public void unacceptedAnimationFallsBackToAnAcceptedOne() {
		// With no animation type set, none is created and loadAd starts no animation.
		assertNull(view.createAnimation(false));
		view.loadAd();
		assertNull(view.getAnimation());
		// Null, unknown names, a prefixed name and a name with a trailing space must all leave one
		// of the three accepted types, never the bad value or null.
		for (String bad : new String[] {null, "spin", "x" + AdViewBase.ANIMATION_TYPE_LEFT_TO_RIGHT, AdViewBase.ANIMATION_TYPE_FADE + " "}) {
			// Resetting to null first keeps a valid value left from the previous round from
			// passing the check.
			view.bannerAnimation = null;
			view.setBannerAnimation(bad);
			assertTrue(bad, Arrays.asList(AdViewBase.ANIMATION_TYPE_FADE, AdViewBase.ANIMATION_TYPE_LEFT_TO_RIGHT,
					AdViewBase.ANIMATION_TYPE_TOP_DOWN).contains(view.bannerAnimation));
			assertTrue(bad, view.createAnimation(true) != null);
		}
	}

	@Test
	public void placementAndBannerTypeKeepAcceptedValuesOnly() {
		// The defaults are saved because a rejected value resets to them, not to the last accepted
		// value.
		String placement = view.placementType, type = view.bannerType;
		view.setPlacementType(AdViewBase.PLACEMENT_TYPE_INTERSTITIAL);
		assertEquals(AdViewBase.PLACEMENT_TYPE_INTERSTITIAL, view.placementType);
		view.setPlacementType(AdViewBase.PLACEMENT_TYPE_INLINE);
		assertEquals(AdViewBase.PLACEMENT_TYPE_INLINE, view.placementType);
		for (String bad : new String[] {null, "popup"}) {
			view.setPlacementType(AdViewBase.PLACEMENT_TYPE_INTERSTITIAL);
			view.setPlacementType(bad);
			assertEquals(placement, view.placementType);
		}
		for (String t : new String[] {AdViewBase.BANNER_TYPE_RICH_MEDIA, AdViewBase.BANNER_TYPE_MEDIUM_RECTANGLE,
				AdViewBase.BANNER_TYPE_IN_APP_AD}) {
			view.setBannerType(t);
			assertEquals(t, view.bannerType);
		}
		// The image and text constants exist but are refused like null and unknown strings, so the
		// default comes back.
		for (String bad : new String[] {null, "video", AdViewBase.BANNER_TYPE_IMAGE, AdViewBase.BANNER_TYPE_TEXT}) {
			view.setBannerType(AdViewBase.BANNER_TYPE_RICH_MEDIA);
			view.setBannerType(bad);
			assertEquals(type, view.bannerType);
		}
	}
}
