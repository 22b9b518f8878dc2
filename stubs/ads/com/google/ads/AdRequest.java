// Stand-in for the AdMob SDK's AdRequest, which no registry serves: only what AdManager uses.
package com.google.ads;

import android.location.Location;

public class AdRequest
{
	// No load fails here, so no code is ever given.
	public enum ErrorCode
	{
	}

	Location m_location;

	public void setLocation(Location location)
	{
		m_location = location;
	}
}
