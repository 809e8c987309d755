/*
 * Feeds camera frames through one reusable buffer. Once the surface exists, the camera is pointed
 * at it. Once the surface has a size, the buffer is sized from the camera's preview parameters,
 * queued, and the preview is started. After that, whoever handles a frame calls refresh to hand
 * the buffer back, and the preview sizes are read back through the getters.
 */
package com.caltaro.transparentphone;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Hidden 1x1 view whose surface carries the camera preview. Frames come back through the camera's
 * callback buffer, which refresh queues again after each decoded frame.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final Camera camera;
	/**
	 * Null until surfaceChanged runs; the same array is reused for every frame and is never
	 * swapped afterwards.
	 */
	private byte[] buffer = null;
	private int previewWidth = 0;
	private int previewHeight = 0;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	/**
	 * 0 until the surface's size is known.
	 */
	public int getCameraPreviewWidth() {
		return previewWidth;
	}

	public int getCameraPreviewHeight() {
		return previewHeight;
	}

	/**
	 * With setPreviewCallbackWithBuffer no further frame arrives until the buffer is queued again.
	 */
	public void refresh() {
		// Before surfaceChanged there is no buffer, so refresh does nothing then.
		if(buffer!=null) {
			camera.addCallbackBuffer(buffer);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		}
		catch(Exception e) {}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();
		// Sized from the camera's preview size and format, not from the surface's own width and
		// height. For 640x480 NV21 at 12 bits per pixel this gives 640 * 480 * 12 / 8 = 460800
		// bytes, as CameraServiceTest expects.
		buffer = new byte[size.width * size.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
		// The getters report the camera's preview size, not the view's, so consumers can lay out
		// decoded frames.
		previewWidth = size.width;
		previewHeight = size.height;
		camera.addCallbackBuffer(buffer);
		camera.startPreview();
	}

	/**
	 * CameraService releases the camera before it removes this view, so the camera is not touched
	 * here.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
}
