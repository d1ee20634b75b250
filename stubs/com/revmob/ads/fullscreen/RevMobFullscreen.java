// Stand-in for the RevMob ad service: a fullscreen ad, received and displayed as soon as it is shown.
package com.revmob.ads.fullscreen;

import com.revmob.RevMobAdsListener;

public class RevMobFullscreen {
	private final RevMobAdsListener listener;

	public RevMobFullscreen(RevMobAdsListener listener) {
		this.listener = listener;
	}

	public void show() {
		listener.onRevMobAdReceived();
		listener.onRevMobAdDisplayed();
	}
}
