/*
 * Wires a row of image views, each to the store page of one package from a string array resource,
 * and opens store pages by package name. The view ids must be set before loadOtherGames runs,
 * because the list starts empty.
 */
package com.caltaro.transparentphone.otherapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.caltaro.transparentphone.R;

/**
 * Opens store pages, and fills the row of the maker's other apps from R.array.other_apps.
 */
public final class StoreLauncher {
	/**
	 * Empty until setOtherGamesViewIds, so loadOtherGames touches no view before then.
	 */
	private static int[] otherGamesViewIds = new int[0];

	public static void setOtherGamesViewIds(int[] viewIds) {
		// The array is kept as given, so later changes to it by the caller show here.
		otherGamesViewIds = viewIds;
	}

	/**
	 * Each view opens the store page of the app at its place in the list; views beyond the list
	 * are hidden.
	 */
	public static void loadOtherGames(final Activity activity) {
		String[] packages = activity.getResources().getStringArray(R.array.other_apps);
		for(int i=0; i<otherGamesViewIds.length; i++) {
			View view = activity.findViewById(otherGamesViewIds[i]);
			// With three view ids and one package, the first view opens that package and the other
			// two are set to GONE.
			if(i>=packages.length) {
				view.setVisibility(View.GONE);
				continue;
			}
			final String packageName = packages[i];
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openStore(activity, packageName);
				}
			});
		}
	}

	public static void openStore(Context context, String packageName) {
		// Builds a market: URI; startActivity throws if no installed app handles it.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}
}
