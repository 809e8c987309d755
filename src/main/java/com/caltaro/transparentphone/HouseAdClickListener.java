/*
 * Records in the "shared.houseads" preferences that the promotion was clicked, which HouseAds
 * reads to stop offering it, then opens the store page for the promoted package.
 */
package com.caltaro.transparentphone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.caltaro.transparentphone.otherapps.StoreLauncher;

final class HouseAdClickListener implements DialogInterface.OnClickListener{
	private final Context context;
	
	HouseAdClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences prefs = context.getSharedPreferences("shared.houseads", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("shared.clicked", true);
		// commit writes synchronously, so the flag is stored before the store opens.
		editor.commit();
		StoreLauncher.openStore(context, "com.caltaro.megazoomcamera");
	}
}
