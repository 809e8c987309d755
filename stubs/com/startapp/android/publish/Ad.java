// Stand-in for the StartApp ad SDK's Ad (stubs/, see README): no ad network is reached from here.
package com.startapp.android.publish;

public class Ad {
	boolean ready = false;

	public boolean isReady() {
		return ready;
	}
}
