/*
 * Draws the bitmap last given to setNewBitmap, stretched to fill the view. Each constructor runs
 * init, which lets onDraw run on a SurfaceView and makes its surface translucent.
 */
package com.caltaro.transparentphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Overlay view that stretches the latest frame bitmap over its whole area. The frame-processing
 * thread's progress updates supply the bitmap via setNewBitmap on the UI thread.
 */
public class CameraDrawer extends SurfaceView {
    /**
     * Null means onDraw draws nothing. CameraService.releaseResources sets it to null when it
     * tears the overlay down.
     */
    public Bitmap bitmap = null;
    /**
     * Both rects are reused on every draw; left and top stay 0 and only right and bottom are set,
     * so no Rect is allocated per frame.
     */
    private Rect srcRect = new Rect(0, 0, 0, 0);
    private Rect dstRect = new Rect(0, 0, 0, 0);
    
    
    public CameraDrawer(Context context) {
        super(context);
        init();
    }

    public CameraDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public CameraDrawer(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // SurfaceView skips onDraw by default; clearing this flag makes invalidate reach onDraw.
        setWillNotDraw(false);
        SurfaceHolder sHolder = getHolder();
        sHolder.setFormat(PixelFormat.TRANSLUCENT);
    }

    public void onDraw(Canvas canvas) {
        if(bitmap != null) {
            // Aspect ratio is not kept: a 640×480 frame in a 1080×1920 view is stretched to
            // 1080×1920.
            srcRect.right = bitmap.getWidth();
            srcRect.bottom = bitmap.getHeight();
            dstRect.right = this.getWidth();
            dstRect.bottom = this.getHeight();
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }
    }

    public void setNewBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Schedules onDraw, so it is called from the UI thread (FrameProcessor.onProgressUpdate).
        invalidate();
    }
}
