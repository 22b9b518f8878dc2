// Stand-in for the AdMob SDK's AdRequest, which no registry serves: only what AdManager uses.
package com.google.ads;

import android.location.Location;

public class AdRequest
{
	public enum ErrorCode
	{
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
	}

	Location m_location;

	public void setLocation(Location location)
	{
		m_location = location;
	}
}
