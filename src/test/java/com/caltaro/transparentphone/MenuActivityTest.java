package com.caltaro.transparentphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1 and 7 to 10: the menu screen, the prompts after turning the overlay off, the rating
 * dialogs, the other-apps row and the house ad.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest extends AppHost {

	@Test
	public void opensWithTheSavedSettings() {
		// With empty preferences the menu shows Start, progress 105 and automatic rotation.
		launch();
		assertEquals("Start", button().getText().toString());
		assertEquals(105, ((SeekBar) menu.findViewById(R.id.seekBar1)).getProgress());
		assertEquals(0, ((Spinner) menu.findViewById(R.id.spinner1)).getSelectedItemPosition());

		// Saved transparency 200 shows as progress 180, 20 less, and 180 degrees as spinner
		// position 3.
		prefs().edit().putBoolean("STARTED", true).putInt("TRANSPARNECY", 200).putInt("ROTATION", 180).commit();
		launch();
		assertEquals("Stop", button().getText().toString());
		assertEquals(180, ((SeekBar) menu.findViewById(R.id.seekBar1)).getProgress());
		assertEquals(3, ((Spinner) menu.findViewById(R.id.spinner1)).getSelectedItemPosition());

		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void withoutACameraItSaysSoAndFinishes() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		launch();
		assertEquals("Camera not found.", ShadowToast.getTextOfLatestToast());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void promptsAfterTurningOff() {
		// STARTED makes the button read Stop, so the first click turns the overlay off.
		prefs().edit().putBoolean("STARTED", true).commit();
		launch();
		// First stop: the ad stand-in loads and shows an interstitial.
		button().performClick();
		// ADD_TIME is written when the ad is shown.
		assertTrue(prefs().contains("ADD_TIME"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Each stop raises STARTS_COUNTER by one.
		assertEquals(1, prefs().getInt("STARTS_COUNTER", 0));

		// Within 30 s of it: the rating prompt.
		stopAgain();
		// Because the last ad was under 30 seconds ago, the stop shows the rating prompt instead.
		assertRatingPromptShown();
		assertEquals(2, prefs().getInt("STARTS_COUNTER", 0));

		// At an odd count above 1 the rating prompt comes before an ad that is due.
		prefs().edit().putInt("STARTS_COUNTER", 3).putLong("ADD_TIME", 0).commit();
		stopAgain();
		assertRatingPromptShown();
		// ADD_TIME still 0 shows that no ad was shown with the rating prompt.
		assertEquals(0, prefs().getLong("ADD_TIME", -1));

		prefs().edit().putBoolean("RATED", true).putInt("STARTS_COUNTER", 5).commit();
		stopAgain();
		// Once RATED is set, no prompt is showing at count 6.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(6, prefs().getInt("STARTS_COUNTER", 0));
	}

	@Test
	public void ratingDialogs() {
		Application app = RuntimeEnvironment.getApplication();
		// Count 3 with STARTED set makes the first click a stop that leads to the rating prompt.
		prefs().edit().putBoolean("STARTED", true).putInt("STARTS_COUNTER", 3).commit();
		launch();
		button().performClick();
		click(DialogInterface.BUTTON_POSITIVE, "Do you like our app?");
		click(DialogInterface.BUTTON_POSITIVE, "Would you rate it in the store?");
		assertTrue(prefs().getBoolean("RATED", false));
		// Yes twice marks the app rated and opens its own store page.
		assertStore("com.caltaro.transparentphone", shadowOf(app).getNextStartedActivity());

		prefs().edit().putBoolean("RATED", false).putInt("STARTS_COUNTER", 3).commit();
		stopAgain();
		click(DialogInterface.BUTTON_NEGATIVE, "Do you like our app?");
		// Answering no also sets RATED, so the prompt is not asked again.
		assertTrue(prefs().getBoolean("RATED", false));
		click(DialogInterface.BUTTON_POSITIVE, "Tell us by e-mail what to improve.");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		// The feedback goes out as a chooser around a SEND of type message/rfc822.
		assertArrayEquals(new String[] {"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// Where nothing can send it.
		shadowOf(app).checkActivities(true);
		// The earlier click dismissed this dialog, so it is shown again to click once more.
		ShadowAlertDialog.getLatestAlertDialog().show();
		click(DialogInterface.BUTTON_POSITIVE, "Tell us by e-mail what to improve.");
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherAppsRowOpensTheirStorePages() {
		launch();
		// The first view opens the first listed package.
		menu.findViewById(R.id.iv_othergames1).performClick();
		assertStore("com.caltaro.megazoomcamera", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The second view is hidden because the list has no package for it.
		assertEquals(View.GONE, menu.findViewById(R.id.iv_othergames2).getVisibility());
	}

	@Test
	public void houseAdIsOverAndItsButtonOpensTheStore() {
		launch();
		// Its promo ended on 2015-07-05.
		assertFalse(HouseAds.shouldShowHouseAd(menu));
		// The listener does not use the dialog argument, so null is enough here.
		new HouseAdClickListener(menu).onClick(null, DialogInterface.BUTTON_POSITIVE);
		// The click is recorded in the house-ad preferences before the store opens.
		assertTrue(menu.getSharedPreferences("shared.houseads", Context.MODE_PRIVATE).getBoolean("shared.clicked", false));
		assertStore("com.caltaro.megazoomcamera", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Start, then stop again: the stop shows the next prompt. */
	private void stopAgain() {
		// The first click starts the overlay and the second stops it, and each stop raises the
		// counter.
		button().performClick();
		button().performClick();
	}

	private static void assertRatingPromptShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Do you like our app?", shadowOf(dialog).getMessage().toString());
		// Dismissing leaves no dialog showing for later checks.
		dialog.dismiss();
	}

	private static void click(int button, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Idling runs what the click posted, such as the next dialog or a started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertStore(String packageName, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + packageName, intent.getDataString());
	}
}
