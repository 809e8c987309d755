/*
 * Live wallpaper that shows the `wall` drawable scaled to exactly the surface size. The engine
 * decodes the image when the surface size changes, first downsampling from its bounds and then
 * scaling. It redraws whenever it becomes visible. bitmapLock keeps decoding and drawing from
 * overlapping.
 */
package com.caltaro.transparentphone;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class CameraWallpaperService extends WallpaperService {

	
	public CameraWallpaperService() {
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	private final class WallpaperEngine extends Engine {
		/**
		 * Used only to draw the background bitmap.
		 */
		private Paint paint = new Paint();
		private Bitmap background;
		private Object bitmapLock = new Object();
		
		private int width;
		private int height;
		private int surfaceState;
		
		public WallpaperEngine() {
			paint.setAntiAlias(true);
			paint.setColor(0xffffffff);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(10f);
		}

		@Override
		final public void onVisibilityChanged(boolean visible) {
			// Only visible transitions redraw; hiding does nothing.
			if (visible) {
				drawFrame();
			}
		}
		
		@Override
		final public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Drops the bitmap; the next onSurfaceChanged sees null and decodes again.
			this.background=null;
			System.gc();
		}
		
		@Override
		final public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			this.width = width;
			this.height = height;
			// Decoding happens when no bitmap is held or the held one has another size, so a turned
			// screen gets the wall scaled and drawn again.
			if(this.background==null || this.background.getWidth()!=width || this.background.getHeight()!=height) {
				synchronized(bitmapLock) {
			        Resources res = CameraWallpaperService.this.getResources();
			    	int reqWidth=this.width;
			    	int reqHeight=this.height;
			 
			        // First decode with inJustDecodeBounds=true to check dimensions
			        final BitmapFactory.Options options = new BitmapFactory.Options();
			        // Reads only the image dimensions into options, without allocating pixels.
			        options.inJustDecodeBounds = true;
			        BitmapFactory.decodeResource(res, R.drawable.wall, options);
			 
			        // Calculate inSampleSize
		            // Raw height and width of image
		            final int rawHeight = options.outHeight;
		            final int rawWidth = options.outWidth;
		            int inSampleSize = 1;

		            // The ratio comes from the raw image's smaller side. Example: a 2000×3000
		            // image for a 1080×1920 surface uses round(2000/1080)=2, so it decodes at
		            // 1000×1500 and is then scaled to 1080×1920. An image no larger than the
		            // surface keeps a sample size of 1.
		            if (rawHeight > reqHeight || rawWidth > reqWidth) {
		                if (rawWidth > rawHeight) {
		                    inSampleSize = Math.round((float)rawHeight / (float)reqHeight);
		                } else {
		                    inSampleSize = Math.round((float)rawWidth / (float)reqWidth);
		                }
		            }			    	
			    	options.inSampleSize = inSampleSize;
		            options.inJustDecodeBounds = false;
		            this.background = BitmapFactory.decodeResource(res, R.drawable.wall, options);
		            // Forces the exact surface size; the aspect ratio is not kept.
		            this.background = Bitmap.createScaledBitmap(this.background, reqWidth, reqHeight, true);
				}
				drawFrame();
			}
			super.onSurfaceChanged(holder, format, width, height);
		}

	    private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
	        Canvas c = null;
	        try {
	            // lockCanvas can return null; the finally block posts only a canvas that was
	            // locked.
	            c = holder.lockCanvas();
	            synchronized(bitmapLock) {
		            if(c!=null && this.background!=null) {
		            	c.drawBitmap(this.background, 0, 0, paint);
		            }
	            }
	        } 
	        finally {
	           if (c != null) holder.unlockCanvasAndPost(c);
	        }
	    }
	}
}
