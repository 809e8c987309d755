/*
 * Bound service that runs the camera overlay in response to Messenger messages. MSG_START_CAMERA
 * releases any earlier session, goes foreground and calls startPreview, which opens the camera and
 * adds a full-screen system overlay. Each preview frame goes to one background FrameProcessor. It
 * decodes YUV to ARGB with the configured alpha, rotates the pixels and hands the bitmap to
 * CameraDrawer. The handler, camera callback and processor thread share static fields. `lock`
 * keeps frame decoding apart from camera release and settings writes. MSG_STOP_CAMERA releases
 * everything and stops the service.
 */
package com.caltaro.transparentphone;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class CameraService extends Service {

	//App Messages
	public static final int MSG_START_CAMERA=0;
	public static final int MSG_STOP_CAMERA=1;
	public static final int MSG_CHANGE_SETTINGS=2;
	
	//BUNDLE tags
	public static final String BUNDLE_EXTRA_TRANSPARENCY="TRANSPARNECY";
	public static final String BUNDLE_EXTRA_CAMERA_ROTATION="ROTATION";
	
	public static final int NOTIFICATION_ID=128;
	
	/**
	 * Alpha byte applied to every decoded pixel; 125 is also the default when a start or settings
	 * bundle omits it.
	 */
	private static int transparency=125;
	/**
	 * Rotation in degrees (0, 90, 180 or 270). Integer.MIN_VALUE means FrameProcessor derives it
	 * from the camera orientation and the display rotation.
	 */
	private static int rotation=0;
	
	/**
	 * Set in onCreate and cleared in onDestroy. The static MessageHandler reaches the service only
	 * through it and ignores messages while it is null.
	 */
	static CameraService instance=null;
	
	private static RelativeLayout previewLayout;
	private static Camera camera;
	static CameraDrawer cameraDrawer;
	private static CameraPreview cameraPreview;
	static FrameProcessor frameProcessor;
	
    Notification notification=null;
	
	WindowManager windowManager = null;

	/**
	 * Kept at 90 when the camera info lookup below fails or the API level is too old.
	 */
	private int cameraOrientation = 90;
	
	/**
	 * Guards camera teardown, frame decoding and settings writes against each other.
	 */
	private Object lock = new Object();
	
	final Messenger messenger = new Messenger(new MessageHandler());
	
	int displayRotation=0;
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate() {    
		super.onCreate();  
		
		instance=this;
		windowManager = (WindowManager) this.getSystemService(Service.WINDOW_SERVICE);
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Camera.CameraInfo info = new Camera.CameraInfo();
			    Camera.getCameraInfo(0, info);
			    cameraOrientation=info.orientation;
			}
			catch(Exception e) { }
		}
	}

	@Override
	public void onDestroy() {
		releaseResources();
		instance=null;
		super.onDestroy();
	}
	
	/**
	 * Calls stopForeground first so the notification goes even when no session exists
	 * (previewLayout null). Setting running=false ends the processor loop, which frees its own
	 * buffers. The rest runs under lock so no frame is being decoded while the views are dropped.
	 */
	synchronized public final void releaseResources() {
		stopForeground(true);
		if(previewLayout==null) {
			return;
		}
		if(frameProcessor !=null)  {
			frameProcessor.running=false;
			frameProcessor=null;
		}
		synchronized(lock) {
			if(camera!=null) {
				// The callback is cleared before release so no further frames reach
				// PreviewFrameCallback.
				camera.setPreviewCallbackWithBuffer(null);
				camera.release();
				camera=null;
			}
			previewLayout.removeAllViews();
			try {
				windowManager.removeView(previewLayout);
			}
			catch(Exception e) {}
			if(cameraDrawer!=null) {
				cameraDrawer.bitmap=null;
			}
			previewLayout = null;
			cameraDrawer=null;
			cameraPreview=null;
			System.gc();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind for later binds.
		return true;
	}
	 
	@Override
	public void onRebind(Intent intent) {}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	private synchronized void startPreview() {
		// A session already exists; MSG_START_CAMERA releases first so that restarts get past this
		// check.
		if(previewLayout!=null || camera!=null) {
			return;
		}
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		previewLayout = (RelativeLayout) inflater.inflate(R.layout.activity_main,null);
		
		// On failure previewLayout stays inflated but unattached; releaseResources (from
		// onDestroy) handles that case.
		camera=openCamera();
		if(camera==null) {
			Toast.makeText(this,"Camera not found.",Toast.LENGTH_SHORT).show();
			this.stopSelf();
			return;
		}
		cameraDrawer = previewLayout.findViewById(R.id.cameraDrawer);
		camera.setPreviewCallbackWithBuffer(new PreviewFrameCallback());
		cameraPreview = new CameraPreview(this,camera);
		// The preview view is 1×1 and at index 0, under the drawer; what shows on screen is the
		// drawer's processed bitmap.
		previewLayout.addView(cameraPreview,0,new RelativeLayout.LayoutParams(1, 1));
		windowManager.addView(previewLayout, params);
	}
	
	private static Camera openCamera() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
		}
		return c; 
	}
	
	 static final class MessageHandler extends Handler {
		
		@Override
		final public void handleMessage(Message msg) {
			Bundle bundle;
			Intent intent;
			NotificationCompat.Builder builder;
			switch (msg.what) {
		      case MSG_START_CAMERA:
		    	  if(instance!=null) {
		    		  CameraService service=instance;
		    		  bundle = msg.getData();
		    		  synchronized(service.lock) {
			    		  // The defaults 125 and 0 apply when the keys are absent; both values are
			    		  // written under lock.
			    		  transparency = bundle.getInt(BUNDLE_EXTRA_TRANSPARENCY, 125);
			    		  rotation = bundle.getInt(BUNDLE_EXTRA_CAMERA_ROTATION, 0);
		    		  }
			          // Tears down any running session first, otherwise startPreview would return
			          // early.
			          CameraService.instance.releaseResources();
		    		  
		    		  builder = new NotificationCompat.Builder(service)
		    		  			.setSmallIcon(R.drawable.ic_launcher)
		    		  			.setContentTitle(service.getResources().getString(R.string.app_name))
		    		  			.setContentText(service.getResources().getString(R.string.turn_off_transparent_camera));
		    		    // Tapping the ongoing notification opens MenuActivity with
		    		    // BUNDLE_REMOVE_CAMERA set.
		    		    intent = new Intent(service, MenuActivity.class);
		    		  	intent.putExtra(MenuActivity.BUNDLE_REMOVE_CAMERA, true);
		    		  	builder.setContentIntent(PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		    		  	builder.setOngoing(true);
		    		  service.notification=builder.build();
		    		  service.notification.flags|=Notification.FLAG_FOREGROUND_SERVICE;
		    		  service.startForeground(NOTIFICATION_ID, service.notification);
		    		  CameraService.instance.startPreview();
		    	  }
		          break;
		      // Only updates the statics. The running processor reads transparency on each frame
		      // and rotation before each frame, and reallocates its bitmap when the rotation
		      // changes.
		      case MSG_CHANGE_SETTINGS:
		    	  if(instance!=null) {
		    		  CameraService service=instance;
		    		  bundle = msg.getData();
		    		  synchronized(service.lock) {
			    		  transparency = bundle.getInt(BUNDLE_EXTRA_TRANSPARENCY, 125);
			    		  rotation = bundle.getInt(BUNDLE_EXTRA_CAMERA_ROTATION, 0);
		    		  }
		    	  }
		          break;
		      case MSG_STOP_CAMERA:
		    	  if(instance!=null) {
		    		  CameraService.instance.releaseResources();
		    		  CameraService.instance.stopSelf();
		    	  }
		          break;
		      default:
		          super.handleMessage(msg);
		          break;
		      }
		  }
	 }
	 
	 /**
	  * Expects width*height luma bytes followed by interleaved V,U pairs, one pair per 2×2 block,
	  * so data holds at least width*height*3/2 bytes and width is even. j visits even columns of
	  * even rows and fills the four pixels of each block. ANDing with ar replaces the alpha: with
	  * transparency 125 (0x7d), ar is 0x7dffffff and 0xffRRGGBB becomes 0x7dRRGGBB.
	  */
	 public static int[] decodeYuv420sp(byte[] data,int[] rgb,int width, int height,byte transparancy) {
		    transparancy %= 0xff;
		    int ar = (transparancy<<24)|0x00ffffff;
		    final int frameSize = width * height;
		    int y=0,y1=0,y2=0,y3=0;
		    for(int j=0,uvp=0,u1,v1;j<frameSize;j+=2) {
		    	y=data[j] & 0xff;
		    	y1=data[j+1] & 0xff;
		        y2=data[width+j] & 0xff;
		        y3=data[width+j+1] & 0xff;
		        
		        // Within each chroma pair, V comes before U.
		        v1=data[frameSize + uvp] & 0xff;
		        v1-=128;
		        u1=data[frameSize + uvp + 1] & 0xff;
		        u1-=128;

		    	rgb[j]=yuvToArgb(y, v1, u1)&ar;
		    	rgb[j+1]=yuvToArgb(y1, v1, u1)&ar;
		    	rgb[width+j]=yuvToArgb(y2, v1, u1)&ar;
		    	rgb[width+j+1]=yuvToArgb(y3, v1, u1)&ar;

		        // each chroma pair covers two rows, so skip the second row of the block
		        if((j!=0) && (((j+2)%width)==0)) j=j+width;
		        uvp+=2;
		    }
		    return rgb;
	 }

	 /**
	  * Converts one pixel and clamps each channel to 0..255. The alpha is always 0xff here and is
	  * replaced by the caller. Example: y=128 with v=u=0 gives grey 0xff808080.
	  */
	 private static int yuvToArgb(int y, int v, int u) {
		//decode -----------------------------------
		int r = y + (int) (1.40200f * v);
		int g = y - (int) (0.344f * u + 0.714f * v);
		int b = y + (int) (1.77200f * u);
		
		if(r > 255)   r = 255;
		else if(r < 0) r = 0;
		
		if(g > 255) g = 255;
		else if(g < 0) g = 0;
		
		if(b > 255) b = 255;
		else if(b < 0) b = 0;
	   //decode END -----------------------------------

		return 0xff000000 | (r << 16) | (g << 8) | b;
	 }
	 
	/**
	 * Camera preview callback class. Process data from the camera and ask to draw a new image.
	 */
	final class PreviewFrameCallback implements Camera.PreviewCallback {
		
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		final public void onPreviewFrame(byte[] data, Camera cam) {
			if(data==null) return;
			
			final int width = cameraPreview.getCameraPreviewWidth();
			final int height = cameraPreview.getCameraPreviewHeight();
			
			// A width of 0 means the preview size is not known yet, and a null drawer means the
			// overlay was released; the frame is dropped.
			if(width==0 || cameraDrawer==null) {
				return;
			}
			if(frameProcessor!=null) {
				// Later frames only replace pendingFrame, so a frame not yet taken by the loop is
				// overwritten and skipped.
				frameProcessor.setFrame(data);
			}
			else {
				// The first usable frame creates the processor with the current preview size.
				frameProcessor=new FrameProcessor(width, height);
				frameProcessor.setFrame(data);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// The loop runs until stopped, so it goes on the thread pool instead of the
					// serial executor, where it would hold up other AsyncTasks.
					frameProcessor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					frameProcessor.execute();
				}
			}
		}
	}
	
	/**
	 * Polls pendingFrame in doInBackground, decodes and rotates it into bitmap under lock, then
	 * publishes so the UI thread passes the bitmap to the drawer.
	 */
	final class FrameProcessor extends AsyncTask<Void, Void, Void> {
		private int width;
		private int height;
		private Bitmap bitmap=null;
		private byte[] pendingFrame=null;
		private int[] pixels=null;
		private int[] rotatedPixels=null;
		/**
		 * Volatile so that releaseResources' write from another thread is seen by the loop.
		 */
		public volatile boolean running=false;
		/**
		 * Rotation the current bitmap was allocated for; it decides whether width and height are
		 * swapped.
		 */
		private int rotation;
		
		public FrameProcessor(int width,int height) {
			running=true;
			this.width=width;
			this.height=height;
			pixels = new int[width * height];
			rotatedPixels = new int[width * height];
			
			if(CameraService.rotation==Integer.MIN_VALUE) {
				switch (windowManager.getDefaultDisplay().getRotation()) {
		        case Surface.ROTATION_0:
		        	displayRotation = 0;
		            break;
		        case Surface.ROTATION_90:
		        	displayRotation = 90;
		            break;
		        case Surface.ROTATION_180:
		        	displayRotation = 180;
		            break;
		        case Surface.ROTATION_270:
		        	displayRotation = 270;
		            break;
		        }
				// Example: camera orientation 90 on a display at ROTATION_0 gives 90; at
				// ROTATION_90 it gives 0.
				this.rotation=(cameraOrientation - displayRotation + 360) % 360;
			}
			else {
				this.rotation=CameraService.rotation;
			}
			allocateBitmap();
		}
		
		final public void setFrame(byte[] frame){
			pendingFrame=frame;
		}

		@Override
		protected final void onProgressUpdate(Void... values) {
			if(bitmap!=null && cameraDrawer!=null) {
				cameraDrawer.setNewBitmap(bitmap);
			}
		}
		
		@Override
		final protected Void doInBackground(Void... params) {
			
			while(running) {
				if(pendingFrame!=null) {
					int cameraRotation;
					if(CameraService.rotation==Integer.MIN_VALUE) {
						switch (windowManager.getDefaultDisplay().getRotation()) {
			            case Surface.ROTATION_0:
			            	displayRotation = 0;
			                break;
			            case Surface.ROTATION_90:
			            	displayRotation = 90;
			                break;
			            case Surface.ROTATION_180:
			            	displayRotation = 180;
			                break;
			            case Surface.ROTATION_270:
			            	displayRotation = 270;
			                break;
			            }
						cameraRotation=(cameraOrientation - displayRotation + 360) % 360;
					}
					else {
						cameraRotation=CameraService.rotation;
					}
					// A changed rotation may swap the bitmap's dimensions, so the bitmap is
					// recreated before pixels are written.
					if(cameraRotation!=rotation) {
						rotation=cameraRotation;
						allocateBitmap();
					}
					synchronized(lock) {
						// Transparency is narrowed to a byte for the alpha mask.
						CameraService.decodeYuv420sp(pendingFrame, pixels, width, height,(byte)transparency);
						pendingFrame=null;
						if(cameraPreview!=null) {
							cameraPreview.refresh();
	
							if(rotation!=0) {
								int h=height,w=width;
								int rx,ox;
								switch (rotation) {
								// Pixel (x,y) goes to row x, column height-1-y of a bitmap height
								// pixels wide. For 640×480, (0,0) lands at index 479, the
								// top-right corner.
								case 90:
						            for(int y=0;y<h;y++) {
						            	for(int x=0;x<w;x++) {
						            		rx=height * x + (height-y-1);
						            		ox=y*w+x;
						            		rotatedPixels[rx]=pixels[ox];
						            	}
						            }
						            bitmap.setPixels(rotatedPixels,0,height,0,0,height,width);
									break;
								case 180:
						            for(int y=0;y<h;y++) {
						            	for(int x=0;x<w;x++) {
						            		rx=height * x + (height-y-1);
						            		ox=(w-x-1)*height+y;
						            		rotatedPixels[rx]=pixels[ox];
						            	}
						            }
						            bitmap.setPixels(rotatedPixels,0,width,0,0,width,height);
									break;
								// Pixel (x,y) goes to row w-1-x, column y. For 640×480, (0,0)
								// lands on row 639 at column 0, the bottom-left corner.
								case 270:
						            for(int y=0;y<h;y++) {
						            	for(int x=0;x<w;x++) {
						            		rx=(w-x-1)*height+y;
						            		ox=y*w+x;
						            		rotatedPixels[rx]=pixels[ox];
						            	}
						            }
						            bitmap.setPixels(rotatedPixels,0,height,0,0,height,width);
									break;
								default:
									break;
								}
							}
							else {
								bitmap.setPixels(pixels,0,width,0,0,width,height);
							}
						}
					}
					// Hand the finished bitmap to the drawer on the UI thread.
					publishProgress();
				}
				else {
					// No frame is waiting, so the loop gives up the CPU and polls again.
					Thread.yield();
				}
			}
			// Reached once running is false; the buffers are dropped so the next processor
			// allocates its own.
			bitmap = null;
			pendingFrame=null;
			rotatedPixels=null;
			pixels=null;
			System.gc();

			return null;
		}
		
		 /**
		  * For 90 or 270 the dimensions are swapped: a 640×480 preview at 90 gets a 480×640
		  * bitmap.
		  */
		 private void allocateBitmap() {
			 if(rotation==90 || rotation==270) {
				 bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
			 }
			 else if(rotation==0 || rotation==180) {
				 bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			 }
		 }
	}
}
