package com.drarelin.exhaustthing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Does the engine's part: calls the AdManager that ApplicationListener handed it in init.
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest extends Harness
{
	AdManager ads;

	@Before
	public void launchGame() throws Exception
	{
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(12.5);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		launchWithPack();
		Field field = ApplicationListener.class.getDeclaredField("m_adManager");
		field.setAccessible(true);
		ads = (AdManager)field.get(listener);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertRules(View view, Integer... verbs)
	{
		int[] rules = ((RelativeLayout.LayoutParams)view.getLayoutParams()).getRules();
		for(int verb = 0; verb < rules.length; verb++)
			assertEquals("rule "+verb, Arrays.asList(verbs).contains(verb), rules[verb] != 0);
	}

	@Test
	public void initializeAddsOneHiddenBannerAtTheTopCentreAndLoadsIt()
	{
		assertEquals(12.5, ads.m_location.getLatitude(), 0);
		int children = main.m_layout.getChildCount();
		ads.initialize("publisher");
		assertEquals(children+1, main.m_layout.getChildCount());
		View banner = main.m_layout.getChildAt(children);
		assertTrue(banner instanceof AdView);
		assertEquals(View.GONE, banner.getVisibility());
		assertRules(banner, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL);
		assertFalse(ads.m_isAdLoaded);
		idle();
		assertTrue(ads.m_isAdLoaded);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void showBeforeTheAdArrivesSlidesInWhenItComes()
	{
		ads.initialize("publisher");
		ads.show(0, 3);
		assertFalse(ads.isShowing());
		assertEquals(View.GONE, ads.getView().getVisibility());
		idle();
		assertTrue(ads.isShowing());
		assertEquals(View.VISIBLE, ads.getView().getVisibility());
	}

	@Test
	public void showAfterTheAdArrivedSlidesInAtOnceAtItsPosition()
	{
		ads.initialize("publisher");
		idle();
		ads.show(1, 2);
		assertTrue(ads.isShowing());
		assertEquals(View.VISIBLE, ads.getView().getVisibility());
		assertRules(ads.getView(), RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT);
		ads.show(0, 4);
		assertRules(ads.getView(), RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT);
		ads.show(7, 9);
		assertRules(ads.getView());
	}

	@Test
	public void hideSlidesOutAndIsGoneWhenTheAnimationEnds()
	{
		ads.initialize("publisher");
		idle();
		ads.show(0, 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ads.hide();
		assertFalse(ads.isShowing());
		assertEquals(View.VISIBLE, ads.getView().getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, ads.getView().getVisibility());
	}

	@Test
	public void afterLeavingTheApplicationShowWaitsForANewAd()
	{
		ads.initialize("publisher");
		idle();
		ads.onLeaveApplication(ads.m_adView);
		ads.show(0, 3);
		assertFalse(ads.isShowing());
		ads.onReceiveAd(ads.m_adView);
		assertTrue(ads.isShowing());
	}

	@Test
	public void aBannerReplacedOnResumeNoLongerReachesTheManager()
	{
		ads.initialize("publisher");
		idle();
		AdView first = ads.m_adView;
		ads.onPause();
		ads.onResume();
		idle();
		ads.onLeaveApplication(ads.m_adView);
		// The replaced banner refreshes, as a live one does.
		first.loadAd(ads.m_adRequest);
		idle();
		assertFalse(ads.m_isAdLoaded);
	}

	@Test
	public void pauseAndResumeReplaceTheBannerAndShowItAgainOnlyIfItWasShowing() throws Exception
	{
		reportSurface(width, height);
		ads.initialize("publisher");
		ads.show(0, 3);
		frames(3);
		View first = ads.getView();
		assertTrue(ads.isShowing());

		controller.pause();
		controller.resume();
		reportSurface(width, height);
		assertEquals(-1, main.m_layout.indexOfChild(first));
		assertNotSame(first, ads.getView());
		assertTrue(main.m_layout.indexOfChild(ads.getView()) >= 0);
		assertEquals(View.GONE, ads.getView().getVisibility());
		frames(3);
		assertEquals(View.VISIBLE, ads.getView().getVisibility());

		ads.hide();
		controller.pause();
		controller.resume();
		reportSurface(width, height);
		frames(3);
		assertFalse(ads.isShowing());
		assertEquals(View.GONE, ads.getView().getVisibility());
	}
}
