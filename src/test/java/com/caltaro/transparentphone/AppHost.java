/*
 * Test base that stands in for the system around MenuActivity and CameraService. Before each test
 * it declares a camera, registers camera 0's info, creates the service and routes bindService to
 * its binder. After each test it waits for the menu's helper threads to end, then destroys the
 * service. Subclasses call launch, then poll with waitFor, which keeps idling the main looper so
 * posted work and service replies are delivered.
 */
package com.caltaro.transparentphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Button;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/**
 * Does the system's part for tests that run the menu with its service: a device with a camera
 * (orientation 90), the binding to a created CameraService, and the end of the menu's sender
 * threads, which would otherwise reach the next test's service.
 */
public abstract class AppHost {
	CameraService service;
	ActivityController<MenuActivity> controller;
	MenuActivity menu;

	@Before
	public void startHost() {
		Application app = RuntimeEnvironment.getApplication();
		// Without this feature MenuActivity shows a toast and finishes, as MenuActivityTest
		// checks.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		// Camera 0 facing with orientation 90 is what automatic rotation combines with the
		// display's rotation.
		ShadowCamera.addCameraInfo(0, info);
		service = Robolectric.buildService(CameraService.class).create().get();
		// Any bindService for CameraService gets this binder, so the menu talks to the same
		// service instance the test inspects.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CameraService.class), service.onBind(null));
	}

	@After
	public void stopHost() throws Exception {
		// Matches any live stack frame in a nested or anonymous class of MenuActivity; the "$"
		// limits it to those classes.
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(MenuActivity.class.getName() + "$")));
		// Ends the frame loop, which spins until releaseResources stops it.
		service.onDestroy();
	}

	/** MenuActivity as the launcher starts it. */
	MenuActivity launch() {
		// setup drives create, start, postCreate, resume and visible, so the views exist and the
		// service binding has been requested.
		controller = Robolectric.buildActivity(MenuActivity.class).setup();
		return menu = controller.get();
	}

	Button button() {
		return menu.findViewById(R.id.button1);
	}

	/** MenuActivity's own preferences. */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MenuActivity", Activity.MODE_PRIVATE);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 250 rounds of 20 ms, about 5 seconds. Each round idles the main looper so
		// messages posted by other threads get handled. A condition still false at the end fails
		// the test.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
