package com.drarelin.exhaustthing;

import android.location.Location;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

// Class used for displaying advertisements.
public class AdManager implements AdListener
{
	// Constants that define the position of the advertisement on the screen.
	final int VERTICAL_TOP = 0;
	/**
	 * show() takes a vertical value of 0 or 1 and a horizontal value of 2 to 4. Any other value
	 * adds no layout rule on that axis, and slideIn/slideOut then use no vertical offset.
	 */
	final int VERTICAL_BOTTOM = 1;
	final int HORIZONTAL_LEFT = 2;
	final int HORIZONTAL_CENTER = 3;
	final int HORIZONTAL_RIGHT = 4;

	// The Android Ads SDK interface.
	AdView m_adView;

	// AdRequest used to display ads from Google.
	AdRequest m_adRequest;

	// Parent activity.
	Main m_main;

    /**
     * This comes from LocationManager.getLastKnownLocation, so it is null when no network fix is
     * cached. It is attached unchanged to every ad request.
     */
    Location m_location;

	// Vertical position of the advertisement on the screen.
	int m_verticalPosition;

	// Horizontal position of the advertisement on the screen.
	int m_horizontalPosition;

	// Flag used for tracking if the advertisement is currently being shown.
	boolean m_isShowing;

	// Flag used for tracking if the advertisement is currently loaded.
	boolean m_isAdLoaded;

	// Flag used to track if the advertisement should be shown when it loads.
	boolean m_slideInOnLoad;

	// Flag used to track if the advertisement view has been added to the layout.
	boolean m_isAddedToLayout;

	// Flag used to track if the advertisement should be shown the next time onResume is called.
	boolean m_showOnResume;

	// The publisher ID associated with the game.
	String m_publisherId;

	// Constructor.
	public AdManager(Main main, Location location)
	{
		// Only references are stored here. m_adView stays null until initialize() runs, so
		// getView() returns null before then.
		m_main = main;
        m_location = location;
		m_showOnResume = false;
		m_isAdLoaded = false;
		m_slideInOnLoad = false;
	}

	// Sets up the view and AdRequest instance.
	public void initialize(String publisherId)
	{
		// Cache the publisher ID.
		m_publisherId = publisherId;

		// Set up advertisement view position.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// These rules match the top/center values stored below. A later show(VERTICAL_TOP,
		// HORIZONTAL_CENTER) therefore keeps these parameters instead of rebuilding them.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Store advertisement view position member variables.
		m_verticalPosition = VERTICAL_TOP;
		m_horizontalPosition = HORIZONTAL_CENTER;

		// Set up ad request.
		m_adRequest = new AdRequest();
        // The same request object is reused when onResume() reloads into a new view.
        m_adRequest.setLocation(m_location);

		// Set up advertisement view.
		m_adView = new AdView(m_main, AdSize.BANNER, m_publisherId);
		m_adView.setLayoutParams(layoutParams);
		m_adView.setAdListener(this);
		// The view starts hidden and only slideIn() makes it visible, so a finished load alone
		// never shows the ad.
		m_adView.setVisibility(View.GONE);

		// Make the advertisement view focusable.
		m_adView.setFocusable(true);
		m_adView.setFocusableInTouchMode(true);

		// Add advertisement view to application layout.
		m_main.m_layout.addView(m_adView);

		// Load advertisement.
		m_adView.loadAd(m_adRequest);
	}

	// Returns the advertisement view.
	public View getView()
	{
		return m_adView;
	}

	// Shows the advertisement.
	// This method will slide the advertisement in from the edge of the screen if it is not already
	// visible.  If the ad has not loaded when this method is called, it will do a slide in animation
	// once the advertisement has loaded successfully.
	// vPos: The vertical position of the advertisement on the screen.
	// hPos: The horizontal position of the advertisement on the screen.
	public void show(int vPos, int hPos)
	{
		// Layout parameters are rebuilt only when the position changes. Repeating the current
		// position leaves the view's layout untouched.
		if(vPos != m_verticalPosition || hPos != m_horizontalPosition)
		{
			m_verticalPosition = vPos;
			m_horizontalPosition = hPos;

			// Set up advertisement view position.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Setup vertical position rules.
			switch(m_verticalPosition)
			{
			case VERTICAL_TOP:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;
			case VERTICAL_BOTTOM:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;
			default:
				break;
			}

			// Setup horizontal position rules.
			switch(m_horizontalPosition)
			{
			case HORIZONTAL_LEFT:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case HORIZONTAL_CENTER:
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case HORIZONTAL_RIGHT:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			default:
				break;
			}

			// Set ad view parameters.
			m_adView.setLayoutParams(layoutParams);
		}

		// Slide the advertisement in if it is not currently showing.
		if(!m_isShowing)
		{
			// Before the first onReceiveAd, the slide-in is only deferred. Repeated calls just
			// leave the flag set.
			if(m_isAdLoaded)
			{
				// Slide the advertisement in immediately.
				slideIn();
			}
			else
			{
				// Set the advertisement to slide in when it loads.
				m_slideInOnLoad = true;
			}
		}
	}

	// Hides the advertisement.
	// This method will slide the advertisement out to the edge of the screen if it is currently
	// visible.
	public void hide()
	{
		// Cancel any scheduled slide in on load.
		m_slideInOnLoad = false;

		// Slide the advertisement out if it is currently showing.
		if(m_isShowing)
		{
			// Slide the ad out immediately.
			slideOut();
		}
	}

	// Returns true if the advertisement is currently being shown.
	public boolean isShowing()
	{
		return m_isShowing;
	}

	/**
	 * The ad moves from one view height beyond its edge back to its laid-out place over 250 ms.
	 * For example, at the top, Y goes from -1.0 of its own height to 0. With no recognised
	 * vertical position, startY stays 0 and the ad appears without moving.
	 */
	private void slideIn()
	{
		// Create a linear interpolator for the animation.
		LinearInterpolator interpolator = new LinearInterpolator();

		// Create a translate animation (slide in animation).
		float startY = 0.0f;
		switch(m_verticalPosition)
		{
		case VERTICAL_TOP:
			startY = -1.0f;
			break;
		case VERTICAL_BOTTOM:
			startY = 1.0f;
			break;
		default:
			break;
		}

		TranslateAnimation slideInAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, startY,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

		// Set the interpolator of the animation.
		slideInAnim.setInterpolator(interpolator);

		// Set the duration of the animation (in milliseconds).
		slideInAnim.setDuration(250);

		// Clear any existing animation on the view and set the slide in animation.
		m_adView.clearAnimation();
		// Visibility and m_isShowing are set when the animation starts, not when it ends, so
		// show() during the slide does nothing further.
		m_adView.startAnimation(slideInAnim);

		// Set the ad view to visible.
		m_adView.setVisibility(View.VISIBLE);

		// Set the showing flag in this class.
		m_isShowing = true;
	}

	/**
	 * m_isShowing is cleared at once, but the view stays VISIBLE for the 250 ms slide. It becomes
	 * GONE only in onAnimationEnd.
	 */
	private void slideOut()
	{
		// Create a linear interpolator for the animation.
		LinearInterpolator interpolator = new LinearInterpolator();

		// Create a translate animation (slide out animation).
		float endY = 0.0f;
		switch(m_verticalPosition)
		{
		case VERTICAL_TOP:
			endY = -1.0f;
			break;
		case VERTICAL_BOTTOM:
			endY = 1.0f;
			break;
		default:
			break;
		}

		TranslateAnimation slideOutAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, endY);

		// Set the interpolator of the animation.
		slideOutAnim.setInterpolator(interpolator);

		// Set the duration of the animation (in milliseconds).
		slideOutAnim.setDuration(250);

		// Set animation listener (used to hide the ad view at the end of the animation).
		slideOutAnim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation) { };

			public void onAnimationRepeat(Animation animation) { };

			public void onAnimationEnd(Animation animation)
			{
				// Hide the advertisement.
				m_adView.setVisibility(View.GONE);
			}
		});

		// Clear any existing animation on the view and set the slide out animation.
		m_adView.clearAnimation();
		m_adView.startAnimation(slideOutAnim);

		// Set the showing flag in this class.
		m_isShowing = false;
	}

	public void onDismissScreen(Ad ad)
	{
	}

	/**
	 * Nothing is reset here, so a pending slide-in stays pending until a later onReceiveAd.
	 */
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
	{
	}

	/**
	 * After this, the next show() defers to onReceiveAd instead of sliding in the old ad.
	 */
	public void onLeaveApplication(Ad ad)
	{
		// Advertisement is no longer valid.
		m_isAdLoaded = false;
	}

	public void onPresentScreen(Ad ad)
	{
	}

	public void onReceiveAd(Ad ad)
	{
		// Set advertisement loaded flag.
		m_isAdLoaded = true;

		// Slide the advertisement in if requested.
		if(m_slideInOnLoad)
		{
			slideIn();
			// The request is cleared so later ad refreshes on the same view do not slide it in
			// again.
			m_slideInOnLoad = false;
		}
	}

	/**
	 * Records whether the ad was up, for onResume() to restore.
	 */
	public void onPause()
	{
		// Set show on resume flag.
		if(m_isShowing)
		{
			m_showOnResume = true;
		}
		else
		{
			m_showOnResume = false;
		}
	}

	/**
	 * The ad view is replaced rather than reused. The stored position and publisher ID carry over
	 * to the new view.
	 */
	public void onResume()
	{
		// Remove ad view from layout and destroy it.
		m_main.m_layout.removeView(m_adView);
		if(m_adView != null)
			m_adView.destroy();
		m_adView = null;

		// Create new ad view.
		// Set up advertisement view position.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Setup vertical position rules.
		switch(m_verticalPosition)
		{
		case VERTICAL_TOP:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		case VERTICAL_BOTTOM:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		default:
			break;
		}

		// Setup horizontal position rules.
		switch(m_horizontalPosition)
		{
		case HORIZONTAL_LEFT:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case HORIZONTAL_CENTER:
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case HORIZONTAL_RIGHT:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		default:
			break;
		}

		// Set up advertisement view.
		m_adView = new AdView(m_main, AdSize.BANNER, m_publisherId);
		m_adView.setLayoutParams(layoutParams);
		m_adView.setAdListener(this);
		m_adView.setVisibility(View.GONE);

		// Add advertisement view to application layout.
		m_main.m_layout.addView(m_adView);

		// Load advertisement.
		m_adView.loadAd(m_adRequest);

		// Clear required onReceive state variable.
		m_isAdLoaded = false;
		// Both flags are reset so show() below sees a hidden, unloaded ad. It therefore defers the
		// slide-in until the new view's onReceiveAd.
		m_isShowing = false;

		// Show advertisement if requested.
		if(m_showOnResume)
		{
			// The position is unchanged here, so show() skips the layout rebuild and only
			// schedules the slide-in.
			show(m_verticalPosition, m_horizontalPosition);
		}
	}

	public void onDestroy()
	{
	}
}
