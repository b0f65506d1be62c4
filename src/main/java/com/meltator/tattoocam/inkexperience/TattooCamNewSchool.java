/*
 * Shows a live camera preview with a chosen tattoo image laid over it, and saves photos that merge
 * the camera picture with a snapshot of that overlay. onCreate builds the overlay and the
 * on-screen controls. onStart opens the camera and loads the sounds, and the surface callback
 * picks the preview and picture sizes, which also sets fotoScaleWidth and fotoScaleHeight.
 * Pressing the shoot button switches the focus mode; releasing it snapshots the view tree in
 * makeFoto and takes the picture. photoCallback then hands the JPEG to SavePhotoTask, which
 * composes it and writes it to the Tattoo Cam folder. onResume and onPause measure the time spent
 * in the foreground and add it to a stored, encrypted total.
 */
package com.meltator.tattoocam.inkexperience;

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

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * The camera is opened in onStart and released and set to null in onStop, so code that reaches
 * camera expects to run between those two calls.
 */
public class TattooCamNewSchool extends Activity 
{
	/**
	 * Ad unit ID handed to the banner AdView built in onCreate.
	 */
	private String TattooAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
	protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;
	private SurfaceView preview = null;
    private SurfaceHolder previewHolder = null;
    // Variables for camera preview
    private Camera camera = null;
    /**
     * True while the camera preview runs; onStop stops the preview only when this is set, and
     * makeFoto clears it because taking a picture ends the preview until photoCallback restarts
     * it.
     */
    private boolean inPreview = false;
    /**
     * Set once initPreview has applied preview and picture sizes; startPreview does nothing until
     * then, and onStop clears it so a reopened camera is configured again.
     */
    private boolean cameraConfigured = false;
    private RelativeLayout root;
    private Button back;
    private Button foto;
    private ToggleButton led;
    private Button galeria;
	/**
	 * Snapshot of the root view at picture size, made in makeFoto and copied by the next
	 * SavePhotoTask as its overlay.
	 */
	private Bitmap cameraImage;
	/**
	 * Tattoo bitmap decoded in onCreate; it stays null when the selection index is outside 0 to
	 * 49.
	 */
	private Bitmap tattooImage;
	/**
	 * These first hold the preview surface size from getBestPreviewSize, and getMinXGAPictureSize
	 * then replaces them with the chosen picture size; makeFoto and SavePhotoTask both size their
	 * bitmaps from them, so overlay and photo line up.
	 */
	private int fotoScaleWidth = 1;
    private int fotoScaleHeight = 1;
    private int pos;
    private Handler handler = new Handler();
    /**
     * A single permit, so only one holder at a time changes the focus parameters on touch-down.
     */
    private final Semaphore mutex = new Semaphore(1);
    /**
     * Focus mode that was active before the switch to continuous-picture focus, restored on
     * release.
     */
    private String focusmode = "";
    /**
     * True between a touch-down that changed the focus mode and the release that restores it.
     */
    private boolean focused = false;
    /**
     * Wall-clock milliseconds when the activity resumed; storeStatistics turns this into elapsed
     * seconds and then resets it to the current time.
     */
    private long time = 0;
    /**
     * Keys into soundPoolMap passed to playSound: GUN for the shot, CLICK for the torch toggle.
     */
    int GUN=0;
    int CLICK=1;
    private SoundPool soundPool;
    private SparseIntArray soundPoolMap;
    AudioManager audioManager;
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    /**
     * Folder where photos are written; ensureSDCardAccess creates it on demand, and the gallery
     * button lists the same path.
     */
    private String mScreenshotPath = Environment.getExternalStorageDirectory() + "/Tattoo Cam";
    private AdView adView;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.tattoo_cam);
	        root = (RelativeLayout) findViewById(R.id.root);
	        // The selection index comes from the static posicion field of ListNewSchool.
	        pos = ListNewSchool.posicion;
	        // Each position from 0 to 49 picks the resource numbered one higher, so 0 gives
	        // newsc01 and 49 gives newsc50.
	        if (pos == 0) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc01);
	        else if (pos == 1) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc02);
	        else if (pos == 2) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc03);
	        else if (pos == 3) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc04);
	        else if (pos == 4) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc05);
	        else if (pos == 5) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc06);
	        else if (pos == 6) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc07);
	        else if (pos == 7) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc08);
	        else if (pos == 8) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc09);
	        else if (pos == 9) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc10);
	        else if (pos == 10) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc11);
	        else if (pos == 11) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc12);
	        else if (pos == 12) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc13);
	        else if (pos == 13) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc14);
	        else if (pos == 14) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc15);
	        else if (pos == 15) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc16);
	        else if (pos == 16) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc17);
	        else if (pos == 17) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc18);
	        else if (pos == 18) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc19);
	        else if (pos == 19) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc20);
	        else if (pos == 20) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc21);
	        else if (pos == 21) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc22);
	        else if (pos == 22) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc23);
	        else if (pos == 23) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc24);
	        else if (pos == 24) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc25);
	        else if (pos == 25) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc26);
	        else if (pos == 26) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc27);
	        else if (pos == 27) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc28);
	        else if (pos == 28) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc29);
	        else if (pos == 29) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc30);
	        else if (pos == 30) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc31);
	        else if (pos == 31) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc32);
	        else if (pos == 32) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc33);
	        else if (pos == 33) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc34);
	        else if (pos == 34) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc35);
	        else if (pos == 35) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc36);
	        else if (pos == 36) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc37);
	        else if (pos == 37) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc38);
	        else if (pos == 38) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc39);
	        else if (pos == 39) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc40);
	        else if (pos == 40) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc41);
	        else if (pos == 41) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc42);
	        else if (pos == 42) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc43);
	        else if (pos == 43) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc44);
	        else if (pos == 44) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc45);
	        else if (pos == 45) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc46);
	        else if (pos == 46) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc47);
	        else if (pos == 47) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc48);
	        else if (pos == 48) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc49);
	        else if (pos == 49) tattooImage = BitmapFactory.decodeResource(getResources(),R.drawable.newsc50);
	        // The tattoo bitmap is handed to a GesturesView centred in root; because makeFoto
	        // snapshots root, this view ends up in the saved photo.
	        GesturesView view = new GesturesView(this,tattooImage);
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            root.addView(view , params);
            // Banner ad at the bottom right; it is hidden together with the other controls while
            // the snapshot is taken.
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(TattooAdUnitId);
            RelativeLayout.LayoutParams paramsad = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsad.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsad.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            root.addView(adView, paramsad);
            adView.loadAd(new AdRequest.Builder().build());
            // Torch toggle at the top left with empty on and off labels, so only its background
            // drawable shows.
            led = new ToggleButton(this);
            RelativeLayout.LayoutParams ledbuttonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            ledbuttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        ledbuttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        led.setLayoutParams(ledbuttonParams);
	        led.setPadding(5,5,5,5);
            led.setTextOff("");
            led.setTextOn("");
            led.setTextColor(Color.TRANSPARENT);
            led.setBackgroundResource(R.drawable.led_button);
            root.addView(led);
            led.setOnClickListener(new View.OnClickListener() 
            {
            	public void onClick(View v) 
            	{
            		// The checked state after the click picks the flash mode: checked turns the
            		// torch on, unchecked turns the flash off, and both play the click sound.
            		if(led.isChecked())
            		{
            		ledon();
            		playSound(CLICK);
            		}
            		else
            		{
            		ledoff(); 
            		playSound(CLICK);
            	    }
            	}
            }); 
			back = new Button(this);
	    	RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    	backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	back.setLayoutParams(backButtonParams);
	    	back.setPadding(5,5,5,5);
		    back.setBackgroundResource(R.drawable.undo);
		    root.addView(back);
		    back.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
				// Finishing runs onPause, onStop and onDestroy, which store the time and release
				// the camera, sounds and bitmaps.
				finish(); 
				System.gc();
				}
			}); 
		    galeria = new Button(this);
	    	RelativeLayout.LayoutParams galButtonParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	galButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	galButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	galeria.setLayoutParams(galButtonParams);
			galeria.setPadding(5,5,5,5);
			galeria.setBackgroundResource(R.drawable.gallery);
			root.addView(galeria);
			galeria.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
				// At least one regular file ending in .jpg must exist in the photo folder before
				// the gallery opens; a missing folder gives a null listing and counts as empty.
				File f = new File(Environment.getExternalStorageDirectory() + "/Tattoo Cam");
				File[] files=f.listFiles(); 
				boolean empty = true;
		        if (files != null) 
		        {
		          for (int i=0; i<files.length; i++) 
		          {
		            if (files[i].isFile() && files[i].getName().endsWith(".jpg"))
		            {
		              empty = false;
		              break;
		            }
		          }
		        }
		        if (empty) 
		        {
		        Toast.makeText(TattooCamNewSchool.this, "No photos yet!", Toast.LENGTH_SHORT).show();
		        } 
		        else 
		        {
				Intent in = new Intent(TattooCamNewSchool.this, Gallery.class);
				startActivity(in);
				}				
				// The transition is applied whether or not the gallery was started.
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				System.gc();
				}
			}); 
			// Shoot button on the right edge; it uses a touch listener instead of a click listener
			// so that press and release can be handled separately.
			foto = new Button(this);
	    	RelativeLayout.LayoutParams fotoButtonParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	fotoButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    	fotoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    	foto.setLayoutParams(fotoButtonParams);
			foto.setPadding(5,5,5,5);
			foto.setBackgroundResource(R.drawable.foto_button);
		    root.addView(foto);
		    foto.setOnTouchListener(new View.OnTouchListener()
			{
	    		
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					// Only ACTION_DOWN and ACTION_UP are handled; other actions fall through with
					// no effect.
					switch (event.getAction()) 
					{
			        case MotionEvent.ACTION_DOWN:
			        	try 
			        	{
							// On press, focus switches to continuous-picture when the camera
							// supports it, and the previous mode is remembered; any error here is
							// ignored and the permit is still released.
							mutex.acquire();
							try
							{  
							  Camera.Parameters parameters = camera.getParameters();
				                List<String> modes = parameters.getSupportedFocusModes();
				                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) 
				                {
				                    focusmode = camera.getParameters().getFocusMode();
				                    Camera.Parameters params = camera.getParameters();
				                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				                    camera.setParameters(params);
				                    modes.clear();
				                    focused = true;
				                } 
							}
							catch (Throwable t) {}
							finally{mutex.release();}
						} 
			        	catch (InterruptedException e) { e.printStackTrace();}
						
			        
			        break;
			        // on release: restore the focus mode and take the photo if still over the button
			        case MotionEvent.ACTION_UP:
			        	// Restores the remembered focus mode only if the press changed it.
			        	if (focused) 
		                {
		                    Camera.Parameters params = camera.getParameters();
		                    params.setFocusMode(focusmode);
		                    camera.setParameters(params);
		                    focused = false;
		                }
	            	   // event.getX and getY are relative to the button, so adding its left and
	            	   // top edges and comparing again reduces to 0 < x < width and 0 < y <
	            	   // height; for a 120-pixel-wide button, a release at x 50 takes the photo
	            	   // and one at x 130 does not.
	            	   if ((event.getX()+foto.getLeft() > foto.getLeft() && event.getX()+foto.getLeft() < foto.getRight() && (event.getY()+foto.getTop() > foto.getTop()) && (event.getY()+foto.getTop() < foto.getBottom())))
	            	   {
	            		   String state = Environment.getExternalStorageState();
	   				    // Only a removed card stops the shot; other storage states go ahead, and
	   				    // SavePhotoTask reports whether writing worked.
	   				    if (state.equals(Environment.MEDIA_REMOVED)) 
	   				    {
	   				    	Toast.makeText(TattooCamNewSchool.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show();
	   				    } 
	   				    else 
	   				    {
	   				    	  playSound(GUN);
		   				    // The controls are hidden before makeFoto, so the view snapshot holds
		   				    // the tattoo overlay without buttons or the ad.
		   				    foto.setVisibility(View.GONE);
			        		led.setVisibility(View.GONE);
			        		back.setVisibility(View.GONE);
			        		galeria.setVisibility(View.GONE);
			        		adView.setVisibility(View.GONE);
			        		// A disabled view does not get touch-listener calls, so the button
			        		// stays inert until cameraon enables it three seconds later; the other
			        		// controls come back after 500 ms through makeFoto.
			        		foto.setEnabled(false);
			        		makeFoto();
			        		handler.postDelayed(new Runnable() 
   		   				    {
   			                    public void run() 
   			                    {
   			                     cameraon();
   			                    }
   		   				      }, 3000);
	   				    }
	            	   }
	            	   break;
	            	   
			        }
					// Returning false lets the Button's own touch handling run as well.
					return false;
					
				}
			}); 
	    }
	
	 //========================(START DEFAULT METHODS)============================//
	    
        @Override
	    public void onStart() 
	    {
	        // The holder gets the callback that sizes and starts the preview; the push-buffer type
	        // lets the camera draw into the surface.
	        this.preview = (SurfaceView) findViewById(R.id.preview);
	        this.previewHolder = preview.getHolder();
	        this.previewHolder.addCallback(surfaceCallback);
	        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        // Camera.open takes the first back-facing camera; startPreview here starts only an
	        // already configured camera, which a freshly opened one is not, so the preview usually
	        // begins in surfaceChanged.
	        this.camera = Camera.open();
	        startPreview();
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        // A muted music stream is raised to level 5 so the shot and click sounds can be heard,
	        // and the volume keys then adjust that same stream.
	        if (volume == 0) {
	            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
	        }
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Sounds are keyed by the GUN and CLICK constants, which playSound uses to look up the
		// loaded sample IDs. A start after a stop makes a new pool, so the one made by the last
		// start is released.
		if (soundPool != null) soundPool.release();
		// Up to four sounds can play at once, all on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray();
	    soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1)); 
	    soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click,2)); 
		super.onStart();
	    }
        
        @Override
	    public void onResume() 
	    {
	    	// Marks when the activity came to the foreground; storeStatistics measures from here.
	    	time = Calendar.getInstance().getTimeInMillis();
		super.onResume();
	    }
	     
	    @Override
	    public void onPause()
	    {
	    	try {
				// Any failure while storing statistics is ignored, so pausing always goes on.
				storeStatistics();
			} catch (Exception e) 
	    	{}
	       super.onPause();
	    }
	    
        @Override
	    public void onStop() 
	    {
	        // stopPreview runs only while a preview is active, but the camera is released in every
	        // case, and the flags are reset so the next onStart begins unconfigured.
	        if (inPreview) 
	        {
	            this.camera.stopPreview();
	        }
	    	this.camera.release();
	        this.camera = null;
	        this.inPreview = false;
	        this.cameraConfigured = false;
	        System.gc();     
		    super.onStop();
	        
	    }
        
        @Override
        public void onDestroy() 
        {
            // SoundPool unloads by the sample IDs stored in soundPoolMap under GUN and CLICK.
            soundPool.unload(soundPoolMap.get(GUN));
            soundPool.unload(soundPoolMap.get(CLICK));
            soundPool.release();
            // Each bitmap is recycled only when present; photoCallback clears cameraImage after
            // each shot.
            if(cameraImage!=null){
            	cameraImage.recycle();
            	cameraImage=null;
            }
            if(tattooImage!=null){
            	tattooImage.recycle();
            	tattooImage=null;
            }
            if (adView != null) 
            	{
                    adView.removeAllViews();
                    adView.destroy();
            	}
            System.gc();
        	super.onDestroy();
        }
        
        @Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
        	// The back key finishes the activity and is still passed on to the superclass.
        	if (keyCode == KeyEvent.KEYCODE_BACK) 
			{
				finish();
		    	System.gc();    
			}
		   return super.onKeyDown(keyCode, event);
		}
        
    //========================(END DEFAULT METHODS)============================//
    
    //========================(START METHODS)============================//
        
        public void cameraon()
        {
        	// Re-enables the shoot button three seconds after a shot.
        	foto.setEnabled(true);
        }
        
        private boolean ensureSDCardAccess() 
	    {
		File destinationDir = new File(mScreenshotPath);
	        // True when the folder already exists or was just created together with any missing
	        // parent folders.
	        return destinationDir.exists() || destinationDir.mkdirs();
	    }
        
      //make screen
  	    private void makeFoto() 
  	    {
  	    // Enabling the drawing cache renders root into a bitmap, which is scaled to the picture
  	    // size so it can sit over the decoded JPEG at 0,0; the cache is turned off right
  	    // afterwards.
  	    root.setDrawingCacheEnabled(true);
  	    System.gc();
  	    cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(),fotoScaleWidth, fotoScaleHeight, true); 
  	    root.setDrawingCacheEnabled(false);
  	    // There is no shutter or raw callback; only the JPEG reaches photoCallback.
  	    camera.takePicture(null, null, photoCallback);
  	    inPreview = false;
  	    // The controls come back after 500 ms, independent of whether saving has finished;
  	    // SavePhotoTask tells whether the photo was saved.
  	    handler.postDelayed(new Runnable() 
  	    {
          public void run() 
          {
        	  	foto.setVisibility(View.VISIBLE);
        	  	led.setVisibility(View.VISIBLE);
           		back.setVisibility(View.VISIBLE);
           		galeria.setVisibility(View.VISIBLE);
           		adView.setVisibility(View.VISIBLE);
		    }
        }, 500);
  	    }
  	    
  	    /**
  	     * Plays a loaded sound at the current music-stream level, as a share of its maximum; the
  	     * sound must have been loaded
  	     * in onStart.
  	     */
  	    public void playSound(int sound) 
  	    {
  	      final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
  	      // Getting the user sound settings
  	      float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  	      // Both channels play at the current music level as a fraction of its maximum, so level
  	      // 10 of 15 gives 0.67, with priority 1, no loop and normal rate.
  	      soundPool.play(soundPoolMap.get(sound), actualVolume, actualVolume, 1, 0, 1.0f);
  	    }	    
	    
        private void setCameraParameter(String value) 
        {
            // Does nothing while the camera is closed.
            if (camera != null) 
            {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(value);
                camera.setParameters(p);
            }
        }
        
        private void ledon()
        {
            // Torch mode keeps the flash lit continuously instead of firing it with the picture.
            this.setCameraParameter(TattooCamNewSchool.MODE_TORCH);
        }
        
        private void ledoff()
        {
            this.setCameraParameter(TattooCamNewSchool.MODE_OFF);
        }       
        
    	private void initPreview(int width, int height) 
	    {
	    	 // Needs an open camera and a surface; a failure to attach the display is shown in a
	    	 // long toast, and configuration still continues.
	    	 if (camera != null && previewHolder.getSurface() != null) 
	         {
	            try 
	            {
	                camera.setPreviewDisplay(previewHolder);
	            } 
	            catch (Throwable t) 
	            {
	                Toast.makeText(TattooCamNewSchool.this, t.getMessage(), Toast.LENGTH_LONG).show();
	            }
	    	   // Sizes are applied once per opened camera; if either size is null, nothing is set
	    	   // and the next surface change tries again.
	    	   if (!cameraConfigured) 
		       {
		            Camera.Parameters parameters =camera.getParameters();
		            // getBestPreviewSize has to run first, because it sets fotoScaleWidth and
		            // fotoScaleHeight to the surface size, which getMinXGAPictureSize then uses as
		            // the minimum picture size.
		            Camera.Size size = getBestPreviewSize(width, height, parameters);
		            Camera.Size pictureSize = getMinXGAPictureSize(parameters);
		 
		            if (size != null && pictureSize != null) 
		            {
		                parameters.setPreviewSize(size.width, size.height);
		                parameters.setPictureSize(pictureSize.width, pictureSize.height);
		                parameters.setPictureFormat(ImageFormat.JPEG);
		                camera.setParameters(parameters);
		                cameraConfigured = true;
		            }
		        }
	         }
	    }
	    
	    private void startPreview() {
	        // Starts only when the sizes have been applied and the camera is open.
	        if (cameraConfigured && camera!= null) 
	        {
	        	camera.startPreview();
	            inPreview = true;
	        }
	     }
	    
	    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) 
	    {
	    	Camera.Size result=null;
	       // Records the surface size as the target that getMinXGAPictureSize must cover.
	       this.fotoScaleWidth = width;
	       this.fotoScaleHeight = height;
	       for (Camera.Size size : parameters.getSupportedPreviewSizes()) 
	       {
	            // Keeps the largest-area preview size that fits inside the surface in both
	            // dimensions; for a 1280 by 720 surface and sizes 1920x1080, 1280x720 and 640x480,
	            // the result is 1280x720. It returns null when none fit.
	            if (size.width <= width && size.height <= height) 
	            {
	                if (result == null) 
	                {
	                    result = size;
	                } 
	                else 
	                {
	                    int resultArea = result.width * result.height;
	                    int newArea = size.width * size.height;
	         
	                    if (newArea > resultArea) 
	                    {result = size;}
	                }
	            }
	      }
	       return (result);
	   }
	    
	    private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters) 
	    {
	    	Camera.Size result=null;
		// order the supported picture sizes from largest to smallest
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		
		if (sizes.size() > 0) 
		{
		    // Only the first and last heights are compared before the list is reversed, so the
		    // list is taken to be ordered one way or the other already.
		    if (sizes.get(0).height < sizes.get(sizes.size() - 1).height) 
		    {
		    Collections.reverse(sizes);
		    }	
		}
		// pick the smallest size that still covers the current photo size
		for (Camera.Size size : sizes) 
		{
		    // The first and largest size is always taken, then each following size replaces it
		    // while it still covers the target, and the first one that does not ends the loop.
		    // With a 1280 by 720 target and sizes 4000x3000, 1920x1080, 1280x720 and 640x480, the
		    // result is 1280x720; if none covers the target, the largest stays.
		    if (result == null) 
		    {
			result = size;	    
		    } 
		    else if ((size.width >= fotoScaleWidth) && (size.height >= fotoScaleHeight)) 
		    {
			    result = size;	    
		    } 
		    else 
		    {break;}
		}
		// The chosen picture size becomes the size of both the overlay snapshot and the saved
		// photo.
		fotoScaleWidth = result.width;
		fotoScaleHeight = result.height;
		return (result);
	    }
	    
    //========================(END METHODS)============================//
	    
	    Camera.PictureCallback photoCallback = 
    	new Camera.PictureCallback() 
	    {
		public void onPictureTaken(byte[] data, Camera camera) 
		{
		    // Taking a picture stops the preview, so it is restarted here before saving begins.
		    camera.startPreview();
		    inPreview=true;
		    // The task has to be created before cameraImage is cleared, because its overlay field
		    // copies cameraImage at construction.
		    new SavePhotoTask().execute(data);
		    cameraImage = null;
		}
	    };
	    
	    SurfaceHolder.Callback surfaceCallback=
	    		new SurfaceHolder.Callback() 
	    		{
			      public void surfaceCreated(SurfaceHolder holder) 
			      {}
			 
			      public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) 
			      {
			        // Every surface size change calls configuration, which does work only until
			        // the camera is configured, and then starts the preview.
			        initPreview(width, height);
			        startPreview();
			      }
			 
		public void surfaceDestroyed(SurfaceHolder holder) 
		{
		}
	    };
	    /**
	     * Decodes the captured JPEG, draws it and then the overlay snapshot onto a bitmap of the
	     * chosen picture size, and writes it as a uniquely named .jpg. A toast tells whether the
	     * photo was saved.
	     */
	    class SavePhotoTask extends AsyncTask<byte[],String,String>
	    {
	    	/**
	    	 * Decoded camera picture, scaled and drawn beneath the overlay.
	    	 */
	    	private Bitmap tattoo;
	    	// The task keeps the overlay of its own shot, which onDestroy and a next shot leave alone.
	    	private final Bitmap overlay = cameraImage;
		@Override
		protected String doInBackground(byte[]... jpeg) 
		{
			// When the folder cannot be created, nothing is decoded or written, and null makes the
			// toast report failure.
			if(ensureSDCardAccess())
		  	      {
		  	      try 
		  	      {
		  	    //============================(START DECODE JPEG BYTE ARRAY)============================//
		  	    
		  	      double imageMaxSize = fotoScaleWidth;
		          // inJustDecodeBounds fills only outWidth and outHeight without allocating
		          // pixels, so the JPEG bytes are read twice from fresh streams.
		          BitmapFactory.Options bmpFactoryOpts = new BitmapFactory.Options();
		          // dummy decode of jpg to bitmap in order to get size of bmp image
		          bmpFactoryOpts.inJustDecodeBounds = true;
		          // get image buffer, we are going to decode it twice
		          ByteArrayInputStream imageInByte = new ByteArrayInputStream(jpeg[0]);
		          // dummy decode
		          BitmapFactory.decodeStream(imageInByte, null, bmpFactoryOpts);
		          imageInByte.close();
		          
		          // power-of-two scaling factor needed to sub-sample the bitmap
		          int reductionScaleFactor = 1;
		          
		          // 2 raised to the number of times the image must be halved to reach imageMaxSize
		          if ((bmpFactoryOpts.outHeight > imageMaxSize) || (bmpFactoryOpts.outWidth > imageMaxSize))
		              reductionScaleFactor =
		                  (int) Math.pow(
		                      2.0,
		                      Math.round( 
		                              Math.log(imageMaxSize / 
		                                      Math.max(bmpFactoryOpts.outHeight,bmpFactoryOpts.outWidth))
		                              / Math.log(0.5)  // log(base 0.5) of (1 / 2^x) wher x is reduction scale factor
		                              )
		                  );                  

		          // decode with scaling
		          bmpFactoryOpts = new BitmapFactory.Options();
		          // With a target width of 1024 and a longest side of 4096,
		          // log(1024/4096)/log(0.5) is 2, so the sample size is 4 and the decoded bitmap
		          // is about 1024 on its longest side.
		          bmpFactoryOpts.inSampleSize = reductionScaleFactor;                
		          imageInByte = new ByteArrayInputStream(jpeg[0]);
		          tattoo  =
		              BitmapFactory.decodeStream(imageInByte, null, bmpFactoryOpts);
		          imageInByte.close();
		          
		          //============================(END DECODE JPEG BYTE ARRAY)============================//
		  	    
		  	     Matrix matrix = new Matrix();
			      // The matrix stretches the decoded picture to exactly fotoScaleWidth by
			      // fotoScaleHeight, scaling width and height independently.
			      float scaleWidth = (float) fotoScaleWidth / tattoo.getWidth();
			      float scaleHeight = (float) fotoScaleHeight / tattoo.getHeight();
			      matrix.postScale(scaleWidth, scaleHeight);
			      
			     // The output has the picture size; the overlay was made at the same size in
			     // makeFoto, so drawing it at 0,0 covers the whole frame.
			     Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);
			     Canvas comboImage = new Canvas(finalImage);
		  	     comboImage.drawBitmap(tattoo, matrix, null);
		  	     comboImage.drawBitmap(overlay, 0, 0, null); 
		  	     
		  	     // The name carries the current milliseconds, so shots taken at least a
		  	     // millisecond apart get distinct files.
		  	     File photo = new File(mScreenshotPath, "Meltator"+Calendar.getInstance().getTimeInMillis()+".jpg");
		  	     OutputStream fOut = new FileOutputStream(photo.getPath());
		  	     try
		  	     {
		  	    	 // Writes a JPEG at quality 100; the stream is closed even if compression
		  	    	 // throws.
		  	    	 finalImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		  	     }
		  	     finally
		  	     {
		  	    	 fOut.close();
		  	     }
		  	     matrix.reset();
		  	     System.gc(); 	     
		  	     // A non-null path tells onPostExecute that the photo was saved.
		  	     return photo.getPath();
				} 
		  	      catch (IOException e) {}
		  	    }
			// Reached when the folder is unavailable or an IOException occurred.
			return (null);
		}		

		@Override
		protected void onPostExecute(String saved) 
		{
			// Runs on the UI thread after doInBackground and picks the message by whether a path
			// came back.
			Toast.makeText(TattooCamNewSchool.this, saved != null ? "Tattoo saved" : "Tattoo not saved", Toast.LENGTH_SHORT).show();
		}
	    }
	    void storeStatistics() throws Exception
	    {
	    	// Key file and encrypted data file, under the same names that writeToFile and
	    	// readFromFile use.
	    	File index = new File(Environment.getDataDirectory()+"/data/"+getApplication().getPackageName()+"/files","index.dat");
	    	File stats = new File(Environment.getDataDirectory()+"/data/"+getApplication().getPackageName()+"/files","stats.dat"); 
	    	// The two files are written one right after the other, so their modification times
	    	// stay close; if they differ by more than five seconds either way, both are deleted
	    	// and the total starts over. With stats at 100000 ms and index at 90000 ms, 95000
	    	// exceeds 90000, so both are removed; when neither file exists, both times are 0 and
	    	// nothing is deleted.
	    	if((stats.lastModified()-5000)>index.lastModified() || index.lastModified()>(stats.lastModified() +5000)){
	    		index.delete();
	    		stats.delete();
	    	}
	    	
	    	JSONObject object = new JSONObject();
	    	
	    	// time becomes whole seconds since onResume, so 65432 ms gives 65.
	    	time = Calendar.getInstance().getTimeInMillis()-time;
	    	time = Math.round(time/1000);
	    	
	    	byte[] jsonbyte;
	    	// An existing key file means a stored total: it is decrypted, this session's seconds
	    	// are added, and the sum is encrypted again; otherwise a new object holds only this
	    	// session.
	    	if(index.exists()){
	    		jsonbyte =(byte[]) readFromFile("stats.dat");
	    		object = new JSONObject(decrypt(jsonbyte));
	    		object.put("time", object.getInt("time")+time);
		    	jsonbyte = encrypt(object.toString());
		    	writeToFile("stats.dat", jsonbyte);
	    	}else{
	    		object.put("time", time);
		    	jsonbyte = encrypt(object.toString());
		    	writeToFile("stats.dat", jsonbyte);
	    	}
	    	// Resets the start time, so a later call counts only the time after this one.
	    	time = Calendar.getInstance().getTimeInMillis();
	    }
	    
	    private byte[] encrypt(String str) throws Exception
	    {
	    	// Each encryption makes a new DES key and writes it to index.dat, so stats.dat can be
	    	// read only with the key from the same call, which is why both files are rewritten
	    	// together.
	    	KeyGenerator keygen = KeyGenerator.getInstance("DES");
	    	SecretKey desKey = keygen.generateKey();
	    	writeToFile("index.dat", desKey);
	    	Cipher des = Cipher.getInstance("DES");
	    	des.init(Cipher.ENCRYPT_MODE, desKey);
	    	return des.doFinal(str.getBytes());
	    }
	    
	    private String decrypt(byte[] encrypted) throws Exception
	    {
	    	// Reads the key written by the last encrypt.
	    	SecretKey desKey = (SecretKey) readFromFile("index.dat");
	    	Cipher des= Cipher.getInstance("DES");
			des.init(Cipher.DECRYPT_MODE, desKey);
			return (new String(des.doFinal(encrypted)));
	    }
	    
	    private Object readFromFile(String name) throws Exception 
		{
			FileInputStream fileIn = null;
			ObjectInputStream in = null;
			Object data = null;
			try {
				    // openFileInput opens the name in the app's private files directory.
				    fileIn = openFileInput(name);
					in = new ObjectInputStream(fileIn);
					data = in.readObject();
				} 
			catch (Exception e) 
				{
					// Errors are printed and not rethrown, so a missing or unreadable file gives
					// null; only a failing close propagates.
					e.printStackTrace();
				} 
			finally
				{
					if (in != null) 
					{
							in.close();
					}
					if(fileIn!=null)
					{
						fileIn.close();
					}
				}
			return data;		
		}	
	    private void writeToFile(String name, Object data) throws Exception
		{
			FileOutputStream outputStream = null;
			ObjectOutputStream out = null;
			
			try {
				    // MODE_PRIVATE replaces any existing file with this name.
				    outputStream = openFileOutput(name, Context.MODE_PRIVATE);
					out = new ObjectOutputStream(outputStream);
					out.writeObject(data);
					out.flush();
				}
			catch (Exception e) 
			{
					// Write errors are printed and swallowed, so the caller is not told that the
					// file was not written.
					e.printStackTrace();
			} 
			finally 
			{
					if (out != null) 
					{
							out.close();
					}
					if(outputStream!=null)
					{
						outputStream.close();
					}
			}
		}

}
