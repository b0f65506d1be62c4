/*
 * Runs a camera screen that places a tattoo image, picked by ListVine.posicion, in the layout
 * alongside a live camera preview, and saves a merged photo. onCreate builds the tattoo view and
 * the buttons, onStart opens the camera and loads the sounds, and the surface callback sizes the
 * preview and picture once the surface reports its dimensions. Lifting a finger on the photo
 * button snapshots the layout, takes a picture, and hands both to a background task that merges
 * them into a JPEG. fotoScaleWidth and fotoScaleHeight carry the chosen picture size from the
 * sizing methods to the snapshot and the merge. On each pause the seconds spent on the screen
 * since resume are added to an encrypted total kept in private files.
 */
package com.meltator.tattoocam.inkexperience;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.meltator.tattoocam.utils.GesturesView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class TattooCamVine extends Activity {
	
	/**
	 * Flash mode values passed to setCameraParameter by the LED toggle: torch keeps the light on,
	 * off turns it off.
	 */
	protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;
	protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
	
	private Button foto;
	private ToggleButton led;
	private Button back;
	private Button galeria;
	private RelativeLayout root;
	private String TattooAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private AdView adView;
	
	private SurfaceView preview=null;
	private SurfaceHolder previewHolder=null;
	private Camera camera=null;
	private boolean inPreview=false;
	private boolean cameraConfigured=false;
	/**
	 * Start at 1 so a snapshot taken before sizing still gets a valid 1x1 bitmap.
	 * getBestPreviewSize sets them to the surface size, then getMinXGAPictureSize sets them to the
	 * chosen picture size.
	 */
	private int fotoScaleWidth=1;
	private int fotoScaleHeight=1;
	private Bitmap cameraImage;
	private Bitmap tattooImage;
	/**
	 * Runs the delayed steps on the UI thread: showing the controls again after 500 ms and
	 * re-enabling the photo button after 3 s.
	 */
	private Handler handler = new Handler();
    /**
     * Held while ACTION_DOWN switches the focus mode. It is always released in a finally block, so
     * a failed switch cannot leave it taken.
     */
    private final Semaphore mutex = new Semaphore(1);
    /**
     * The focus mode in use before a press, put back on ACTION_UP. It is only meaningful while
     * focused is true.
     */
    private String focusmode = "";
    private boolean focused = false;
    private int pos;
    /**
     * A millisecond timestamp set on resume, turned into elapsed seconds by storeStatistics, then
     * reset to the current time there.
     */
    private long time = 0;
    
	private SoundPool soundPool;
	private SparseIntArray soundPoolMap;
	/**
	 * Keys into soundPoolMap, not SoundPool IDs. playSound looks up the loaded sound ID under
	 * them.
	 */
	int GUN = 0;
	int CLICK = 1;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	AudioManager audioManager;

	
	/**
	 * Folder that receives saved shots. The gallery button checks the same path for .jpg files.
	 */
	private String mScreenshotPath = Environment.getExternalStorageDirectory() + "/Tattoo Cam";
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.tattoo_cam);
	  root = (RelativeLayout) findViewById(R.id.root);
	  
	//tattoo picture here
	  pos = ListVine.posicion; 
	  // Positions 0 to 26 map to vine01 to vine27. Any other value leaves tattooImage null, and
	  // that null is what GesturesView receives.
	  if (pos == 0) {
	  		tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine01);	  
	  } else if (pos == 1){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine02);	   
	  } else if (pos == 2){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine03);
	  } else if (pos == 3){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine04);
	  } else if (pos == 4){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine05);
	  } else if (pos == 5){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine06);
	  } else if (pos == 6){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine07);
	  } else if (pos == 7){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine08);
	  } else if (pos == 8){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine09);
	  } else if (pos == 9){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine10);
	  } else if (pos == 10){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine11);
	  } else if (pos == 11){
		  	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine12);	   
	  } else if (pos == 12){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine13);
	  } else if (pos == 13){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine14);
	  } else if (pos == 14){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine15);
	  } else if (pos == 15){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine16);
	  } else if (pos == 16){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine17);
	  } else if (pos == 17){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine18);
	  } else if (pos == 18){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine19);
	  } else if (pos == 19){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine20);
	  } else if (pos == 20){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine21);
	  } else if (pos == 21){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine22);
	  } else if (pos == 22){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine23);
	  } else if (pos == 23){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine24);
	  } else if (pos == 24){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine25);
	  } else if (pos == 25){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine26);
	  } else if (pos == 26){
		  tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.vine27);
	  }
	  
		
	
	  
	//view and layout params
	  View view = new GesturesView(this, tattooImage);
	  RelativeLayout .LayoutParams viewParams = new RelativeLayout.LayoutParams(
	  		RelativeLayout.LayoutParams.WRAP_CONTENT,
	  		RelativeLayout.LayoutParams.WRAP_CONTENT);
	  viewParams.addRule(RelativeLayout. CENTER_IN_PARENT);
	  // The tattoo view is added first, so the buttons and the ad added later sit above it in the
	  // layout's drawing order.
	  root.addView(view, viewParams);
	  
	  // Create the adView at bottom
	  adView = new AdView(this);
	  // The banner is hidden while a shot is taken and shown again with the other controls.
	  // onDestroy tears it down.
	  adView.setAdSize(AdSize.BANNER);
	  adView.setAdUnitId(TattooAdUnitId);

	  // Add the adView to it
	  RelativeLayout .LayoutParams adViewParams = new RelativeLayout.LayoutParams(
	  		RelativeLayout.LayoutParams.WRAP_CONTENT,
	  		RelativeLayout.LayoutParams.WRAP_CONTENT);
	  adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	  adViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	  root.addView(adView, adViewParams);
	  // Initiate a generic request to load it with an ad
	  adView.loadAd(new AdRequest.Builder().build());
	  
	  	  
	//led light ON/OFF  	  
	  led = new ToggleButton(this);
	  RelativeLayout.LayoutParams ledBtnParams = new RelativeLayout.LayoutParams(
	  		RelativeLayout.LayoutParams.WRAP_CONTENT,
	  		RelativeLayout.LayoutParams.WRAP_CONTENT);
	  // Set parameters for led light button
	  ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT );
	  ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	  led.setLayoutParams(ledBtnParams) ;
	  led.setPadding(5, 5, 5, 5);
	  led.setTextOff("");
	  led.setTextOn("");
	  led.setTextColor(Color.TRANSPARENT);
	  led.setBackgroundResource(R.drawable.led_button);	  
	  // Adds the button to the root layout
	  root.addView(led) ;
	  // A click has already flipped the checked state, so checked means the user just asked for
	  // the torch.
	  led.setOnClickListener(new View.OnClickListener() {
  		public void onClick(View v) {			
  			// LED button actions
  			if (led.isChecked()) {					
  				ledon();
  				playSound(CLICK);
  			} else {
  				ledoff();
  				playSound(CLICK);
  			}
  		}
  	});
	  
	// Button to return to main menu	  
	  back = new Button(this);
	  RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(
	  		RelativeLayout.LayoutParams.WRAP_CONTENT,
	  		RelativeLayout.LayoutParams.WRAP_CONTENT);
	  // Set parameters for back button
	  backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
	  backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	  back.setLayoutParams(backBtnParams);
	  back.setPadding(5, 5, 5, 5);
	  back.setBackgroundResource(R.drawable.undo);	  

	  // Adds the button to the root layout
	  root.addView(back);
	  // Leaves the screen. The camera release, sound unloading and bitmap recycling then happen in
	  // onStop and onDestroy.
	  back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				finish();
				System.gc();
			}
		});
	  
	// Button to open gallery 		
	  galeria = new Button(this);
	  RelativeLayout.LayoutParams galBtnParams = new RelativeLayout.LayoutParams(
	  		RelativeLayout.LayoutParams.WRAP_CONTENT,
	  		RelativeLayout.LayoutParams.WRAP_CONTENT);
	  // Set parameters for gallery button
	  galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT );
	  galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	  galeria.setLayoutParams(galBtnParams);	  
	  galeria.setPadding(5, 5, 5, 5);
	  galeria.setBackgroundResource(R.drawable.gallery);

	  // Adds the button to the root layout
	  root.addView(galeria);
	  // Opens the gallery only if the shot folder holds at least one regular file ending in .jpg.
	  // Otherwise it shows a toast. The slide transition is requested in both cases.
	  galeria.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				File dir = new File(Environment.getExternalStorageDirectory() + "/Tattoo Cam"); 
				File[] files = dir.listFiles();
				boolean empty = true; 

	            if ( files != null ) { // null when the directory does not exist    
	                for ( int i = 0; i < files.length; i++ ) {
	                	if (files[i].isFile() && files[i].getName().endsWith(".jpg")) {
	                		empty = false;
		                    break;
		                }
	                }
	            }
	            if ( empty ) {
	            	Toast.makeText(TattooCamVine.this, "No photos yet!", Toast.LENGTH_SHORT).show();
	            } else {
	            	startActivity(new Intent(TattooCamVine.this, Gallery.class));
	            }
	            //transition
	            overridePendingTransition(R.anim.push_left_in , R.anim.push_right_out);
	            System.gc();
			}
		});
	   
	// Photo button options	    
	  foto = new Button(this);
	  RelativeLayout.LayoutParams fotoBtnParams = new RelativeLayout.LayoutParams(
		  		RelativeLayout.LayoutParams.WRAP_CONTENT,
		  		RelativeLayout.LayoutParams.WRAP_CONTENT);
	// Set parameters for photo button
	  fotoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	  fotoBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
	  foto.setLayoutParams(fotoBtnParams);
	  foto.setPadding(5, 5, 5, 5);
	  foto.setBackgroundResource(R.drawable.foto_button);	  	  

	// Adds the button to the root layout
	  root.addView(foto);
	  // Focus is handled on press and the shot on release, so the camera can focus while the
	  // finger is down.
	  foto.setOnTouchListener(new View.OnTouchListener() {
	
		
				  @Override
				  public boolean onTouch(View v, MotionEvent event) {
				   switch (event.getAction()) {
				   
				   case MotionEvent.ACTION_DOWN:				 
							    	   
				         // Switch to continuous focus until finger lifts
					     
						     try {
				      // Blocks until the permit is free. An interrupt skips the focus switch and
				      // only prints the trace.
				      mutex.acquire();		
				      
				      try {
				       Camera.Parameters para = camera.getParameters();
				       final List<String> modes = para.getSupportedFocusModes();
				       // Continuous-picture focus is used only if the camera lists it. Otherwise
				       // focused stays false and ACTION_UP leaves the focus mode alone.
				       if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				        // Saves the current mode before it is overwritten so ACTION_UP can restore
				        // it.
				        focusmode = camera.getParameters().getFocusMode();
				        para = camera.getParameters();
				        para.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				        camera.setParameters(para);
				        modes.clear();

				        focused = true;
				       }
				      } catch (Throwable e) {
				       // Focus change is best effort
				      } finally {
				       mutex.release();
				      }
				     } catch (InterruptedException e) {
				      e.printStackTrace();
				     }
							   
				   break;
				   
				   
				   case MotionEvent.ACTION_UP:        
  				   // Restores the mode saved on ACTION_DOWN, then clears the flag so a later
  				   // release without a successful switch does nothing.
  				   if (focused) {        							
      				   Camera.Parameters para = camera.getParameters();
      				   para.setFocusMode(focusmode);
      				   camera.setParameters(para);
				       focused = false;
				    }
				   // A shot is taken only when the finger is lifted inside the button: below its
				   // top, above its bottom and between its left and right edges.
				   if (event.getX() + foto.getLeft() > foto.getLeft() && event.getX() + foto.getLeft() < foto.getRight() 						   
						   && event.getY() + foto.getTop() > foto.getTop()
						   && event.getY() + foto.getTop() < foto.getBottom()) {					   
					   // Event coordinates are relative to the button, so the test above reduces
					   // to 0 < x < width and 0 < y < height. A shot is refused only when external
					   // storage reports it is removed. Other unmounted states still go ahead.
					   if (!Environment.getExternalStorageState().equals(
							   Environment.MEDIA_REMOVED)) {					   
						   playSound(GUN);
						   // The controls are hidden before makeFoto reads the layout's drawing
						   // cache, so GONE views are left out of the overlay.
						   foto.setVisibility(View.GONE);
						   led.setVisibility(View.GONE);
						   back.setVisibility(View.GONE);
						   galeria.setVisibility(View.GONE);
						   adView.setVisibility(View.GONE);
						   // Stays disabled for 3 s, which blocks a second shot while the first
						   // picture is being taken and saved.
						   foto.setEnabled(false);
						   makeFoto();
						   handler.postDelayed(new Runnable() {
								@Override
							    public void run(){
						     		cameraon();
							     }
							}, 3000);
					   } else {
						   Toast.makeText(TattooCamVine.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show();
					   }					   
				   } 
    			   break;
				   default: break;
				   }
				   
				   // Returning false lets the button's own touch handling run as well. As a
				   // clickable view it keeps receiving the gesture, so ACTION_UP still reaches
				   // this listener.
				   return false;
				  }
				 });

		}


	@Override
	public void onStart() {
	  preview=(SurfaceView)findViewById(R.id.preview);
	  previewHolder=preview.getHolder();
	  previewHolder.addCallback(surfaceCallback);
	  previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	  // Opens the default back-facing camera on every start. onStop releases it, so each start
	  // pairs with one stop.
	  camera = Camera.open();
	  // Does nothing on a first start because cameraConfigured is still false. The preview then
	  // starts from surfaceChanged once sizes are known.
	  startPreview();
	  
	  //sound methods	  
	  audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	  int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		  // A muted music stream is raised to level 5 so the shutter and click sounds are audible.
		  if (Volumen == 0) {				
			  	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);			  
	  }
	  	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A start after a stop makes a new pool, so the one made by the last start is released.
		if (soundPool != null) soundPool.release();
		// Four simultaneous streams on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray();
		// Loading is asynchronous. A play call made before loading finishes may produce no sound.
		soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));		
	  super.onStart();
	}
	
	@Override	
	public void onResume() {
		// Start of the visit measured by storeStatistics.
		time = Calendar.getInstance().getTimeInMillis();
		super.onResume();
	}
	
	@Override
	public void onPause() {
        // A failure while saving statistics is dropped so it never blocks pausing.
        try {
			storeStatistics();
		} catch (Exception e) {
			// Nothing to do.
		}
		super.onPause();
	}

	@Override
	public void onStop() {
	  // Preview is stopped only if it is running. The camera is then released and the flags are
	  // cleared, so the next onStart has to reconfigure it through surfaceChanged.
	  if (inPreview) {
	    camera.stopPreview();
	  }
	  
	  camera.release();
	  camera = null;
	  inPreview = false;
	  cameraConfigured = false;
	  System.gc();
	  super.onStop();
	}

	@Override
	public void onDestroy() {
		// GUN and CLICK are the map keys; the sound IDs stored under them are unloaded.
		soundPool.unload(soundPoolMap.get(GUN));
		soundPool.unload(soundPoolMap.get(CLICK));
		// Frees the pool after its sounds are unloaded. The pool from the last onStart is the one
		// released here.
		soundPool.release();
		// Both bitmaps are recycled and their references cleared. cameraImage is usually already
		// null, because the picture callback hands it to the save task.
		if (cameraImage != null) {
			cameraImage.recycle();
			cameraImage = null;
		}
		if (tattooImage != null) {
			tattooImage.recycle();
			tattooImage = null;
		}
		if (adView != null) {
	        adView.removeAllViews();
	        adView.destroy();
	    }
		System.gc();
		super.onDestroy();
	}
	 
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent msg) {
		    // Back finishes the activity, and the key is still passed on to the default handling.
		    if ( (keyCode == KeyEvent.KEYCODE_BACK)) {	        	
		    	finish();
		    	System.gc();
		    }
		    return super.onKeyDown(keyCode, msg);
		 }
	
	/**
	 * Called 3 s after a shot to allow the next one.
	 */
	public void cameraon() {
	 	  foto.setEnabled(true);
	}
	
	/**
	 * Returns true if the folder already exists or was created, and false only when mkdirs fails.
	 */
	private boolean ensureSDCardAccess() {
  	  File dir = new File(mScreenshotPath);
  	  boolean success = true;
  	  if (!dir.exists()) {
  	    success = dir.mkdirs();
  	  }
  	  return success;
    }
	
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
		  // No-op
		}

		// The surface size arrives here, so sizing and starting the preview wait for this call
		// rather than surfaceCreated.
		public void surfaceChanged(SurfaceHolder holder, 
													 int format, int width, 
													 int height) {
		  initPreview(width, height);
		  startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {}
	};
	
	private void makeFoto() {
		// The cache renders the layout as it is now, with the controls GONE. It is scaled to the
		// picture size so it can be laid over the photo at 0,0.
		root.setDrawingCacheEnabled(true);
		System.gc();
		cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(), 
				fotoScaleWidth, fotoScaleHeight, true);
		root.setDrawingCacheEnabled(false);
		// The picture is delivered to photoCallback, which restarts the preview. inPreview is
		// false until then because taking a picture stops the preview.
		camera.takePicture(null, null, photoCallback);
		inPreview=false;
		// The controls come back after 500 ms; SavePhotoTask tells whether the picture was saved
		handler.postDelayed(new Runnable() {
			@Override
		    public void run(){
        	  foto.setVisibility(View.VISIBLE);
        	  led.setVisibility(View.VISIBLE);
        	  back.setVisibility(View.VISIBLE);
			  galeria.setVisibility(View.VISIBLE);
			  adView.setVisibility(View.VISIBLE);
	     }
		}, 500);
	    
	  }
	
	public void playSound(int sound){
		AudioManager  mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    // For example, a music volume of 6 on a 15-step stream gives 0.4 for each channel.
	    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	     
	    // The current music volume, as a share of its maximum, is used for both channels at
	    // normal rate with no loop.
	    soundPool.play(soundPoolMap.get(sound), streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1f);
	}
	
	/**
	 * Merges the camera JPEG with the layout snapshot away from the UI thread, then reports the
	 * result on the UI thread.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, String> {
		  private Bitmap tattoo;
		  // The task keeps the overlay of its own shot, which onDestroy and a next shot leave alone.
		  private final Bitmap overlay = cameraImage;

		  @Override
		  protected String doInBackground(byte[]... jpeg) {
		    // If the folder cannot be created, nothing is written and the task returns null.
		    if (ensureSDCardAccess()) {
		      try {
		    	  double IMAGE_MAX_SIZE = fotoScaleWidth; // max decoded size: the photo width
		    	  int scale = 1;
		    	  BitmapFactory.Options o = new BitmapFactory.Options();
		    	  o.inJustDecodeBounds = true;
		    	  ByteArrayInputStream bis = new ByteArrayInputStream(jpeg[0]);
		    	  BitmapFactory.decodeStream(bis, null, o);
		    	  bis.close();
		    	  // A worked case with a 1024 px limit and a 3264x2448 JPEG: 1024/3264 ≈ 0.314,
		    	  // log base 0.5 of that ≈ 1.67, which rounds to 2, so scale is 4 and decoding
		    	  // gives 816x612.
		    	  if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
		    	  // power-of-two sample size closest to the max size
		    	  	scale = (int) Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE / Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		    	  }
		    	  BitmapFactory.Options o2 = new BitmapFactory.Options();
		    	  o2.inSampleSize = scale;
		    	  ByteArrayInputStream bis1 = new ByteArrayInputStream(jpeg[0]);
		    	  // The downsampled camera picture, held in tattoo, is the bottom layer of the
		    	  // merge.
		    	  tattoo = BitmapFactory.decodeStream(bis1, null, o2);
		    	  bis1.close();
		    	  		
			  	  Matrix matrix = new Matrix();

				  // Stretches the decoded picture to exactly the picture size. With 816x612
				  // decoded and 1024x768 wanted, both factors are about 1.255.
				  float scaleWidth = (float) fotoScaleWidth / tattoo.getWidth();
				  float scaleHeight = (float) fotoScaleHeight / tattoo.getHeight(); 
				  matrix.postScale(scaleWidth, scaleHeight);
			  	  Bitmap finalImage = 
			  	    Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);
			  	    Canvas comboImage = new Canvas(finalImage);

			  	  comboImage.drawBitmap(tattoo, matrix, null);
			  	  // The snapshot is drawn last, so it covers the camera picture wherever it is not
			  	  // transparent.
			  	  comboImage.drawBitmap(overlay, 0f, 0f, null);
				  // Timestamped file name
			      File photo = new File(mScreenshotPath, "Inkshot" + 
			      		Calendar.getInstance().getTimeInMillis() + ".jpg");
			      // The stream is closed even if compression throws. An IOException here falls
			      // through to the null result.
			      OutputStream os = new FileOutputStream(photo.getPath());
			      try {
			        finalImage.compress(Bitmap.CompressFormat.JPEG, 100,os);
			      } finally {
			        os.close();
			      }
			      matrix.reset();
			      System.gc();
			      // The path is returned only on success, and onPostExecute uses it solely to pick
			      // the toast text.
			      return photo.getPath();
		      } catch (IOException e) {
		      	// photo is not saved
		       }
		     }
		    return(null);
		  }

		  @Override
		  protected void onPostExecute(String saved) {
		    Toast.makeText(TattooCamVine.this, saved != null ? "Tattoo saved" : "Tattoo not saved", Toast.LENGTH_SHORT).show();
		  }
	}
		  
	/**
	 * The task is created before cameraImage is cleared, so its overlay field already holds this
	 * shot's snapshot.
	 */
	Camera.PictureCallback photoCallback=new Camera.PictureCallback() {
		public void onPictureTaken(byte[] jpeg, Camera camera) {
		  // Taking a picture stops the preview, so it is restarted before the save runs.
		  camera.startPreview();
		  inPreview=true;
		    
		  new SavePhotoTask().execute(jpeg); 
		  cameraImage = null;
		}
	};
	
	/**
	 * Ignored when no camera is open, for example after onStop.
	 */
	private void setCameraParameter(final String value) {
	        if (camera != null) {
	            final Camera.Parameters parameters = camera.getParameters();
	            parameters.setFlashMode(value);
	            camera.setParameters(parameters);
	        }
	    }

	    private void ledon() {
	        setCameraParameter(MODE_TORCH);
	    }

	    private void ledoff() {
	        setCameraParameter(MODE_OFF);
	    }
	
	/**
	 * Attaches the preview surface on each call, but sets the sizes only once per camera opening.
	 * cameraConfigured becomes true only when both a preview size and a picture size were found,
	 * so a failed attempt retries on the next surface change.
	 */
	private void initPreview(int width, int height) {
	  if (camera!=null && previewHolder.getSurface()!=null) {
	    try {
	    	camera.setPreviewDisplay(previewHolder);
	    }
	    catch (Throwable t) {
	      // A failure to attach the surface is shown as a toast, and sizing still runs.
	      Toast.makeText(TattooCamVine.this, t.getMessage(), 
	      												  Toast.LENGTH_LONG).show();
	    }

	    if (!cameraConfigured) { 
	      Camera.Parameters parameters=camera.getParameters();
	      // Must run before getMinXGAPictureSize, which reads the surface size that this call
	      // stores in fotoScaleWidth and fotoScaleHeight.
	      Camera.Size size=getBestPreviewSize(width, height, parameters);
	      Camera.Size minXGAPics=getMinXGAPictureSize(parameters);
	                    
	      if (size!=null && minXGAPics!=null) {
			parameters.setPreviewSize(size.width, size.height);
	       	parameters.setPictureSize(minXGAPics.width, minXGAPics.height);
	        parameters.setPictureFormat(ImageFormat.JPEG);
	        camera.setParameters(parameters);
	        cameraConfigured=true;
	      }
	    }
	  }
	}
	 
	private void startPreview() {
		
	  if (cameraConfigured && camera != null) {
	    camera.startPreview();
	    inPreview=true;
	  }
	   
	}

	 /**
	  * Keeps the largest-area supported preview size that fits within the surface, or null if none
	  * fits. For a 1280x720 surface with 1920x1080, 1280x720 and 800x480 supported, it returns
	  * 1280x720.
	  */
	 private Camera.Size getBestPreviewSize(int width, int height,
	                                         Camera.Parameters parameters) {
	    Camera.Size result=null;
	    fotoScaleWidth = width;
	    fotoScaleHeight = height;
	                
	    for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
	      if (size.width<=width && size.height<=height)                           {
	        if (result==null) {
	          result=size;
	        }
	        else {
	          int resultArea=result.width * result.height;
	          int newArea=size.width*size.height;

	          if (newArea>resultArea) {
	            result=size;
	          }
	        }
	      }
	    }

	    return(result);
	  }

	 /**
	  * Orders the picture sizes from largest to smallest height and keeps the last one, in a run
	  * from the top, that still covers the surface size. The largest is always taken first. With
	  * sizes 3264x2448, 2048x1536, 1280x960 and 640x480 and a 1280x720 surface, the result is
	  * 1280x960. The walk relies on the list being sorted, and only its ends are compared to
	  * decide the order.
	  */
	 private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters) {
	    Camera.Size result=null;
	    List<Camera.Size> list = parameters.getSupportedPictureSizes();
	                
	    if (list.size()>0) {
	    	if (list.get(0).height <list.get(list.size() - 1).height)
	    		Collections.reverse(list);
	    }
	                
	    for (Camera.Size size : list) {
	      if (result == null) {
	        result = size;
	      } else {
	        if (size.width >= fotoScaleWidth && size.height >= fotoScaleHeight) { 
	          result = size;
	        } else {
	          break;
	        }
	      }            
	    }
	                
	    // From here on, the snapshot and the merge use the picture size, not the surface size.
	    fotoScaleWidth = result.width;
    	fotoScaleHeight = result.height;
	    return(result);
	 }
	 
	 /**
	  * index.dat holds the key and stats.dat holds the encrypted JSON. Both are written during one
	  * save, so if their modification times are more than 5 s apart, both are deleted and the
	  * total restarts. Missing files report 0, so when only one of them exists the pair is also
	  * discarded.
	  */
	 void storeStatistics() throws Exception {
			File index = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "index.dat");    	
		    File stats = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "stats.dat");
		    
			if (stats.lastModified() - 5000 > index.lastModified() 
					|| index.lastModified() > stats.lastModified() + 5000) {
				index.delete();
				stats.delete();
			}
			byte[] jsonbyte;
			
			JSONObject json = new JSONObject();
			
			// Whole seconds since resume or since the last save. For example, a resume at 10,000
			// ms and a pause at 75,500 ms adds 65.
			time = Math.round((Calendar.getInstance().getTimeInMillis() - time)/1000);
			
			// An existing key file means a total can be read back. Either way, encrypt writes a
			// fresh key before the stats are written.
			if (index.exists()) {
				jsonbyte = (byte[]) readFromFile("stats.dat");
				json = new JSONObject(decrypt(jsonbyte));
				json.put("time", json.getInt("time") + time);
				jsonbyte = encrypt(json.toString());
				writeToFile("stats.dat", jsonbyte);
			} else {
				json.put("time", time);
				jsonbyte = encrypt(json.toString());
				writeToFile("stats.dat", jsonbyte);
			}
			
			time = Calendar.getInstance().getTimeInMillis();
	 }

	@SuppressWarnings("deprecation")
	 private byte[] encrypt(String s) throws Exception {
			// A new key is generated and written to index.dat on every call, so stats.dat can be
			// read only with the key saved alongside it.
			javax.crypto.KeyGenerator keygen = KeyGenerator.getInstance("DES");
			javax.crypto.SecretKey secretKey = keygen.generateKey();
			writeToFile("index.dat", secretKey);
	        javax.crypto.Cipher cipher  = javax.crypto.Cipher.getInstance("DES");
	        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
	        byte[] ciphertext = cipher.doFinal(s.getBytes());
	        return ciphertext;
	 }
	 
	 @SuppressWarnings("deprecation")
	 private String decrypt(byte[] b) throws Exception{
		 	// Uses whatever key encrypt last stored. If readFromFile returns null, the failure
		 	// propagates up to onPause, which drops it.
		 	SecretKey key = (SecretKey) readFromFile("index.dat");
	        javax.crypto.Cipher cipher  = javax.crypto.Cipher.getInstance("DES");
	        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);
	        String cleartext = new String(cipher.doFinal(b));
	        return cleartext;
	 }
	 
	 /**
	  * Reads one serialized object from the app's private files. A missing file or a bad read is
	  * printed and yields null, but a failure while closing is thrown.
	  */
	 private Object readFromFile(String namefile) throws Exception{
	    	Object rawObj = null;
	        FileInputStream fis = null;
	        ObjectInputStream  ois = null;
	        try {        
	                fis = openFileInput(namefile);
	                ois = new ObjectInputStream(fis);
	                rawObj = ois.readObject();            
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if (ois != null) {
	                ois.close();
	            }
	            if (fis != null) {
	                fis.close();
	            }
	        }
	        return rawObj;
	    }

	    /**
	     * Replaces the file's contents with one serialized object. Errors while writing are
	     * printed and dropped.
	     */
	    private void writeToFile(String namefile, Object rawObj)throws Exception {
	        FileOutputStream fos = null;
	        ObjectOutputStream oos = null;
	        try {
	                fos = openFileOutput(namefile,
	                Context.MODE_PRIVATE);
	                oos = new ObjectOutputStream(fos);
	                oos.writeObject(rawObj);
	                oos.flush();
	          } catch (Exception e) {
	                e.printStackTrace();
	          } finally {
	                if (oos != null) {
	                        oos.close();
	                }
	                if (fos != null) {
	                        fos.close();
	                }
	          }
	    }
	 
}
