// Stand-in for the AdMob SDK's Ad, which no registry serves: only what AdManager uses.
package com.google.ads;

public interface Ad
{
}
