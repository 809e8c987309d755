/*
 * Tests CameraService as driven from the menu screen. start clicks the button and waits for the
 * overlay. surface plays the preview's surface callbacks so the buffer is sized and the preview
 * starts. frame pushes one NV21 frame and waits for the decoded bitmap. select picks a rotation
 * and waits for the service to receive it. Because the service works apart from the test thread,
 * every check of service state goes through waitFor.
 */
package com.caltaro.transparentphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 2 to 6: the menu drives CameraService through its Messenger; the test does the system's
 * part (the binding, the preview surface's callbacks and the camera's frames).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest extends AppHost {

	@Before
	public void setUp() {
		// Every test begins with the menu launched and bound.
		launch();
	}

	@Test
	public void startAndStopTheOverlay() throws Exception {
		Camera camera = start();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Transparent Camera", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(menu.getString(R.string.turn_off_transparent_camera),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MenuActivity.class.getName(), tap.getComponent().getClassName());
		// This extra makes a notification tap turn the overlay off rather than just open the menu.
		assertTrue(tap.getBooleanExtra(MenuActivity.BUNDLE_REMOVE_CAMERA, false));
		assertFalse(shadowOf(camera).isReleased());
		// The drawer's parent is the view added to the window manager; its first child is the
		// preview surface.
		View overlay = (View) CameraService.cameraDrawer.getParent();
		assertTrue(overlayViews().contains(overlay));
		assertEquals("Stop", button().getText().toString());

		button().performClick();
		// The stop is not finished when performClick returns, so the test polls for the camera
		// release.
		waitFor(() -> shadowOf(camera).isReleased());
		assertFalse(overlayViews().contains(overlay));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("Start", button().getText().toString());
	}

	@Test
	public void framesAreDecodedTranslucentAndTheBufferIsQueuedAgain() throws Exception {
		Camera camera = start();
		surface(camera, 640, 480);
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());
		// 640 * 480 * 3 / 2 = 460800 bytes, one frame of NV21.
		assertEquals(640 * 480 * 3 / 2, shadowOf(camera).getAddedCallbackBuffers().get(0).length);

		// NV21 red, then green: the second frame arrives only because refresh queued the buffer.
		assertColour(125, 254, 1, 0, frame(camera, solid(640, 480, 76, 85, 255)).getPixel(5, 5));
		// Two queued buffers: the one from surfaceChanged plus the one refresh queued after the
		// first decoded frame.
		assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());
		// Alpha 125 comes from the menu's default seek bar progress 105 plus 20, the same offset
		// that turns 180 into 200 below.
		assertColour(125, 0, 255, 2, frame(camera, solid(640, 480, 150, 44, 21)).getPixel(5, 5));
	}

	@Test
	public void transparencyAndRotationReachTheRunningOverlay() throws Exception {
		Camera camera = start();
		surface(camera, 640, 480);

		SeekBar seekBar = menu.findViewById(R.id.seekBar1);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		// Plays the three listener calls a user's drag makes; the value is saved and sent only
		// after tracking stops.
		listener.onStartTrackingTouch(seekBar);
		listener.onProgressChanged(seekBar, 180, true);
		listener.onStopTrackingTouch(seekBar);
		// Progress 180 is stored as 180 + 20 = 200.
		assertEquals(200, prefs().getInt("TRANSPARNECY", 0));
		// The new value reaches the service's static field through the Messenger, so the test
		// waits for it.
		waitFor(() -> ReflectionHelpers.<Integer>getStaticField(CameraService.class, "transparency") == 200);
		assertEquals(200, Color.alpha(frame(camera, solid(640, 480, 128, 128, 128)).getPixel(0, 0)));

		// Spinner position 0 is automatic and is saved as Integer.MIN_VALUE; positions 1 to 4 are
		// 0, 90, 180 and 270 degrees.
		int[] degrees = {Integer.MIN_VALUE, 0, 90, 180, 270};
		// Walking down from 4 makes every selection differ from the spinner's current position 0,
		// so each one fires the listener.
		for (int position = 4; position >= 0; position--) {
			select(position);
			assertEquals(degrees[position], prefs().getInt("ROTATION", 1));
		}
		// At 90 degrees the sides swap: 640x480 comes back as 480x640.
		select(2);
		Bitmap rotated = frame(camera, solid(640, 480, 128, 128, 128));
		assertEquals(480, rotated.getWidth());
		assertEquals(640, rotated.getHeight());
	}

	@Test
	public void notificationTapTurnsTheOverlayOffThenPrompts() throws Exception {
		Camera camera = start();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		notification.contentIntent.send();
		// The PendingIntent's activity is delivered to the running menu as a new intent, as the
		// system would.
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		controller.newIntent(tap);
		waitFor(() -> shadowOf(camera).isReleased());
		assertEquals("Start", button().getText().toString());
		// Right after the stop no ad has been recorded; only after a second of main-looper time is
		// ADD_TIME written, so the prompt is posted with a delay.
		assertFalse(prefs().contains("ADD_TIME"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(prefs().contains("ADD_TIME"));
	}

	@Test
	public void decodeGivesColoursAndAlpha() {
		// Four 2x2 blocks: red, green, blue and grey.
		byte[] nv21 = new byte[8 * 2 * 3 / 2];
		// Y, U and V per block. The 16 Y bytes come first, then one V,U pair for each 2x2 block.
		int[][] yuv = {{76, 85, 255}, {150, 44, 21}, {29, 255, 107}, {128, 128, 128}};
		for (int block = 0; block < 4; block++) {
			// In rows of 8 pixels, offsets 0, 1, 8 and 9 from column 2 * block are the block's
			// four pixels.
			for (int i : new int[] {0, 1, 8, 9}) {
				nv21[2 * block + i] = (byte) yuv[block][0];
			}
			// NV21 stores V before U.
			nv21[16 + 2 * block] = (byte) yuv[block][2];
			nv21[17 + 2 * block] = (byte) yuv[block][1];
		}
		// Width 8, height 2; alpha 200 passed as a byte must come back as 200 in every pixel.
		int[] argb = CameraService.decodeYuv420sp(nv21, new int[16], 8, 2, (byte) 200);
		int[] expected = {Color.argb(200, 254, 1, 0), Color.argb(200, 0, 255, 2),
				Color.argb(200, 0, 1, 254), Color.argb(200, 128, 128, 128)};
		for (int block = 0; block < 4; block++) {
			for (int i : new int[] {0, 1, 8, 9}) {
				// Hex strings make a failing assertion show the whole ARGB value.
				assertEquals(Integer.toHexString(expected[block]), Integer.toHexString(argb[2 * block + i]));
			}
		}
	}

	@Test
	public void rotationsMapThePixelsAndAutomaticFollowsCameraAndDisplay() throws Exception {
		// Full opacity keeps premultiplied storage from altering the greys, so they compare
		// exactly.
		prefs().edit().putInt("TRANSPARNECY", 255).commit();
		Camera camera = start();
		// A 4x2 preview makes the buffer exactly the 12 bytes of nv21 below.
		surface(camera, 4, 2);
		// Pixel i of the 4x2 frame has grey level 20 * (i + 1).
		byte[] nv21 = {20, 40, 60, 80, 100, 120, (byte) 140, (byte) 160, (byte) 128, (byte) 128, (byte) 128, (byte) 128};
		// Expected greys, read row by row, for 0, 90, 180 and 270 degrees. At 90 the output is 2
		// wide and 4 tall, and its first row is the first column read bottom up: 100, 20.
		int[][] maps = {
				{20, 40, 60, 80, 100, 120, 140, 160},
				{100, 20, 120, 40, 140, 60, 160, 80},
				{160, 140, 120, 100, 80, 60, 40, 20},
				{80, 160, 60, 140, 40, 120, 20, 100}};
		// Positions 1 to 4 select 0, 90, 180 and 270 degrees, matching maps[position - 1].
		for (int position = 1; position <= 4; position++) {
			select(position);
			assertArrayEquals(maps[position - 1], greys(frame(camera, nv21)));
		}

		// Automatic, camera 90 and display 0: 90 degrees.
		select(0);
		// Automatic follows camera 90 and display 0, which gives the 90-degree map.
		assertArrayEquals(maps[1], greys(frame(camera, nv21)));
		// Camera 90 and display 180: (90 - 180 + 360) % 360 = 270 degrees.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		// No reselection is needed: automatic rotation is worked out again with the display's
		// current rotation when the next frame arrives.
		assertArrayEquals(maps[3], greys(frame(camera, nv21)));
	}

	private Camera start() throws Exception {
		button().performClick();
		// cameraDrawer is set once the overlay exists, so it marks the end of start.
		waitFor(() -> CameraService.cameraDrawer != null);
		return ReflectionHelpers.getStaticField(CameraService.class, "camera");
	}

	/** What the system does once the overlay's preview surface exists. */
	private void surface(Camera camera, int width, int height) {
		// The preview size must be set before surfaceChanged, since CameraPreview sizes its buffer
		// from the camera parameters.
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(width, height);
		camera.setParameters(parameters);
		SurfaceView preview = (SurfaceView) ((ViewGroup) CameraService.cameraDrawer.getParent()).getChildAt(0);
		SurfaceHolder holder = preview.getHolder();
		// Calls every registered callback, CameraPreview's among them, first created and then
		// changed. The 1x1 size passed in is not used for the buffer.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.TRANSLUCENT, 1, 1);
		}
	}

	private Bitmap frame(Camera camera, byte[] nv21) throws Exception {
		// Idling first lets pending messages, such as a new rotation, land before the frame.
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the bitmap lets the wait tell this frame's result from the previous one.
		CameraService.cameraDrawer.bitmap = null;
		shadowOf(camera).invokePreviewCallback(nv21);
		waitFor(() -> CameraService.cameraDrawer.bitmap != null);
		return CameraService.cameraDrawer.bitmap;
	}

	private void select(int position) throws Exception {
		Spinner spinner = menu.findViewById(R.id.spinner1);
		spinner.setSelection(position);
		int degrees = MenuActivity.orientationToDegrees(position);
		waitFor(() -> ReflectionHelpers.<Integer>getStaticField(CameraService.class, "rotation") == degrees);
	}

	private static byte[] solid(int width, int height, int y, int u, int v) {
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, 0, width * height, (byte) y);
		// After the Y plane, each pair is V then U, one pair per 2x2 block.
		for (int i = width * height; i < nv21.length; i += 2) {
			nv21[i] = (byte) v;
			nv21[i + 1] = (byte) u;
		}
		return nv21;
	}

	private static int[] greys(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// With U and V at 128 the decoded pixel is grey, so red alone gives the level.
			pixels[i] = Color.red(pixels[i]);
		}
		return pixels;
	}

	/** The bitmap keeps its colours premultiplied, so they may come back a little off. */
	private static void assertColour(int alpha, int red, int green, int blue, int pixel) {
		assertEquals(alpha, Color.alpha(pixel));
		assertEquals(red, Color.red(pixel), 3);
		assertEquals(green, Color.green(pixel), 3);
		assertEquals(blue, Color.blue(pixel), 3);
	}

	private List<View> overlayViews() {
		// The views currently added to the service's window manager, that is the overlay while it
		// runs.
		return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
	}
}
