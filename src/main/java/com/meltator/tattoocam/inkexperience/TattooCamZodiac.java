/*
 * Shows a live camera preview with a chosen zodiac tattoo image layered over it, and saves photos
 * that merge the camera shot with that layer as JPEG files in a "Tattoo Cam" folder on external
 * storage. onStart opens the camera and loads the sounds. The surface callback then sizes the
 * preview and picture through initPreview, which also sets the shared fotoScaleWidth and
 * fotoScaleHeight that each later capture uses. A shutter tap grabs the screen layer in makeFoto
 * and asks the camera for a JPEG, and SavePhotoTask scales that JPEG and draws the layer on top
 * off the UI thread. Time spent on screen between onResume and onPause is summed in encrypted
 * private files by storeStatistics.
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
import android.view.ViewGroup.LayoutParams;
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
import java.io.InputStream;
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

public class TattooCamZodiac  extends Activity {
	
	/**
	 * Ad unit id given to the banner built in onCreate.
	 */
	private String TattooAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private RelativeLayout root;
	private Bitmap tattooImage, cameraImage;
	private AdView adView;
	
	private Button foto, galeria, back;
	private ToggleButton led;
	private SurfaceView preview=null;
	private SurfaceHolder previewHolder=null;
    private Camera camera=null;
    private boolean inPreview=false;
    private boolean cameraConfigured=false;
    private SoundPool soundPool;
    private SparseIntArray soundPoolMap;
    AudioManager audioManager;
    /**
     * Size of the saved photo: getBestPreviewSize first sets it to the surface size, then
     * getMinXGAPictureSize replaces it with the chosen picture size.
     */
    private int fotoScaleWidth = 1;
    private int fotoScaleHeight = 1;
    /**
     * Index of the chosen image, copied from ListZodiac.posicion in onCreate.
     */
    private int pos;
    private Handler handler = new Handler();
    /**
     * Taken while a shutter press changes the focus mode.
     */
    private final Semaphore mutex = new Semaphore(1);
    /**
     * Focus mode in force before the press, put back on release; focused tells whether the press
     * changed it.
     */
    private String focusmode = "";
    private boolean focused = false;
    /**
     * Milliseconds at the last onResume or statistics write; storeStatistics turns it into elapsed
     * seconds and then resets it.
     */
    private long time = 0;
    
    /**
     * Keys of the two sounds in soundPoolMap and the values passed to playSound.
     */
    int GUN=0;
    int CLICK=1;
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    /**
     * Photo folder; the gallery button checks the same path.
     */
    private String mScreenshotPath = Environment.getExternalStorageDirectory() + "/Tattoo Cam";

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tattoo_cam);
        
        root = (RelativeLayout) findViewById(R.id.root);
       
        pos = ListZodiac.posicion;
        
        //LOADING TATTOO IMAGE
        
        if(pos == 0) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac01);
        else if (pos == 1) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac02);
        else if (pos == 2) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac03);
        else if (pos == 3) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac04);
        else if (pos == 4) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac05);
        else if (pos == 5) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac06);
        else if (pos == 6) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac07);
        else if (pos == 7) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac08);
        else if (pos == 8) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac09);
        else if (pos == 9) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac10);
        else if (pos == 10) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac11);
        else if (pos == 11) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac12);
        else if (pos == 12) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac13);
        else if (pos == 13) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac14);
        else if (pos == 14) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac15);
        else if (pos == 15) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac16);
        else if (pos == 16) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac17);
        else if (pos == 17) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac18);
        else if (pos == 18) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac19);
        else if (pos == 19) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac20);
        else if (pos == 20) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac21);
        else if (pos == 21) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac22);
        else if (pos == 22) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac23);
        else if (pos == 23) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac24);
        else if (pos == 24) tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.zodiac25);
        
        // Positions 0 to 24 map to zodiac01 through zodiac25; any other value leaves tattooImage
        // null, and it is handed to GesturesView as it is.
        View view = new GesturesView(this, tattooImage);
        
        RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The tattoo view is centred in root, so it is part of the drawing cache that makeFoto
        // grabs.
        childParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        root.addView(view, childParams);
        
        //INITIALICING BANNER ADD

        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(TattooAdUnitId);
        
        RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(adView, adViewParams);
        adView.loadAd(new AdRequest.Builder().build());
        
        //INITIALICING LIGHT BUTTON

        led = new ToggleButton(this);
        
        RelativeLayout.LayoutParams ledBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        led.setLayoutParams(ledBtnParams);
        
        led.setPadding(5, 5, 5, 5);
        led.setTextOff("");
        led.setTextOn("");
        led.setTextColor(Color.TRANSPARENT);
        led.setBackgroundResource(R.drawable.led_button);
        root.addView(led);
        
        led.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	// isChecked already holds the new state when onClick runs, so checked means the
            	// torch was just switched on.
            	if(led.isChecked()) {
    	    		ledon();
    				playSound(CLICK);
            	}
            	else {
            		ledoff();
    				playSound(CLICK);
            	}
            }
        });

        //INITIALICING EXIT BUTTON
        
        back = new Button(this);
        
        RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        back.setLayoutParams(backBtnParams);
        
        back.setPadding(5, 5, 5, 5);
        back.setBackgroundResource(R.drawable.undo);
        root.addView(back);
        
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the screen; onStop and onDestroy then release the camera, sounds and
                // bitmaps.
                finish();
                System.gc();
            }
        });
        
        //INITIALICING GALLERY BUTTON

        galeria = new Button(this);
        
        RelativeLayout.LayoutParams galBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        galeria.setLayoutParams(galBtnParams);
        
        galeria.setPadding(5, 5, 5, 5);
        galeria.setBackgroundResource(R.drawable.gallery);
        root.addView(galeria);
        
        galeria.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	File directory = new File(Environment.getExternalStorageDirectory() + "/Tattoo Cam");

            	File[] files = directory.listFiles();

            	boolean noJpegFiles = true;

            	// listFiles gives null when the folder is missing or unreadable, which counts the
            	// same as having no photos.
            	if (files != null) {

            	   for (int i = 0; i < files.length; i++) {

            	      if (files[i].isFile()) {
	            		 // Only the .jpg suffix is checked, which is the suffix SavePhotoTask
	            		 // writes.
	            		 if (files[i].getName().endsWith(".jpg")) {
            	              noJpegFiles = false;
	                          break;
	 	            	  }	
            	      }
            	   }
            	}
            	
            	if(noJpegFiles) 
            		Toast.makeText(TattooCamZodiac.this, "No photos yet!", Toast.LENGTH_SHORT).show();
            	else 
            		startActivity(new Intent(TattooCamZodiac.this, Gallery.class));
            	// Runs in both branches, also when only the toast is shown.
            	overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            	
            	System.gc();
            	
            }
        });
        
        //INITIALICING PHOTO BUTTON

        foto = new Button(this);
        
        RelativeLayout.LayoutParams fotoBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fotoBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        fotoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        foto.setLayoutParams(fotoBtnParams);
        
        foto.setPadding(5, 5, 5, 5);
        foto.setBackgroundResource(R.drawable.foto_button);
        root.addView(foto);
            
        foto.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("NewApi")
            public boolean onTouch(View v, MotionEvent event) {

            	switch (event.getAction()) {
            	
                	
                	case MotionEvent.ACTION_DOWN: {
		            	try {
		    				// Blocks until the permit is free; the inner finally gives it back
		    				// whether or not the focus change worked.
		    				mutex.acquire();
		        			try {
		        				android.hardware.Camera.Parameters p = camera.getParameters();
		    		    		List<String> list = p.getSupportedFocusModes();
		    		    		// Continuous-picture focus is set only when the camera lists it;
		    		    		// otherwise focused stays false and the release leaves the mode
		    		    		// alone.
		    		    		if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
		    		    			focusmode = camera.getParameters().getFocusMode();
		    		    			Camera.Parameters parameters = camera.getParameters();
		    		    			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			    	            	camera.setParameters(parameters);
		    		    			list.clear();
		    		    			focused = true;
		    		    		}
		        			} catch (Throwable t) {
		        				// focus errors are ignored, the photo is taken anyway
		        			} finally {
		        				mutex.release();
		        			}
		    			}catch (InterruptedException ex) {
		    				ex.printStackTrace();
		    			}
		            	
	            		break;
	            	}
		    		
            	case MotionEvent.ACTION_UP: {
            		
		    		// The saved mode is restored before the tap test, so focus is put back even
		    		// when the finger slid off the button.
		    		if(focused) {
		    			Camera.Parameters parameters = camera.getParameters();
	    		    	parameters.setFocusMode(focusmode);
		            	camera.setParameters(parameters);
		            	focused = false;
		    		}
		    		
					// Treats the release as a click only if it ends within the button's bounds:
					// below its top, above its bottom, and between its left and right edges.
					if(event.getX() + foto.getLeft() > foto.getLeft() && event.getX() + foto.getLeft() < foto.getRight() && event.getY() + foto.getTop() > foto.getTop() && event.getY() + foto.getTop() < foto.getBottom()) {
						
						// Any state other than removed lets the shot go ahead; the folder itself
						// is checked later by ensureSDCardAccess.
						if(!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
							
							playSound(GUN);
							
							// Controls are hidden before makeFoto grabs the drawing cache, and
							// views marked GONE are not drawn into it.
							foto.setVisibility(View.GONE);
							led.setVisibility(View.GONE);
							back.setVisibility(View.GONE);
							galeria.setVisibility(View.GONE);
							adView.setVisibility(View.GONE);

					    	// Stays disabled until cameraon runs, so further taps cannot start a
					    	// second takePicture while the first is running.
					    	foto.setEnabled(false);
					    	
		        			makeFoto();
		        			
		        			handler.postDelayed(new Runnable(){
		        				public void run() {
		        					cameraon();
		        				}
		        			}, 3000);
						}
						
						else Toast.makeText(TattooCamZodiac.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show();
					}
					
					break;
            	}
            	}
            	
            	// Returning false leaves the event to the button's own touch handling, such as its
            	// pressed state.
            	return false;
            }

        });
        
    }
    
	@Override
	public void onStart() {

		preview=(SurfaceView)findViewById(R.id.preview);
		previewHolder=preview.getHolder();
		// surfaceChanged on this callback configures and starts the preview once the surface has a
		// size.
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Opens the default camera; onStop releases it, so each start pairs with one stop.
		camera=Camera.open();
		
		// Does nothing until initPreview has configured the camera.
		startPreview();
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A muted music stream is raised to level 5 so the sounds can be heard, and the volume
		// keys then act on that stream.
		if(Volumen == 0) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//LOAD SOUNDS, in a new pool after releasing the one of the last start
		if (soundPool != null) soundPool.release();
		// Up to 4 sounds can play at once on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray();
		// The GUN and CLICK constants are the map keys that onDestroy unloads by.
		soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));
		
		super.onStart();
	}
	
	@Override
	public void onResume() {
		// Starts the visible-time span that onPause adds to the statistics.
		time = Calendar.getInstance().getTimeInMillis();
		super.onResume();
	}
	
	@Override

	public void onPause() {

		try {
			// Errors from the statistics write are dropped so that pausing always goes on.
			storeStatistics();
		}
		catch(Exception e) {}

		super.onPause();
	}

	@Override
	public void onStop() {
		
		// Preview is stopped only if running; the flags are reset so the next start configures the
		// camera again through surfaceChanged.
		if (inPreview) camera.stopPreview();
		camera.release();
		camera=null;
		inPreview=false;
		cameraConfigured=false;
		System.gc();
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		
		// Unloads by the sample ids stored under GUN and CLICK in onStart.
		soundPool.unload(soundPoolMap.get(GUN));
		soundPool.unload(soundPoolMap.get(CLICK));
		soundPool.release();
		
		if(cameraImage != null) {
    		cameraImage.recycle();
    		cameraImage = null;
    	}
    	if(tattooImage != null) {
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
	        System.gc();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void cameraon() {
    	// Runs 3 s after a tap, posted from the shutter handler.
    	foto.setEnabled(true);
    }
	
	private boolean ensureSDCardAccess(){

	    File file = new File(mScreenshotPath);

	    // True if the folder exists or was created along with any missing parents; false makes
	    // SavePhotoTask skip the save.
	    return file.exists() || file.mkdirs(); 
	}
	
	private void makeFoto(){
    	
  		// The cache is on only for this capture and switched off right after.
  		root.setDrawingCacheEnabled(true);
		System.gc();
	    // The layer is stretched to the picture size picked in getMinXGAPictureSize, so it matches
	    // the bitmap SavePhotoTask builds; for example, a 1280 by 720 root and a 1280 by 960
	    // picture give a 1280 by 960 layer.
	    cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(), fotoScaleWidth, fotoScaleHeight, true);
	    root.setDrawingCacheEnabled(false);
	    
		// Only the JPEG callback is given, so photoCallback gets compressed bytes; the preview
		// stops for the shot, hence inPreview is false until onPictureTaken restarts it.
		camera.takePicture(null, null, photoCallback);
        inPreview=false;
        
        // Restores the controls after 500 ms, while the save may still be running in the
        // background; SavePhotoTask tells whether the photo was saved. The shutter button itself
        // stays disabled until cameraon runs 3 s after the tap.
        handler.postDelayed(new Runnable(){
			public void run() {
				foto.setVisibility(View.VISIBLE);
				led.setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
				galeria.setVisibility(View.VISIBLE);
				adView.setVisibility(View.VISIBLE);
			}
		}, 500);
	}
	
	public void playSound(int sound){
		
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float audioVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Passes the stream volume, as a share of its maximum, as the left and right volume.
		soundPool.play(soundPoolMap.get(sound), audioVolume, audioVolume, 1, 0, 1f);
	}

    Camera.PictureCallback photoCallback= new Camera.PictureCallback() {
    	
    	public void onPictureTaken(byte[] data, Camera camera) {      	
    		camera.startPreview();
            inPreview=true;
            // The task is built before cameraImage is cleared, because its overlay field copies
            // cameraImage when it is constructed.
            new SavePhotoTask().execute(data);
            cameraImage = null;
     	}
    	
    };
    
    /**
     * Decodes, merges and writes on a background thread and reports on the UI thread; the result
     * is the saved path, or null.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {

    	private Bitmap tattoo;
    	// The task keeps the overlay of its own shot, which onDestroy and a next shot leave alone.
    	private final Bitmap overlay = cameraImage;
    	
        @Override
        protected String doInBackground(byte[]... jpeg) {
        	// If the folder cannot be created or an IO failure stops the save, nothing is saved
        	// and onPostExecute tells so.
        	if (ensureSDCardAccess()) {
            	try {
            		
            		/*Resize procedure*/
        			
            		double IMAGE_MAX_SIZE = fotoScaleWidth;
        			
        	        BitmapFactory.Options bounds = new BitmapFactory.Options();
        	        bounds.inJustDecodeBounds = true;
        	        InputStream is = new ByteArrayInputStream(jpeg[0]);
        	        BitmapFactory.decodeStream(is, null, bounds);
        	        is.close();
        	        
        	        int scale = 1;

        	        if (bounds.outHeight > IMAGE_MAX_SIZE || bounds.outWidth > IMAGE_MAX_SIZE) {
        	          // Picks a power of two so the longest side divided by it lands nearest the
        	          // target on a log scale; for example, a target of 1280 and a 4000 by 3000
        	          // JPEG give log(0.32)/log(0.5) = 1.64, rounded to 2, so scale 4 and a 1000
        	          // by 750 decode.
        	          scale = (int)Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE / Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5)));
        	        }
        	        
        	        bounds = new BitmapFactory.Options();
        	        bounds.inSampleSize = scale;

        	        is = new ByteArrayInputStream(jpeg[0]);
        	        tattoo = BitmapFactory.decodeStream(is, null, bounds);
        	        is.close();
        	        
            		Matrix matrix = new Matrix();
            		
            		float scaleWidth = ((float) fotoScaleWidth) / tattoo.getWidth();
            	    float scaleHeight = ((float) fotoScaleHeight) / tattoo.getHeight();
            	    // Stretches the decode to exactly the photo size; a 1000 by 750 decode for a
            	    // 1280 by 960 photo is scaled by 1.28 on both axes.
            	    matrix.postScale(scaleWidth, scaleHeight);
            	    
	        		Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);
		            Canvas comboImage = new Canvas(finalImage);
		            
		            comboImage.drawBitmap(tattoo, matrix, null);
		            // The layer is drawn second, at the origin, so it sits over the camera image.
		            comboImage.drawBitmap(overlay, 0, 0, null);
		            
		            // Name is a fixed prefix plus the current time in milliseconds.
		            File photo=new File(mScreenshotPath, "Meltator" + Calendar.getInstance().getTimeInMillis() + ".jpg");
		    	    
	                OutputStream os = new FileOutputStream(photo.getPath());
	                try {
	                	// Quality 100 is the top JPEG setting; the stream is closed even when
	                	// compress throws.
	                	finalImage.compress(Bitmap.CompressFormat.JPEG, 100, os);                
	                } finally {
	                	os.close();
	                }
	                
	                matrix.reset();
	                
	        		System.gc();
	        		return photo.getPath();
	        			
            	} catch (IOException e) {}           
        	}      
            return(null);
        }

        @Override
        protected void onPostExecute(String saved) {
        	Toast.makeText(TattooCamZodiac.this, saved != null ? "Tattoo saved" : "Tattoo not saved", Toast.LENGTH_SHORT).show();
        }
    }
    
	/**
	 * Only surfaceChanged acts; it gets the surface size after creation and after each size
	 * change.
	 */
	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// initPreview must come first, since startPreview only runs on a configured camera.
			initPreview(width, height);
			startPreview();
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
		
	};
    
    private void setCameraParameter(String flashMode) {
	    // Has no effect while the camera is closed, between onStop and the next onStart.
	    if (camera != null) {
		    Camera.Parameters params=camera.getParameters();
		    params.setFlashMode(flashMode);
		    camera.setParameters(params);
	    }
    }

    protected static final String MODE_OFF=Camera.Parameters.FLASH_MODE_OFF;
    protected static final String MODE_TORCH=Camera.Parameters.FLASH_MODE_TORCH;
    
    private void ledon() {
    	setCameraParameter(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @SuppressLint({ "Override", "NewApi" })
    private void ledoff() {
    	setCameraParameter(MODE_OFF);
    }

	private void initPreview(int width, int height) {
		// The preview display is attached on each call, but sizes are set only once per opened
		// camera, as tracked by cameraConfigured.
		if (camera != null && previewHolder.getSurface() != null) {
			try {
				camera.setPreviewDisplay(previewHolder);
			}
			catch (Throwable t) {
				// A failure to attach the display is shown as a long toast, and configuration
				// still goes on.
				Toast.makeText(TattooCamZodiac.this, t.getMessage(), Toast.LENGTH_LONG).show();
	    	}
			
			if (!cameraConfigured) {
				Camera.Parameters parameters = camera.getParameters();
				// getBestPreviewSize has to run first, because it stores the surface size that
				// getMinXGAPictureSize compares picture sizes against.
				Camera.Size size = getBestPreviewSize(width, height, parameters);
				Camera.Size pictureSize = getMinXGAPictureSize(parameters);
				
				// If no preview or picture size qualifies, the camera stays unconfigured and
				// startPreview does nothing.
				if (size != null && pictureSize != null){
					parameters.setPreviewSize(size.width, size.height);
					parameters.setPictureSize(pictureSize.width, pictureSize.height);
					parameters.setPictureFormat(ImageFormat.JPEG);
					camera.setParameters(parameters);
					cameraConfigured = true;
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void startPreview() {
		if (cameraConfigured && camera != null) {
			camera.startPreview();
			inPreview=true;				
		}
	}
	
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		@SuppressWarnings("deprecation")
		Camera.Size result = null;
		
		fotoScaleWidth=width;
		fotoScaleHeight=height;
		
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			// Keeps the largest-area preview size that fits the surface on both sides, or null if
			// none fits; for a 1280 by 720 surface offering 1920 by 1080, 1280 by 720 and 640 by
			// 480, the result is 1280 by 720.
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;			
				} 
				else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;				
					
					if (newArea > resultArea) result = size;
				}
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("deprecation")
	private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters) {
		Camera.Size result = null;
		List<Camera.Size> size = parameters.getSupportedPictureSizes();

		// Orders the list largest first when its first height is smaller than its last; the
		// reverse is done in place on the list the parameters returned.
		if (size.size() > 0 && size.get(0).height < size.get(size.size()-1).height) {
			Collections.reverse(size);
		}
		
		// Takes the first, largest size, then moves down while sizes still cover the stored width
		// and height and stops at the first that does not. For a 1280 by 720 surface with 4000 by
		// 3000, 1920 by 1080, 1280 by 960 and 640 by 480, this picks 1280 by 960.
		for (Camera.Size s : size) {
			if (result == null) {
				result = s;		
			}
			else
				if (s.width >= fotoScaleWidth && s.height >= fotoScaleHeight) {
				result=s;
			}
			else {
				break;
			}

		}
		
		fotoScaleWidth = result.width;
		fotoScaleHeight = result.height;
		
		return result;
	}
	
	void storeStatistics() throws Exception {
	    	
		// index.dat holds the key and stats.dat the encrypted JSON; readFromFile and writeToFile
		// reach them by name alone.
		File index = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "index.dat");
		File stats = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "stats.dat");
		
		// encrypt writes index.dat just before stats.dat, so times within 5 s belong together, and
		// a wider gap deletes both so the total restarts. A missing file reports time 0, so one
		// missing file removes the other, while two missing files pass.
		if(stats.lastModified()-5000 > index.lastModified() || index.lastModified() > stats.lastModified()+5000) {
			index.delete();
			stats.delete();
		}
		
		JSONObject json=new JSONObject();
		
		// Whole seconds since time was set; 75,400 ms gives 75.
		time = Math.round((Calendar.getInstance().getTimeInMillis()-time)/1000);
		
		// A key file means a total exists, which is decrypted, increased by the new seconds and
		// written back encrypted.
		if(index.exists()) {	
			byte[] jsonbyte =(byte[]) readFromFile("stats.dat");
			json=new JSONObject(decrypt(jsonbyte));
			json.put("time", json.getInt("time")+time);
			jsonbyte=encrypt(json.toString());
			writeToFile("stats.dat",jsonbyte);
		}
		else {
			json.put("time", time);
			byte[] jsonbyte=encrypt(json.toString());
			writeToFile("stats.dat",jsonbyte);
		}
		
    	// Restarts the span so the next onPause counts from this moment.
    	time = Calendar.getInstance().getTimeInMillis();
	}
	    
	private byte[] encrypt(String data) throws Exception { 
		    
	    // Each call makes a new key and stores it in index.dat, so stats.dat is read with the key
	    // written right before it.
	    SecretKey key = KeyGenerator.getInstance("DES").generateKey();		    
		writeToFile("index.dat", key);
		Cipher des = Cipher.getInstance("DES");	    
		des.init(Cipher.ENCRYPT_MODE, key);
		// getBytes here and new String in decrypt both use the platform default charset.
		byte[] cleartext = data.getBytes();
		byte[] ciphertext = des.doFinal(cleartext);
	    
		return ciphertext;
	}
	
	private String decrypt(byte[] ciphertext) throws Exception { 
		
		SecretKey key = (SecretKey)readFromFile("index.dat");
        Cipher des = Cipher.getInstance("DES");
        des.init(Cipher.DECRYPT_MODE, key);
        byte[] cleartext = des.doFinal(ciphertext);
        String data = new String(cleartext);
            
        return data;
    }
	    
	    
	/**
	 * Reads one serialized object from the app's private file; read failures are printed and give
	 * null, and only close errors reach the caller.
	 */
	private Object readFromFile(String filename) throws Exception {
			
		FileInputStream fis=null;
		ObjectInputStream ois=null;
		Object object=null;
			
		try{
			fis = openFileInput(filename);
			ois = new ObjectInputStream(fis);
			object=ois.readObject();
		}
		catch(Exception e){
			e.printStackTrace();
		} 
		finally {
			if(ois!=null) ois.close();
			if(fis!=null) fis.close();
		}

		return object;
	}
	    
	/**
	 * Serializes one object into the app's private file, replacing what was there; write failures
	 * are printed, and only close errors reach the caller.
	 */
	private void writeToFile(String filename, Object object) throws Exception {
			    
	    FileOutputStream fos=null;
	    ObjectOutputStream oos=null;
	    
		try {
			fos=openFileOutput(filename, MODE_PRIVATE);                    
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(oos!=null) oos.close();
			if(fos!=null) fos.close();
		}
	}
	     
}
