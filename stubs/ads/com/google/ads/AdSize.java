// Stand-in for the AdMob SDK's AdSize, which no registry serves: only what AdManager uses.
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);

	final int m_width, m_height;

	AdSize(int width, int height)
	{
		m_width = width;
		m_height = height;
	}
}
