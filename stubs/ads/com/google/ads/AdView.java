// Stand-in for the AdMob SDK's AdView, which no registry serves. No ad service is reached: every
// load answers with a received blank banner, posted to the listener on the main thread.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad
{
	AdListener m_listener;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		setMinimumWidth(adSize.m_width);
		setMinimumHeight(adSize.m_height);
	}

	public void setAdListener(AdListener listener)
	{
		m_listener = listener;
	}

	// A destroyed view reaches its listener no more, not even with a load still on its way.
	public void destroy()
	{
		m_listener = null;
	}

	public void loadAd(AdRequest request)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if(m_listener != null)
					m_listener.onReceiveAd(AdView.this);
			}
		});
	}
}
