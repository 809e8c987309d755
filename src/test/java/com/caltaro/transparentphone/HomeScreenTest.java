/*
 * Tests the home screen parts. The wallpaper engine keeps a background bitmap scaled to whatever
 * size its surface is given and drops it when the surface goes away. Each widget created by the
 * provider opens the menu when its image is tapped.
 */
package com.caltaro.transparentphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 11 and 12: the live wallpaper and the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void wallpaperHoldsTheWallScaledToTheSurface() {
		// The engine is taken straight from a created service, with no wallpaper manager involved.
		WallpaperService.Engine engine = Robolectric.buildService(CameraWallpaperService.class).create().get().onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// A 30x50 surface; the background must match it exactly.
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 30, 50);
		Bitmap wall = ReflectionHelpers.getField(engine, "background");
		assertEquals(30, wall.getWidth());
		assertEquals(50, wall.getHeight());
		// The centre pixel of the scaled wall is checked against a fixed colour.
		assertEquals(Color.rgb(46, 125, 50), wall.getPixel(15, 25));

		// Turning the screen swaps the sides; the wall is scaled again to fill the new surface.
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 50, 30);
		wall = ReflectionHelpers.getField(engine, "background");
		assertEquals(50, wall.getWidth());
		assertEquals(30, wall.getHeight());

		engine.onSurfaceDestroyed(holder);
		// Destroying the surface drops the bitmap, so nothing stays held between surfaces.
		assertNull(ReflectionHelpers.getField(engine, "background"));
	}

	@Test
	public void everyWidgetOpensTheMenu() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Two widgets are created from the same layout, and each one must send its own tap to the
		// menu.
		for (int id : widgets.createWidgets(CameraWidgetProvider.class, R.layout.camera_appwidget, 2)) {
			widgets.getViewFor(id).findViewById(R.id.iv_widget).performClick();
			assertEquals(MenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
