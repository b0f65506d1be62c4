/*
 * Shows a live camera preview with a chosen tattoo image laid over it, and saves a combined photo
 * as a JPEG in a "Tattoo Cam" folder on external storage. onCreate loads the tattoo and builds the
 * on-screen controls, onStart opens the camera and sound pool, and the surface callback sizes and
 * starts the preview once the surface has a size. Pressing the photo button captures the overlay
 * layout as a bitmap, then takes a picture; photoCallback passes the JPEG to SavePhotoTask, which
 * draws the photo with the overlay on top and writes the file. Across onResume and onPause, the
 * seconds spent on screen are added to an encrypted total kept in app-private files.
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
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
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

public class TattooCamAztec extends Activity
{
	private RelativeLayout root;
	private Button back, galeria, foto;
	private ToggleButton led;
	private AdView adView;
	/**
	 * cameraImage holds the captured overlay only from makeFoto until photoCallback hands it to a
	 * SavePhotoTask.
	 */
	private Bitmap tattooImage, cameraImage;
	private String TattooAdUnitId = "ca-app-pub-0000000000000000/0000000000";
	
	/**
	 * pos is the tattoo index read in onCreate. fotoScaleWidth and fotoScaleHeight first hold the
	 * preview surface size and then the chosen picture size, so the overlay capture, the decoded
	 * photo and the output bitmap all end up at the picture size.
	 */
	private int pos, fotoScaleWidth = 1, fotoScaleHeight = 1;
	
	AudioManager audioManager;
	private SoundPool soundPool;
	private SparseIntArray soundPoolMap;
	
	/**
	 * Keys into soundPoolMap, not SoundPool sound ids.
	 */
	int GUN = 0;
	int CLICK = 1;
	
	boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
	/**
	 * Folder that SavePhotoTask writes to and that the gallery button scans for .jpg files.
	 */
	private String mScreenshotPath = Environment.getExternalStorageDirectory()+"/Tattoo Cam";
	
	/* Camera */
	private SurfaceView preview=null;
	private SurfaceHolder previewHolder=null;
	private Camera camera=null;
	private Handler handler = new Handler();
	/**
	 * inPreview tracks whether startPreview has been called since the last picture or stop.
	 * cameraConfigured makes initPreview set preview and picture sizes only once per opened
	 * camera.
	 */
	private boolean inPreview=false;
	private boolean cameraConfigured=false;
	/**
	 * Guards the focus-mode switch made on the photo button's ACTION_DOWN.
	 */
	private final Semaphore mutex = new Semaphore(1);
	/**
	 * focusmode keeps the focus mode in use before a press, and focused records that it was
	 * replaced, so ACTION_UP can restore it.
	 */
	private String focusmode = "";
	private boolean focused = false;
	protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;
	protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tattoo_cam);
        
        root = (RelativeLayout) findViewById(R.id.root);
        
        /* Get tattoo position */
        pos = ListAztec.posicion;
        
        // Maps indexes 0 to 29 to the drawables aztec01 to aztec30, one apart. For example, pos 4
        // loads aztec05. Any other index leaves tattooImage null.
        if (pos == 0)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec01);
        }
        else if (pos == 1)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec02);
        }
        else if (pos == 2)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec03);
        }
        else if (pos == 3)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec04);
        }
        else if (pos == 4)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec05);
        }
        else if (pos == 5)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec06);
        }
        else if (pos == 6)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec07);
        }
        else if (pos == 7)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec08);
        }
        else if (pos == 8)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec09);
        }
        else if (pos == 9)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec10);
        }
        else if (pos == 10)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec11);
        }
        else if (pos == 11)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec12);
        }
        else if (pos == 12)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec13);
        }
        else if (pos == 13)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec14);
        }
        else if (pos == 14)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec15);
        }
        else if (pos == 15)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec16);
        }
        else if (pos == 16)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec17);
        }
        else if (pos == 17)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec18);
        }
        else if (pos == 18)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec19);
        }
        else if (pos == 19)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec20);
        }
        else if (pos == 20)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec21);
        }
        else if (pos == 21)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec22);
        }
        else if (pos == 22)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec23);
        }
        else if (pos == 23)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec24);
        }
        else if (pos == 24)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec25);
        }
        else if (pos == 25)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec26);
        }
        else if (pos == 26)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec27);
        }
        else if (pos == 27)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec28);
        }
        else if (pos == 28)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec29);
        }
        else if (pos == 29)
        {
        	tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.aztec30);
        }
        

		/****************************************************************/
		/*                            TATTOO                            */
		/****************************************************************/
		View view = new GesturesView(this, tattooImage);
		RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		childParams.addRule(RelativeLayout.CENTER_IN_PARENT);		
		// The tattoo view is centred in root, and root is the layout later captured by makeFoto,
		// so it becomes the overlay in saved photos.
		root.addView(view, childParams);
		
		/****************************************************************/
		/*                             ADS                              */
		/****************************************************************/
		
		// Create an ad.
    	adView = new AdView(this);
	    // Banner pinned to the bottom-right corner of root.
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(TattooAdUnitId);
	    
	    // Add the AdView to the view hierarchy. The view will have no size
	    // until the ad is loaded.
	    RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    adViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    root.addView(adView, adViewParams);
	    
	    AdRequest adRequest = new AdRequest.Builder().build();
	     
	    // Start loading the ad.
	    adView.loadAd(adRequest);
	    
	    /****************************************************************/
		/*                            FLASH                             */
		/****************************************************************/
	    
	    led = new ToggleButton(this); 
	    RelativeLayout.LayoutParams ledBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		led.setLayoutParams(ledBtnParams);
		led.setPadding(5, 5, 5, 5);
	    led.setTextOff("");
	    led.setTextOn("");
	    led.setTextColor(Color.TRANSPARENT);
	    led.setBackgroundResource(R.drawable.led_button);
	    root.addView(led);
		// The toggle's new checked state chooses torch or off. The click sound plays in both
		// cases.
		led.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (led.isChecked())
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
		
	    /****************************************************************/
		/*                            BACK                              */
		/****************************************************************/   
	    
	    back = new Button(this); 
	    RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back.setLayoutParams(backBtnParams);
		back.setPadding(5, 5, 5, 5);
		back.setBackgroundResource(R.drawable.undo);
		root.addView(back);
	    // Closes only this screen.
	    back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				System.gc();
			}
		});
	    
	    /****************************************************************/
		/*                            GALERY                            */
		/****************************************************************/     
		
	    galeria = new Button(this);
	    RelativeLayout.LayoutParams galBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    galeria.setLayoutParams(galBtnParams);
	    galeria.setPadding(5, 5, 5, 5);
	    galeria.setBackgroundResource(R.drawable.gallery);
	    root.addView(galeria);
		galeria.setOnClickListener(new View.OnClickListener()
	    { 
	        public void onClick(View v)
	        {	
	        	// Opens the gallery only if the photo folder holds at least one regular file
	        	// ending in ".jpg". Otherwise it shows a toast.
	        	boolean empty = true;
	        	
	        	File dir = new File(Environment.getExternalStorageDirectory()+"/Tattoo Cam");
	        	File[] list = dir.listFiles();
	        	
	        	// listFiles gives null when the folder does not exist or cannot be read, and that
	        	// case also counts as empty.
	        	if (list != null)
	        	{
		        	for (int i = 0; i < list.length; i++)
		        	{
		        	    if (list[i].isFile() && list[i].getName().endsWith(".jpg"))
		        	    {
		        	    	empty = false;
		        	    	break;
		        	    }
		        	}
	        	}
	        	
	        	if (empty)
	        	{
	        		Toast.makeText(TattooCamAztec.this, "No photos yet!", Toast.LENGTH_SHORT).show();
	        	}
	        	else
	        	{
		        	Intent intent = new Intent(TattooCamAztec.this, Gallery.class);
		        	startActivity(intent);
	        	}
	        	
	        	// The transition override runs on both branches, including the toast branch where
	        	// no activity starts.
	        	overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	        	System.gc();
	        }
	    });
	    
	    /****************************************************************/
		/*                          FOTO BUTTON                         */
		/****************************************************************/
	    
	    /* Take photos button */
	    foto = new Button(this);
	    RelativeLayout.LayoutParams fotoBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    fotoBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    fotoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    foto.setLayoutParams(fotoBtnParams);
	    foto.setPadding(5, 5, 5, 5);
	    foto.setBackgroundResource(R.drawable.foto_button);
	    root.addView(foto);
	    // Press and release are handled separately. Press switches to continuous-picture focus,
	    // and release restores focus and takes the photo if the finger is still over the button.
	    foto.setOnTouchListener(new View.OnTouchListener()
	    {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						
						try
						{
							// If the wait is interrupted, focus is left unchanged and the release
							// still works, because focused stays false.
							mutex.acquire();
							
							try
							{
								Parameters params = camera.getParameters();
				                List<String> FocusModes = params.getSupportedFocusModes();
								 
								// The mode is switched only if the camera lists continuous-picture
								// focus. If it does not, the press does nothing.
								if (FocusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
								{
									// The current mode is saved before it is replaced, so
									// ACTION_UP can put it back.
									focusmode = camera.getParameters().getFocusMode();
									Parameters parameters = camera.getParameters();
						            parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					            	camera.setParameters(parameters);
					            	
					            	FocusModes.clear();
					            	
					            	focused = true;
								}
								
								// The mutex is released on both the normal path and the failure
								// path, so a failed getParameters call cannot block the next
								// press.
								mutex.release();
							}
							catch(Throwable ignored)
							{
								mutex.release();
							}
						}
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
						
						break;
		            
					case MotionEvent.ACTION_UP:
					
						// Restores the focus mode saved on press before any picture is taken.
						if (focused)
						{
							Parameters parameters = camera.getParameters();
				            parameters.setFocusMode(focusmode);
				            camera.setParameters(parameters);
				            
				            focused = false;
						}
						
						// getX and getY are relative to the button, so adding getLeft or getTop to
						// both sides reduces this check to 0 < x < width and 0 < y < height. For
						// example, a button spanning 100 to 200 with a release at x = 50 gives
						// 150, which counts as inside.
						if (event.getX()+foto.getLeft() > foto.getLeft() && event.getX()+foto.getLeft() < foto.getRight())
	            		{
	            			if (event.getY()+foto.getTop() > foto.getTop() && event.getY()+foto.getTop() < foto.getBottom())
	            			{
	            				// Only a removed card blocks the shot here. Whether the folder can
	            				// be created is checked later by SavePhotoTask.
	            				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
	        	            	{
	        	            		playSound(GUN);
	        	            		
	        	            		// The controls are hidden before makeFoto so they are left out
	        	            		// of the drawing-cache capture of root.
	        	            		foto.setVisibility(View.GONE);
	        	            		led.setVisibility(View.GONE);
	        	            		back.setVisibility(View.GONE);
	        	            		galeria.setVisibility(View.GONE);
	        	            		adView.setVisibility(View.GONE);
	        	            		
	        	            		// The button stays disabled for three seconds after a shot,
	        	            		// which blocks repeated shots while the picture and save are
	        	            		// in progress.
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
	        	            	else
	        	            	{
	        	            		Toast.makeText(TattooCamAztec.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show();
	        	            	}
	            			}
	            		}
						
						break;
						
					default:
						break;	
				}
				
				// Returning false leaves the event unconsumed, so the button's own touch handling,
				// such as its pressed state, still runs.
				return false;
			}	
	    });
    }
    
    /**
     * Runs on every start, including a return after onStop, which released the camera. The surface
     * callback is registered before the camera opens.
     */
    @Override
    public void onStart()
    {
    	/* For camera */
        preview = (SurfaceView) findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Camera.open with no argument opens the first back-facing camera, or returns null if
        // there is none.
        camera = Camera.open(); 
    	// On a fresh camera cameraConfigured is false, so this does nothing. The preview actually
    	// starts from surfaceChanged after initPreview has set the sizes.
    	startPreview();
    	
        /* For sounds */
    	/* Get audio manager */
    	audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	
 		/* Check out the volume level */
    	int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
 		
 		/* If the level is zero, raise it */
    	if (Volumen == 0)
    	{
    		/* By default, the volume is set on five */
    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    	}
    	
    	/* Set controls to play the volume */
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	// Sounds are loaded asynchronously, so playSound right after onStart may play nothing. The
    	// map links GUN and CLICK to the ids returned by load. A start after a stop makes a new
    	// pool, so the one made by the last start is released.
    	if (soundPool != null) soundPool.release();
    	// Up to four sounds can play at once on the music stream, the same stream whose volume was
    	// raised above.
    	soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
    	soundPoolMap = new SparseIntArray();
    	soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
    	soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));
   		
    	super.onStart();
    }
    
   @Override
   public void onResume()
   {   
	    // Marks the start of the visible period, which storeStatistics later turns into elapsed
	    // seconds.
	    time = Calendar.getInstance().getTimeInMillis();
	    
    	super.onResume();
   }
    
    /**
     * Adds the time on screen to the stored total. Any failure in reading, decrypting or writing
     * is swallowed, so pausing goes ahead either way.
     */
    @Override
    public void onPause()
	{
    	try
    	{
    		storeStatistics();
    	}
    	catch (Exception e){}
		
    	super.onPause();
	}
	
	/**
	 * Releases the camera so other apps can use it, and clears both flags so the next onStart and
	 * surfaceChanged set sizes again.
	 */
	@Override
    public void onStop()
	{
		if (inPreview)
		{
			camera.stopPreview();
		}
		
		camera.release();
	    camera=null;
	    inPreview=false;
	    cameraConfigured=false;
		
	    System.gc();
	    
	    super.onStop();
	}
	
	/**
	 * Frees the sounds, both bitmaps and the ad view. A pending SavePhotoTask keeps its own
	 * reference to its overlay, so nulling cameraImage here does not affect it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy()
	{
		soundPool.unload(soundPoolMap.get(GUN));
		soundPool.unload(soundPoolMap.get(CLICK));
		soundPool.release();
		
		if (cameraImage != null)
		{
			cameraImage.recycle();
			cameraImage = null;
		}
		
		if (tattooImage != null)
		{
			tattooImage.recycle();
			tattooImage = null;
		}
		
		if (adView != null)
		{
			adView.removeAllViews();
			adView.destroy();
		}
		
		System.gc();
		super.onDestroy();
	}
    
    /**
     * Back closes the screen, and the key is still passed on to the default handler.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	finish();
        	System.gc();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Called three seconds after a shot to allow the next one.
     */
    public void cameraon()
    {    	
    	foto.setEnabled(true);
    }
	
    /** Check that we can access the sd card */
  	private boolean ensureSDCardAccess() 
  	{
  		// Returns true if the photo folder already exists or was just created along with any
  		// missing parent folders. It returns false if mkdirs fails.
  		boolean access = false;
  		
  		/* Try creating directory */
  		File dir = new File(mScreenshotPath);
  		if (dir.exists())
  		{
  			/* Directory already exists */
  			access = true;
  		}
  		else
  		{
  			access = dir.mkdirs();
  		}
  			
  		return access;
  	}
    
    private void makeFoto()
	{	
    	// Turning the cache on and off around the read gives a fresh render of root, with the
    	// controls already hidden by the caller.
    	root.setDrawingCacheEnabled(true);
    	System.gc();
    	// The capture is resized to the chosen picture size, so the saved photo and the overlay
    	// line up pixel for pixel.
    	cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(), fotoScaleWidth, fotoScaleHeight, true); 	
		root.setDrawingCacheEnabled(false);
        // The picture is delivered later, on photoCallback, which hands cameraImage to the
        // SavePhotoTask that draws it.
        camera.takePicture(null, null, photoCallback);
		// The camera stops its preview when it takes a picture, so the flag is cleared here and
		// set again in photoCallback.
		inPreview=false;
		
		// Restores the controls after half a second, whether or not the save has finished;
		// SavePhotoTask tells whether the file was written.
		handler.postDelayed(new Runnable()
		{
			@Override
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
    
    public void playSound(int sound) 
    {
    	/* Function to play a sound */
    	
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // For example, a stream at 5 of 15 gives a volume of about 0.33.
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Passes the stream volume, as a share of its maximum, as the left and right volume, in
        // the 0..1 range that SoundPool takes.
        soundPool.play(soundPoolMap.get(sound), streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1f);
    }
    
    /**
     * Sets the flash mode when a camera is open. With no camera, the call does nothing.
     */
    private void setCameraParameter(final String tag)
    {   
        if (camera != null)
        {
            Parameters parameters = camera.getParameters(); 
        	parameters.setFlashMode(tag);  	
            camera.setParameters(parameters);
        }
    } 
    
    private void ledon()
	{   	
    	setCameraParameter(MODE_TORCH);
	}  
    
    private void ledoff()
	{
    	setCameraParameter(MODE_OFF);
	}
    
    /* For camera */
	private void initPreview(int width, int height)
	{
		// Does nothing until both a camera and a surface exist. That can only happen after
		// onStart, which opens the camera, and after surfaceChanged has been called.
		if (camera != null && previewHolder.getSurface() != null)
		{
			try
			{
				// A failure to attach the surface is shown as a long toast. Configuration still
				// goes on after it.
				camera.setPreviewDisplay(previewHolder);	
			}
			catch (Throwable t)
			{
				Toast.makeText(TattooCamAztec.this, t.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			// The camera is marked configured only when both a preview size and a picture size
			// were found, so a failed attempt is retried on the next surfaceChanged.
			if (!cameraConfigured)
			{
				Parameters parameters = camera.getParameters();
				Size size = getBestPreviewSize(width, height, parameters);
				Size pictureSize = getMinXGAPictureSize(parameters);
				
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
	
	/**
	 * Starts the preview only after initPreview has set the sizes on this camera.
	 */
	private void startPreview()
	{	
		if (cameraConfigured && camera!=null)
		{
			camera.startPreview();
			inPreview=true;
		}
	}

	/**
	 * Runs once the JPEG is ready. It restarts the preview, then starts the save in the
	 * background.
	 */
	PictureCallback photoCallback = new PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			camera.startPreview();
			inPreview=true;
			
			// The task's overlay field copies cameraImage when the task is constructed, so the
			// task must be created before cameraImage is cleared on the next line.
			new SavePhotoTask().execute(data);
			cameraImage = null;
		}
	};
	
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		// This is the only callback that receives the surface size, so setup and preview start
		// happen here, including again after any resize.
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			initPreview(width, height);
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}
	};
	
	/**
	 * Picks the supported preview size with the largest area that fits within the surface in both
	 * dimensions. It returns null if none fits. As a side effect, it stores the surface size as
	 * the minimum picture size. For example, with a 1280x720 surface and sizes 1920x1080, 1280x720
	 * and 640x480, the result is 1280x720.
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters)
	{
		Camera.Size result = null;
		
		fotoScaleWidth = width;
		fotoScaleHeight = height;
	
		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			// Sizes larger than the surface in either dimension are skipped entirely, even if they
			// have more area.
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
					{
						result = size;
					}
				}
			}
		}
		
		return(result);
	}
	
	private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters)
	{
		Camera.Size result = null;
		// The list is made to run from largest to smallest height by reversing it when the first
		// height is below the last.
		List<Camera.Size> size = parameters.getSupportedPictureSizes();
		
		if (size.size() > 0)
		{
			if (size.get(0).height < size.get(size.size()-1).height)
			{
				Collections.reverse(size);
			}
		}
		
		for (Camera.Size s : size)
		{
			// Always takes the first, largest size. It then keeps stepping down while each next
			// size still covers the surface, and stops at the first size that falls short. For
			// example, with sizes 3264x2448, 1920x1080, 1280x720 and 640x480 and a 1280x720
			// surface, the result is 1280x720. If no smaller size covers the surface, the largest
			// size is used.
			if (result == null)
			{
				result = s;
			}
			else if (s.width >= fotoScaleWidth && s.height >= fotoScaleHeight)
			{
				result = s;
			}
			else
			{
				break;
			}
		}
		
		// From here on, fotoScaleWidth and fotoScaleHeight hold the picture size, which makeFoto
		// and SavePhotoTask use as the output size.
		fotoScaleWidth = result.width;
		fotoScaleHeight = result.height;
		
		return(result);
	}
	
	/**
	 * Builds and writes one combined photo off the main thread. It returns the file path, or null
	 * when nothing was saved.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, String>
	{
		/**
		 * The decoded camera photo, which is drawn underneath the overlay.
		 */
		private Bitmap tattoo;
		// The task keeps the overlay of its own shot, which onDestroy and a next shot leave alone.
		private final Bitmap overlay = cameraImage;
		
		/**
		 * Decodes the JPEG in two passes: first for its size only, then at a power-of-two
		 * reduction. It then stretches the result to the output size, draws the overlay at the
		 * origin on top, and writes the result as a quality-100 JPEG.
		 */
		@Override
		protected String doInBackground(byte[]... jpeg)
		{	
			/* Check for SD card */
			if (ensureSDCardAccess())
			{
				try
				{
					// The limit used to choose the sample size is the output width.
					double IMAGE_MAX_SIZE = fotoScaleWidth;
			        // Decode image size
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
		            ByteArrayInputStream bis = new ByteArrayInputStream(jpeg[0]);
			        BitmapFactory.decodeStream(bis, null, bounds);
			        bis.close();
		            
			        int scale = 1;
		            
			        if (bounds.outHeight > IMAGE_MAX_SIZE || bounds.outWidth > IMAGE_MAX_SIZE)
			        {
		                // This computes the power of two nearest to the largest side divided by
		                // the limit. For example, with a limit of 1280, a 2560x1920 JPEG gives a
		                // ratio of 0.5, log(0.5)/log(0.5) = 1, and a scale of 2. A 5120-pixel side
		                // gives a scale of 4.
		                scale = (int) Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE / Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5)));
		            }
		            
		            BitmapFactory.Options options = new BitmapFactory.Options();
		            options.inSampleSize = scale;
		            
		            ByteArrayInputStream bis_d = new ByteArrayInputStream(jpeg[0]);
		            tattoo = BitmapFactory.decodeStream(bis_d, null, options);
		            bis_d.close();
		            
			        Matrix matrix = new Matrix();
					// The two factors are set separately, so the photo fills the output bitmap
					// exactly even if its aspect ratio differs.
					float scaleWidth = ((float) fotoScaleWidth) / tattoo.getWidth();
					float scaleHeight = ((float) fotoScaleHeight) / tattoo.getHeight();	
					
					// RESIZE THE BIT MAP
					matrix.postScale(scaleWidth, scaleHeight);

					Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight,Bitmap.Config.ARGB_8888);
					Canvas comboImage = new Canvas(finalImage);
					comboImage.drawBitmap(tattoo, matrix, null);
					// The overlay is drawn last, so the tattoo sits on top of the photo.
					comboImage.drawBitmap(overlay, 0, 0, null);		
					
					// The file name is "Snapshot" followed by the current time in milliseconds.
					File photo = new File(mScreenshotPath, "Snapshot"+Calendar.getInstance().getTimeInMillis()+".jpg");
					OutputStream os = new FileOutputStream(photo.getPath());
					try
					{
						finalImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
					}
					finally
					{
						os.close();
					}
					matrix.reset();
					
					System.gc();
					// The path is returned only after the stream has been closed without an
					// IOException.
					return photo.getPath();
				}
				catch (IOException e){}
			}
			
			// Reached when the folder cannot be made or an IOException occurs. Both lead to the
			// "not saved" toast.
			return(null);
		}
		
		/**
		 * Runs on the main thread, so it can show the toast.
		 */
		@Override
		protected void onPostExecute(String saved)
		{
			Toast.makeText(TattooCamAztec.this, saved != null ? "Tattoo saved" : "Tattoo not saved", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Holds a start timestamp in milliseconds. Inside storeStatistics it briefly holds the elapsed
	 * seconds.
	 */
	private long time = 0L;
	
	/**
	 * Adds the seconds since the last timestamp to a JSON "time" total. The total is stored
	 * encrypted in stats.dat, and its key is stored in index.dat. Both are app-private files that
	 * are rewritten on every call.
	 */
	void storeStatistics() throws Exception
	{
		File fileKey = new File(Environment.getDataDirectory()+"/data/"+getApplication().getPackageName()+"/files", "index.dat");
		File file = new File(Environment.getDataDirectory()+"/data/"+getApplication().getPackageName()+"/files", "stats.dat");
		
		// Key and stats files must have been written together
		if (file.lastModified() -5000 > fileKey.lastModified() || fileKey.lastModified() > file.lastModified() +5000)
		{
			// Both files are deleted if their modification times are more than 5000 ms apart. For
			// example, stats at 10000 and key at 3000 gives 5000 > 3000, so both are deleted and
			// the total starts over. When neither file exists, both times read as 0 and nothing is
			// deleted.
			fileKey.delete();
			file.delete();
		}
		
		byte[] jsonbyte;
		String content;
	
		JSONObject json = new JSONObject();
		
		// Converts the stored start timestamp into elapsed milliseconds.
		time = Calendar.getInstance().getTimeInMillis() - time;
		// time/1000 is long division, so it already truncates. For example, 65400 ms becomes 65
		// seconds.
		time = Math.round(time/1000);
		
		// Is the file already created?
		if (fileKey.exists())
		{
			// The existing total is read only when the key file exists.
			jsonbyte = (byte[]) readFromFile("stats.dat");
			
			content = decrypt(jsonbyte);
			json = new JSONObject(content);

	        // The new seconds are added to the decrypted total.
	        json.put("time", json.getInt("time") + time);
			
			jsonbyte = encrypt(json.toString());
			
			writeToFile("stats.dat", jsonbyte);
		}
		else
		{
			// A new file starts its total from this visit alone.
			json.put("time", time);

			jsonbyte = encrypt(json.toString());

			writeToFile("stats.dat", jsonbyte);
		}
		
		// Resets the start point so a later call counts only the time after this one.
		time = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Generates a fresh DES key on each call and writes it to index.dat just before the caller
	 * writes stats.dat. index.dat therefore always holds the key for the latest stats.dat, and the
	 * two modification times stay close.
	 */
	private byte[] encrypt(String clearText) throws Exception
	{
		   KeyGenerator keyGen = KeyGenerator.getInstance("DES");
		    SecretKey key = keyGen.generateKey();
		    
		    writeToFile("index.dat", key);
		    
		    // The same "DES" transformation string is used in decrypt, so both sides use the
		    // provider's default mode and padding.
		    Cipher cipher = Cipher.getInstance("DES");
		    cipher.init(Cipher.ENCRYPT_MODE, key);
		    
		    byte[] encryptedData = cipher.doFinal(clearText.getBytes());
		    
		    return(encryptedData);
	}

	/**
	 * Reads the key saved by the last encrypt and uses it to turn the stats bytes back into the
	 * JSON text.
	 */
	private String decrypt(byte[] encryptedData) throws Exception
	{
		SecretKey desKey = (SecretKey) readFromFile("index.dat");	
		    	    
		Cipher desCipher = Cipher.getInstance("DES");
		desCipher.init(Cipher.DECRYPT_MODE, desKey);

		// create a clear text string
		String cleartext = new String(desCipher.doFinal(encryptedData));
		
		return(cleartext);	
	}
	
	/**
	 * Deserializes one object from an app-private file. Read errors are printed and give null, and
	 * the streams are closed either way.
	 */
	private Object readFromFile(String filename) throws Exception
	{	
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		Object object = null;
		
		try
		{
			fis = openFileInput(filename);
			ois = new ObjectInputStream(fis);
			object = ois.readObject( );
		}
		catch (Exception ex)
		{
			// Because the exception is swallowed, callers get null and fail later, for example in
			// the cast or the cipher setup.
			ex.printStackTrace();
		}
		finally
		{
			if(ois != null)
			{
				ois.close();
			}
			if(fis != null)
			{
				fis.close();
			}
		}
		
		return(object);
	}
	
	/**
	 * Replaces the named app-private file with one serialized object.
	 */
	private void writeToFile(String filename, Object object) throws Exception
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try
		{
			fos = openFileOutput(filename, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();
		}
		catch (Exception ex)
		{
			// Write errors are printed and not thrown. Only a failure while closing reaches the
			// caller.
			ex.printStackTrace();
		}
		finally
		{
			if(oos != null)
			{
				oos.close();
			}
			if(fos != null)
			{
				fos.close();
			}
		}
	}
}
