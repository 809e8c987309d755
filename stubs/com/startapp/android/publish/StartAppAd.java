// Stand-in for the StartApp ad SDK's interstitial (stubs/, see README): a load makes an ad ready at
// once, and showing it uses it up. No ad network is reached and nothing is drawn.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd extends Ad {

	public StartAppAd(Context context) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
	}

	public void loadAd() {
		ready = true;
	}

	/**
	 * Calls onReceiveAd before returning and never calls onFailedToReceiveAd, whereas the real SDK
	 * reports only after the network answers.
	 */
	public void loadAd(AdEventListener listener) {
		loadAd();
		listener.onReceiveAd(this);
	}

	public boolean showAd(AdDisplayListener listener) {
		if (!ready) {
			listener.adNotDisplayed(this);
			return false;
		}
		ready = false;
		listener.adDisplayed(this);
		return true;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onBackPressed() {
	}
}
