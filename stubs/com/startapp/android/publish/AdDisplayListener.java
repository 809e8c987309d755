// Stand-in for the StartApp ad SDK's display listener (stubs/, see README).
package com.startapp.android.publish;

public interface AdDisplayListener {
	void adDisplayed(Ad ad);

	void adClicked(Ad ad);

	void adHidden(Ad ad);

	void adNotDisplayed(Ad ad);
}
