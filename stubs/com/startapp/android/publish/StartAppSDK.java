// Stand-in for the StartApp ad SDK's entry point (stubs/, see README): there is nothing to set up.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
	public static void init(Context context, String developerId, String appId, boolean returnAds) {
	}
}
