/*
 * Main screen controlling CameraService through a start/stop button, a transparency seek bar and
 * an orientation spinner. Each control first commits its value to the activity's private
 * preferences, then sendServiceCommand starts and binds the service and, on a worker thread, sends
 * a Message whose Bundle rereads transparency and rotation from those preferences, so the commit
 * must come first. The started flag is persisted and restored on create. After a stop,
 * showAdOrRateDialog chooses a cross-promotion dialog, the rating dialogs built in onCreateDialog,
 * or a StartApp ad, with adPending deferring the ad until onResume.
 */
package com.caltaro.transparentphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;
import com.caltaro.transparentphone.otherapps.StoreLauncher;

public class MenuActivity extends Activity {

	Messenger m_serviceMessenger = null;
	/**
	 * True after bindService succeeds, until onServiceDisconnected or the unbind in onStop;
	 * sendServiceCommand binds again when false.
	 */
	boolean m_serviceBound = false;
	/**
	 * Boolean extra key; an Intent with it set to true makes handleIntent stop the camera and then
	 * show the ad or rating prompt.
	 */
	public static final String BUNDLE_REMOVE_CAMERA="REMOVE_CAMERA";
	private static final String SHARED_ADD_TIME = "ADD_TIME";
	/**
	 * Preference key of the started flag, read back in onCreate so the button label matches after
	 * the activity is recreated.
	 */
	public static final String SHARED_FIELD_IS_STARTED="STARTED";
	private Button startButton;
	private boolean started = false;
	private SeekBar transparencySeekBar;
	private int transparency;
	private Spinner orientationSpinner;
	private static final String SHARED_RATED="RATED";
	/**
	 * Count of showAdOrRateDialog calls that did not end in the cross-promotion dialog; drives the
	 * every-other-time rating prompt.
	 */
	private static final String SHARED_STARTS_COUNTER="STARTS_COUNTER";
	Context activityContext;
	
	private StartAppAd startAppAd = new StartAppAd(this);
	/**
	 * Follows onResume and onPause so ads are shown only while the activity is in the foreground.
	 */
	boolean resumed=false;
	
	private static final int DIALOG_RATE=1;
	private static final int DIALOG_RATE_POSITIVE=2;
	private static final int DIALOG_RATE_NEGATIVE=3;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true); // your developer and application id
		StartAppAd.showSplash(this, savedInstanceState,
				new SplashConfig()
						.setTheme(SplashConfig.Theme.DEEP_BLUE)
						.setLogo(R.drawable.ico_startapp)
				);

		setContentView(R.layout.activity_menu);
		activityContext=this;
		
		// Check if there is a camera
		PackageManager packageManager = this.getPackageManager();
		if ( ! packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ) {
			Toast.makeText(this, "Camera not found.", Toast.LENGTH_SHORT).show();
			finish();
		}

		// Setup buttons and seek bars
		startButton=this.findViewById(R.id.button1);
		transparencySeekBar=findViewById(R.id.seekBar1);
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Clamps to 0..255 before saving; the service receives the stored value, not the
				// raw progress.
				transparency = Math.max( Math.min(255, transparency) , 0 );
				SharedPreferences pref=getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor ed = pref.edit();
				ed.putInt("TRANSPARNECY", transparency);
				ed.commit();

				// Sent after the commit because the worker thread reads transparency back from
				// preferences.
				sendServiceCommand(CameraService.MSG_CHANGE_SETTINGS);

			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser){
					// Progress is offset by 20, so progress 0 gives 20 and 100 gives 120; only
					// user drags change it, so setProgress in onCreate leaves the value alone.
					transparency=progress+20;
				}
			}
		});
		orientationSpinner=findViewById(R.id.spinner1);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            this, R.array.camera_orientation, R.layout.spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    orientationSpinner.setAdapter(adapter);

	    // Saved rotation in degrees, or Integer.MIN_VALUE when none is saved.
	    int orientation=getRotation();
	    
	    int defVal=0;
	    // Inverse of orientationToDegrees: 0/90/180/270 degrees map to positions 1 to 4, and the
	    // unset MIN_VALUE keeps position 0.
	    switch(orientation){
	    case 0:defVal=1;break;
	    case 90:defVal=2;break;
	    case 180:defVal=3;break;
	    case 270:defVal=4;break;
	    }
	    orientationSpinner.setSelection(defVal);
		orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Empty...
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				SharedPreferences prefs=getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				// Position 0 stores Integer.MIN_VALUE, the same value getRotation returns when
				// nothing is saved.
				ed.putInt("ROTATION", orientationToDegrees(pos));
				ed.commit();

				sendServiceCommand(CameraService.MSG_CHANGE_SETTINGS);
			}
		});
		
		// Set transperency seek bar
		transparency=getTransparency();
		started=getPreferences(MODE_PRIVATE).getBoolean(SHARED_FIELD_IS_STARTED, false);
		// Reverses the offset, so the default 125 shows as progress 105.
		transparencySeekBar.setProgress(transparency-20);
		
		updateButtonText();
		
		StoreLauncher.setOtherGamesViewIds(new int[]{R.id.iv_othergames1,R.id.iv_othergames2,R.id.iv_othergames3,R.id.iv_othergames4,R.id.iv_othergames5,R.id.iv_othergames6});
		// Handling the launch Intent here and later ones in onNewIntent lets a REMOVE_CAMERA
		// request work whether or not the activity was already running.
		handleIntent(getIntent());
	}

	/**
	 * Positions 1 to 4 give degrees; position 0 or any other value gives Integer.MIN_VALUE.
	 */
	public static final int orientationToDegrees(int pos){
		int retVal=Integer.MIN_VALUE;
	    switch(pos){
	    case 1:retVal=0;break;
	    case 2:retVal=90;break;
	    case 3:retVal=180;break;
	    case 4:retVal=270;break;
	    }
	    return retVal;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);

    }

	/**
	 * Managed dialogs opened with showDialog: answering the rate prompt opens the positive or
	 * negative follow-up; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    switch(id) {
	    case DIALOG_RATE:
	    	builder.setTitle(R.string.app_name);
	    	builder.setIcon(R.drawable.ic_launcher);
	    	builder.setMessage(R.string.do_you_like_our_app);
	    	builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener(){
		    		@Override
		    		public void onClick(
		    			DialogInterface dialog, int which) {
		    			showDialog(DIALOG_RATE_POSITIVE);
		    		}
		    	});
	    	builder.setNegativeButton(R.string.no,
		    	new DialogInterface.OnClickListener(){//Do not rate - set rated to cancel alerts
		    		@Override
		    		public void onClick(DialogInterface dialog,
		    			int which) {
		    			SharedPreferences pref=getPreferences(MODE_PRIVATE);
		    			SharedPreferences.Editor ed = pref.edit();
		    			// Answering no also marks the app as rated, so isRated stops further
		    			// rating prompts.
		    			ed.putBoolean(SHARED_RATED, true);
		    			ed.commit();
		    			showDialog(DIALOG_RATE_NEGATIVE);
		    		}
		    	});
	      dialog = builder.create();
	      break;
	    case DIALOG_RATE_POSITIVE:
	    	builder.setTitle(R.string.thank_you);
	    	builder.setIcon(R.drawable.ic_launcher);
	    	builder.setMessage(R.string.rate_msg);
	    	builder.setPositiveButton(R.string.rate_ok,
	    			new DialogInterface.OnClickListener(){//Rate - open the store page
			    		@Override
			    		public void onClick(
			    			DialogInterface dialog, int which) {
			    			SharedPreferences pref=getPreferences(MODE_PRIVATE);
			    			SharedPreferences.Editor ed = pref.edit();
			    			ed.putBoolean(SHARED_RATED, true);
			    			ed.commit();
			    			// Opens the store page of this app's own package.
			    			StoreLauncher.openStore(activityContext,activityContext.getPackageName());
			    		}
	    	});
	    	builder.setNegativeButton(R.string.rate_cancel,null);
	      dialog = builder.create();
	      break;
	    case DIALOG_RATE_NEGATIVE:
	    	builder.setTitle(R.string.what_we_can_do);
	    	builder.setIcon(R.drawable.ic_launcher);
	    	builder.setMessage(R.string.what_to_improve);
	    	builder.setPositiveButton(R.string.send_email,
	    			new DialogInterface.OnClickListener(){
			    		@Override
			    		public void onClick(
			    			DialogInterface dialog, int which) {
		    				Intent intent = new Intent(Intent.ACTION_SEND);  
		    				intent.setType("message/rfc822");  
		    				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});  
		    				intent.putExtra(Intent.EXTRA_SUBJECT, "Transparent Camera - what to improve.");
		    				try {   
		    				    startActivity(Intent.createChooser(intent, "Send mail..."));  
		    				} catch (ActivityNotFoundException ex) {   
		    				    Toast.makeText(MenuActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();  
		    				}
			    		}
	    	});
	    	builder.setNegativeButton(R.string.no,null);
	      dialog = builder.create();
	      break;
	    }
	    return dialog;
	}

	private void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if(extras!=null){
			// Forcing started to true makes onClick_Start send MSG_STOP_CAMERA and flip the flag
			// to false; its null view suppresses the ad there, so it is posted below instead.
			if( extras.getBoolean(BUNDLE_REMOVE_CAMERA)==true ){
				// Mark as started so the simulated click below stops the camera.
				started = true;
				// true updates the button label directly on this thread.
				saveStarted(started,true);
				onClick_Start(null);
				// Removing the extra keeps a later handleIntent on this same Intent object from
				// stopping the camera again.
				intent.removeExtra(BUNDLE_REMOVE_CAMERA);

				(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
					public void run() 
					{
						// The Handler already runs on the main looper, so runOnUiThread runs this
						// at once.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAdOrRateDialog();
							}
						});
					}
			    }, 1000);
			}
		}
		
	}

	private void updateButtonText(){
		startButton.setText((started)?R.string.stop:R.string.start);
	}

	@Override
	protected void onResume() {
		super.onResume();
		startAppAd.onResume();
		StoreLauncher.loadOtherGames(this);
		resumed=true;
		// Set by showAdOrRateDialog when an ad was ready while the activity was not resumed;
		// cleared here so it shows once.
		if(adPending){
			adPending=false;
			if( (startAppAd!=null) && startAppAd.isReady() ){
				startAppAd.showAd(new AdDisplayListener(){
					public void adDisplayed(Ad ad) {
						SharedPreferences pref=getPreferences(MODE_PRIVATE);
						SharedPreferences.Editor ed = pref.edit();
						ed.putLong(SHARED_ADD_TIME, System.currentTimeMillis());
						ed.commit();
					}
					public void adClicked(Ad ad) {}
					public void adHidden(Ad ad) {}
					public void adNotDisplayed(Ad ad) {}
				});
				// Requests the next ad right after showing this one, for a later isReady check.
				startAppAd.loadAd();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		startAppAd.onPause();
		resumed=false;
		// Clears any pending ad so one set earlier is not shown on a later resume.
		adPending=false;
	}

	@Override
	public void onBackPressed() {
		startAppAd.onBackPressed();
		super.onBackPressed();
	}

	///////////////////////////////Service commands/////////////////////////////////////

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing m_serviceBound makes the next sendServiceCommand bind again; the service keeps
		// running because it was also started with startService.
		if( m_serviceBound ){
			unbindService(m_serviceConnection);
			m_serviceBound=false;
		}
	}
	
	/**
	 * The command is one of CameraService's MSG_ codes. The service is started on
	 * every call so it outlives the binding, then bound if needed. The message is sent from a
	 * worker thread once the Messenger arrives.
	 */
	private void sendServiceCommand(final int command) {
		// Start service if not started
		Intent cameraService=new Intent(this, CameraService.class);
		startService(cameraService);

		// Bind to service if not bound
		if( (!m_serviceBound) || (m_serviceMessenger==null)){
			Intent intent = new Intent(this, CameraService.class);
			// The bind result becomes m_serviceBound, but the Messenger only arrives later in
			// onServiceConnected, which the worker thread waits for.
			m_serviceBound=bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// After Server Bind we could send a message
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				// The loop below polls up to 10 times at 200 ms, about 2 s in all; i reaches 10
				// when the Messenger is still null.
				int i;
				// waiting for bind, so we could not send message to empty Messenger
				for( i=0; (m_serviceMessenger==null) && (i<10); i++ ){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}

				// On timeout the activity shows an error and finishes; the send below still runs,
				// and a null Messenger there throws, which the catch ignores.
				if(i>=10){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MenuActivity.this,activityContext.getResources().getString(R.string.serviceError), Toast.LENGTH_SHORT).show();
						}
					});

					finish();
				}

				Bundle data=new Bundle();
				// Read from preferences at send time, not from fields, so they reflect the last
				// commit.
				data.putInt(CameraService.BUNDLE_EXTRA_TRANSPARENCY,getTransparency());
				data.putInt(CameraService.BUNDLE_EXTRA_CAMERA_ROTATION,getRotation());

				// After Server Bind we could send a message
				Message m = Message.obtain(null, command);
				m.setData(data);
				try {
					m_serviceMessenger.send(m);
				}
				catch (Exception e) {
				}
			}
		});
		// Start the new thread
		t.start();

	}

	/**
	 * Called by the button with a view, and by handleIntent with null. A stop or start is sent,
	 * then the flag is flipped and saved.
	 */
	public void onClick_Start(View v){
			// Chosen from the state before the flip: true sends stop, false sends start.
			sendServiceCommand((started)?CameraService.MSG_STOP_CAMERA:CameraService.MSG_START_CAMERA);
			started=!started;
			saveStarted(started,false);
			// Start ad or rating only after user disable trasparency
			if(!started && (v!=null)){
				showAdOrRateDialog();
			}
	}

	private void showAdOrRateDialog(){
		SharedPreferences p=getPreferences(MODE_PRIVATE);
		// Incremented and saved at the end unless the house ad is shown.
		int counter=p.getInt(SHARED_STARTS_COUNTER, 0);

		// Order: house ad first, then the rating prompt on odd counters above 1, then a StartApp
		// ad when 30 s have passed since the last display, else the rating prompt if not yet
		// rated.
		if(HouseAds.shouldShowHouseAd(this)){
			// set last shown time to now, so we know when to show dialog next time.
			SharedPreferences prefs = getSharedPreferences("shared.houseads",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Same file and key HouseAds reads, so its two-minute interval restarts from now.
			editor.putLong("shared.lasttime", System.currentTimeMillis());
			editor.commit();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout dialogLayout = (LinearLayout) inflater.inflate(
					R.layout.ha_layout, null);
			ImageView houseImage = dialogLayout
					.findViewById(R.id.ha_image);
			houseImage
					.setImageDrawable(getResources().getDrawable(R.drawable.fireworks));

			TextView houseAdDescription = dialogLayout
					.findViewById(R.id.ha_desc);
			String description = "* Mega Zoom Camera *\n\nTake a photo even with x50 zoom!\nApplication \"Mega Zoom Camera\" will let you take photos with zoom x50 or even more. You will be able to set maximum hardware zoom value while taking photos. Additionally the program was equipped with mega digital zoom, which will let you observe and photograph objects, which are in the far distance.";
			houseAdDescription.setText(description);

			builder.setView(dialogLayout);
			// Not cancelable, so only the buttons close it; "later" leaves the clicked flag unset,
			// so the offer can return.
			builder.setCancelable(false);
			builder.setNegativeButton("later", null);
			builder.setPositiveButton("Download ZOOM Camera",
					new HouseAdClickListener(this));

			builder.create().show();
			// The starts counter is not updated when the house ad is shown
			return;

		}else if( (counter>1) && (counter%2==1) && (!isRated()) ){
			// With counter starting at 0, counters 3, 5, 7 make this the 4th, 6th, 8th counted
			// call.
			showDialog(DIALOG_RATE);
		}else if((System.currentTimeMillis()-getPreferences(MODE_PRIVATE).getLong(
				SHARED_ADD_TIME, 0)) > 30 * 1000
				&& startAppAd!=null){
			
			// Reached only when more than 30 * 1000 ms have passed since adDisplayed saved
			// SHARED_ADD_TIME; it is 0 if never shown, so the first time qualifies.
			if(startAppAd.isReady()){
				// When not resumed, the ad waits for onResume through adPending.
				if(resumed){
					startAppAd.showAd(new AdDisplayListener(){
						public void adDisplayed(Ad ad) {
							SharedPreferences pref=getPreferences(MODE_PRIVATE);
							SharedPreferences.Editor ed = pref.edit();
							ed.putLong(SHARED_ADD_TIME, System.currentTimeMillis());
							ed.commit();
						}
						public void adClicked(Ad ad) {}
						public void adHidden(Ad ad) {}
						public void adNotDisplayed(Ad ad) {}
					});
					startAppAd.loadAd();
				}else{
					adPending=true;
				}
				
			}else{
				// Not ready: load now and show on arrival if still resumed; a failed load falls
				// back to the rating prompt when not rated.
				startAppAd.loadAd(new AdEventListener() {
					
					@Override
					public void onReceiveAd(Ad ad) {
						if(resumed){
							startAppAd.showAd(new AdDisplayListener(){
								public void adDisplayed(Ad ad) {
									SharedPreferences pref=getPreferences(MODE_PRIVATE);
									SharedPreferences.Editor ed = pref.edit();
									ed.putLong(SHARED_ADD_TIME, System.currentTimeMillis());
									ed.commit();
								}
								public void adClicked(Ad ad) {}
								public void adHidden(Ad ad) {}
								public void adNotDisplayed(Ad ad) {}
							});
							startAppAd.loadAd();
						}
					}
					
					@Override
					public void onFailedToReceiveAd(Ad ad) {
						if(!isRated()){
							showDialog(DIALOG_RATE);
						}
					}
				});
				
			}
		}else if(!isRated()){	
			showDialog(DIALOG_RATE);	
		}
		// Reached by every branch except the house ad, which returns early.
		counter++;
		SharedPreferences pref=getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(SHARED_STARTS_COUNTER, counter);
		ed.commit();
	}
	
	private int getRotation(){
		final int noRotation=Integer.MIN_VALUE;
		// Integer.MIN_VALUE marks an unset rotation and is sent to the service as is.
		return getPreferences(MODE_PRIVATE).getInt("ROTATION", noRotation);
	}

	private int getTransparency(){
		// 125 when the seek bar has never been released.
		return getPreferences(MODE_PRIVATE).getInt("TRANSPARNECY", 125);
	}

	private boolean isRated(){
		return getPreferences(MODE_PRIVATE).getBoolean(SHARED_RATED, false);
	}
	
	/**
	 * false routes the label update through runOnUiThread; handleIntent passes true.
	 */
	private void saveStarted(boolean started,boolean changeOnThisThread){
		SharedPreferences pref=getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(SHARED_FIELD_IS_STARTED, started);
		ed.commit();
		if(changeOnThisThread){
			updateButtonText();
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateButtonText();
				}
			});	
		}
	}


	/**
	 * Supplies the Messenger that sendServiceCommand's worker thread polls for; a disconnect
	 * resets both fields so the next command binds again.
	 */
	private ServiceConnection m_serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_serviceMessenger=null;
			m_serviceBound=false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_serviceMessenger=new Messenger(service);
			m_serviceBound=true;
		}
	};

	AdEventListener adEventListener=new AdEventListener() {
		
		@Override
		public void onReceiveAd(Ad ad) {
			
		}
		
		@Override
		public void onFailedToReceiveAd(Ad ad) {
			
		}
	};
	
	/**
	 * Set when an ad was ready while not resumed; onResume shows it and clears it, onPause clears
	 * it.
	 */
	boolean adPending=false;
}
