/*
 * Shows a live camera preview with a chosen flower tattoo bitmap laid over it, and saves the
 * combined picture as a JPEG. onCreate decodes the tattoo and builds the overlay view, a banner ad
 * and four controls: torch, back, gallery and shutter. onStart opens the camera, and
 * surfaceChanged then picks preview and picture sizes, which also set fotoScaleWidth and
 * fotoScaleHeight. A shutter release inside the button hides the controls and captures root as an
 * overlay bitmap before taking a JPEG. SavePhotoTask then scales the JPEG to those sizes, draws
 * the overlay on top and writes the file. onPause adds the session's seconds to an encrypted
 * running total in private files.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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

public class TattooCamFlower extends Activity {
		
	private AdView adView;
	private String TattooAdUnitId = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Flash modes that ledon and ledoff pass to setCameraParameter.
	 */
	protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
	protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;
	
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	/**
	 * True after startPreview or the picture callback restarts the preview; onStop calls
	 * stopPreview only when it is set.
	 */
	private boolean inPreview = false;
	/**
	 * Set once initPreview has applied both sizes and cleared in onStop; while false, startPreview
	 * does nothing and initPreview configures again.
	 */
	private boolean cameraConfigured = false;
	
	/**
	 * Both start at 1. getBestPreviewSize sets them to the surface size, then getMinXGAPictureSize
	 * overwrites them with the chosen picture size, which makeFoto and SavePhotoTask use as the
	 * output size.
	 */
	private int fotoScaleWidth = 1;
	private int fotoScaleHeight = 1;	
	
	private Bitmap tattooImage;
	private Bitmap cameraImage;
	private RelativeLayout root;
	private ToggleButton led;
	private Button foto;
	private Button galeria;
	private Button back;
	private Handler handler = new Handler();
	/**
	 * Held while the shutter's touch-down handler reads and changes the focus mode.
	 */
	private final Semaphore mutex = new Semaphore(1);
	/**
	 * Focus mode in force before the shutter was pressed; ACTION_UP restores it when focused is
	 * true.
	 */
	private String focusmode = "";
	private boolean focused = false;
	/**
	 * Start of the current session in milliseconds; storeStatistics turns it into elapsed seconds
	 * and then resets it to the current time.
	 */
	private long time = 0;
	
	private int pos;
	private SoundPool soundPool;
	private SparseIntArray soundPoolMap;
	AudioManager  audioManager;
	/**
	 * Keys into soundPoolMap for the two sounds loaded in onStart.
	 */
	int GUN = 0;
	int CLICK = 1;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	/**
	 * Folder that ensureSDCardAccess creates and SavePhotoTask writes into; the gallery button
	 * builds the same path to look for photos.
	 */
	private String mScreenshotPath = Environment.getExternalStorageDirectory()+ "/Tattoo Cam";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tattoo_cam);
	
		root = (RelativeLayout)findViewById(R.id.root);


		// Positions 0 to 42 map to flower01 to flower43, e.g. pos 9 decodes flower10. Any other
		// value matches no branch, so tattooImage stays null when it reaches GesturesView.
		pos = ListFlower.posicion;
		
		if (pos==0) {
		tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower01);
		}
		else if(pos==1) {
		tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower02);
		}
		else if(pos==2) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower03);
			}		
		else if(pos==3) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower04);
			}
		else if(pos==4) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower05);
			}
		else if(pos==5) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower06);
			}
		else if(pos==6) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower07);
			}
		else if(pos==7) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower08);
			}
		else if(pos==8) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower09);
			}
		else if(pos==9) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower10);
			}
		else if(pos==10) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower11);
			}
		else if(pos==11) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower12);
			}
		else if(pos==12) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower13);
			}
		else if(pos==13) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower14);
			}
		else if(pos==14) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower15);
		}
		else if(pos==15) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower16);
		}
		else if(pos==16) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower17);
		}
		else if(pos==17) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower18);
		}
		else if(pos==18) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower19);
		}
		else if(pos==19) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower20);
		}
		else if(pos==20) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower21);
		}
		else if(pos==21) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower22);
		}
		else if(pos==22) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower23);
		}
		else if(pos==23) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower24);
		}
		else if(pos==24) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower25);
		}
		else if(pos==25) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower26);
		}
		else if(pos==26) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower27);
		}
		else if(pos==27) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower28);
		}
		else if(pos==28) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower29);
		}
		else if(pos==29) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower30);
		}
		else if(pos==30) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower31);
		}
		else if(pos==31) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower32);
		}
		else if(pos==32) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower33);
		}
		else if(pos==33) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower34);
		}
		else if(pos==34) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower35);
		}
		else if(pos==35) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower36);
		}
		else if(pos==36) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower37);
		}
		else if(pos==37) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower38);
		}
		else if(pos==38) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower39);
		}
		else if(pos==39) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower40);
		}
		else if(pos==40) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower41);
		}
		else if(pos==41) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower42);
		}
		else if(pos==42) {
			tattooImage = BitmapFactory.decodeResource(this.getResources(),R.drawable.flower43);
		 }
	
		// Because the view is a child of root, it is part of the drawing cache that makeFoto
		// captures as the overlay.
		final GesturesView view = new GesturesView(this,tattooImage);
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		viewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(view, viewParams);
	
		// The banner sits bottom-right and is hidden along with the buttons while a picture is
		// taken.
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(TattooAdUnitId);
		RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				   RelativeLayout.LayoutParams.WRAP_CONTENT);
		adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		root.addView(adView, adViewParams);
		AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);				
				
		// Both texts are blanked and the text made transparent, so only the led_button drawable
		// shows.
		led = new ToggleButton(this);
		RelativeLayout.LayoutParams  ledBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ledBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		led.setLayoutParams(ledBtnParams);
		led.setPadding(5, 5, 5, 5);
	 	led.setTextOff("");
	 	led.setTextOn("");
		led.setTextColor(Color.TRANSPARENT);
		led.setBackgroundResource(R.drawable.led_button);
		root.addView(led);
		led.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				// The checked state after the click decides whether the torch goes on or off; the
				// click sound plays either way.
				if (led.isChecked())
					{
					 ledon();
					 
					 playSound(CLICK);
					}
				else {
					 ledoff();
					 playSound(CLICK);
					 }
			}			
		});
		
		// The back button sits at the middle of the left edge and closes the activity.
		back = new Button(this);
		RelativeLayout.LayoutParams  backBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL); 
		backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back.setLayoutParams(backBtnParams);
		back.setPadding(5, 5, 5, 5);
		back.setBackgroundResource(R.drawable.undo);
		root.addView(back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
					finish();
					System.gc();				
			}			
		});
		
		 galeria = new Button(this);
		RelativeLayout.LayoutParams  galBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		galeria.setLayoutParams(galBtnParams);
		galeria.setPadding(5, 5, 5, 5);
		galeria.setBackgroundResource(R.drawable.gallery);
		root.addView(galeria);
		galeria.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				
				
				// The gallery opens only if the folder holds at least one regular file whose name
				// ends in ".jpg". listFiles returns null when the folder is missing, so empty
				// stays true and a toast shows instead.
				File f = new File( Environment.getExternalStorageDirectory()+ "/Tattoo Cam"); 
				File [] files = f.listFiles();
				boolean empty = true;
				if (files != null) {
					for (int i = 0; i < files.length; i++) 
					{ 
						if (files[i].isFile()) { 
							if (files[i].getName().endsWith(".jpg")) 
								{
									empty = false; 
									break;
								}
						}  	
					}

				}
				if (empty) {
					Toast.makeText(TattooCamFlower.this,"No photos yet!", Toast.LENGTH_SHORT).show();	
				}
				else
				{
					startActivity(new Intent(TattooCamFlower.this, Gallery.class));
				}
				// The transition animation is applied whether or not the gallery was started.
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				System.gc();				
			}			
		});	
		
	 	foto = new Button(this);
		RelativeLayout.LayoutParams  fotoBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fotoBtnParams.addRule(RelativeLayout.CENTER_VERTICAL); 
		fotoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		foto.setLayoutParams(fotoBtnParams);
		foto.setPadding(5, 5, 5, 5);
	 	foto.setBackgroundResource(R.drawable.foto_button);
		root.addView(foto);
		// A touch listener is used so press and release can be handled separately. It returns
		// false so the button still gets the event for its own pressed state.
		foto.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

		            case MotionEvent.ACTION_DOWN:
		            	try {
						// The mutex is released in the finally block, and any error while changing
						// parameters is ignored, so a failed focus change never blocks the next
						// press.
						mutex.acquire();
						try {
							Camera.Parameters parameters = camera.getParameters();
							List<String> modes = parameters.getSupportedFocusModes();
							// Continuous-picture focus is set only where the camera lists it, and
							// the previous mode is saved first so release can restore it.
							if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
								focusmode = camera.getParameters().getFocusMode();						
								final Camera.Parameters foco = camera.getParameters();
								foco.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
								camera.setParameters(foco);
								modes.clear();
								focused = true;
							}
							}catch (Throwable e) {
								// Do nothing if error
							}
							finally {
								mutex.release();
							}
		            	} catch (InterruptedException e) {
						e.printStackTrace();
					}
		                break;

		            // The release counts as a shot only inside the button. Adding getLeft and
		            // getTop to the view-relative coordinates and comparing with the edges means 0
		            // < x < width and 0 < y < height. For example, a 100-px button at left 20 with
		            // x 50 gives 70, which is inside 20 to 120.
		            case MotionEvent.ACTION_UP:
		        		if (focused){
		        			final Camera.Parameters foco = camera.getParameters();
		        			foco.setFocusMode(focusmode);
		        			camera.setParameters(foco);
		        			focused = false;
		                }		        			
		               // True if the pointer went up between the View's left and right edges.
		                if(event.getX() + foto.getLeft() > foto.getLeft() && event.getX() + foto.getLeft()  < foto.getRight())
		                	{
		                	// True if the pointer went up within the vertical bounds of the View.
		                	if (((event.getY()+foto.getTop()) > foto.getTop()) && ((event.getY()+foto.getTop()) < foto.getBottom()))
		                		{
		                		// Any storage state other than MEDIA_REMOVED goes ahead; the
		                		// folder itself is checked later in SavePhotoTask.
		                		if(!(Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))) {
		                			
		                			playSound(GUN);				
		                			// The controls are hidden before makeFoto so they are left out
		                			// of the captured overlay. The shutter stays disabled until
		                			// cameraon runs 3000 ms later, which keeps a second shot from
		                			// starting meanwhile.
		                			foto.setVisibility(View.GONE);
		                			led.setVisibility(View.GONE);
		                			back.setVisibility(View.GONE);
		                			galeria.setVisibility(View.GONE);
		                			adView.setVisibility(View.GONE);
		                			foto.setEnabled(false);
		                			makeFoto();
		                			handler.postDelayed(new Runnable() {
		                				public void run() {
		                					cameraon();
		                					}
		                				}, 3000);
			                		}
			                		else
			            			{
			            			Toast.makeText(TattooCamFlower.this,"Insert sd card, please.", Toast.LENGTH_SHORT).show();
			            			}	
		                		}
		                	}
		                break;

		            default:
		                break;
		        }
		        return false;
		    }
		});
		
	}

	/**
	 * The camera is opened on every start and released in onStop. startPreview here does nothing
	 * while cameraConfigured is false, which initPreview must set first.
	 */
	public void onStart() {
		preview = (SurfaceView) findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		camera = Camera.open();
 		startPreview();
 		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A muted music stream is raised to 5 so the shutter and click sounds can be heard, and
		// the volume keys are bound to that stream.
		if (Volumen==0){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5 , 0);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A start after a stop makes a new pool, so the one made by the last start is released.
		if (soundPool != null) soundPool.release();
		// Up to 4 sounds can play at once on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray();
		// load returns sound IDs, which are stored under the GUN and CLICK keys that playSound
		// looks up.
		soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));		
		super.onStart();
		}
		
	public void onResume() {		
		this.time = Calendar.getInstance().getTimeInMillis();		
		super.onResume();
	}
	public void onPause() {
		// Any error from the statistics is swallowed so pausing always continues.
		try{
		storeStatistics();
		}catch (Exception e) {	}
		super.onPause();
	}	

	/**
	 * takePicture leaves the preview stopped, so the callback restarts it and hands the JPEG bytes
	 * to a background save. Clearing cameraImage does not affect that save, because the task has
	 * already taken the overlay reference.
	 */
	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(final byte[] data, final Camera camera)
		{
			camera.startPreview();
			inPreview = true;
			new SavePhotoTask().execute(data);
			cameraImage = null;
		}
	};
	
	/**
	 * Releasing the camera and resetting both flags means the next start opens a fresh camera and
	 * configures it again.
	 */
	public void onStop() {
		if (inPreview) {
			camera.stopPreview();
			}
		camera.release();
		camera = null;
		inPreview=false;
		cameraConfigured=false;
		System.gc();
		super.onStop();
	}
		
	
 	public void onDestroy() {
 		// The sound IDs that soundPoolMap holds under GUN and CLICK are unloaded.
 		soundPool.unload(soundPoolMap.get(GUN));
 		soundPool.unload(soundPoolMap.get(CLICK));
 		soundPool.release();
 		if (cameraImage != null)
 			{
 				cameraImage.recycle();
 				cameraImage = null;
 			}
 		if  (tattooImage != null)
	 		{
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
	
 	/**
 	 * After finishing, the back key is still passed to the superclass.
 	 */
 	@Override
 	   public boolean onKeyDown(int keyCode, KeyEvent event) {
 	      if (keyCode == KeyEvent.KEYCODE_BACK) {
 	         finish();
 	         System.gc();	   
 	      }
 	     return super.onKeyDown(keyCode, event);
 	    }

 	/**
 	 * Re-enables the shutter 3000 ms after a shot; the controls themselves come back earlier, in
 	 * makeFoto's delayed task.
 	 */
 	public void cameraon(){
 		foto.setEnabled(true);
 		}
 	
 	/**
 	 * Returns true when the photo folder already exists or mkdirs creates it; otherwise the save
 	 * is skipped.
 	 */
 	private boolean ensureSDCardAccess() {
 		File out = new File(mScreenshotPath);
 		if (out.exists()|| out.mkdirs()) return true;
 		else return false;
     }

 	/**
 	 * The drawing cache is on only long enough to copy root into a bitmap scaled to fotoScaleWidth
 	 * by fotoScaleHeight. That is the picture size once the camera is configured, e.g. 1280 by
 	 * 720. takePicture returns at once and the JPEG arrives later in photoCallback.
 	 */
 	private void makeFoto() {
 		root.setDrawingCacheEnabled(true);
 		System.gc();
 		cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(), fotoScaleWidth, fotoScaleHeight, true);
 		root.setDrawingCacheEnabled(false);
 		camera.takePicture(null, null, photoCallback);
 		inPreview = false;
 		// The controls come back after 500 ms, which is independent of when the picture callback
 		// or the save finishes; SavePhotoTask tells whether the photo was saved.
 		handler.postDelayed(new Runnable() {
				public void run() {
					foto.setVisibility(View.VISIBLE);
					led.setVisibility(View.VISIBLE);
					back.setVisibility(View.VISIBLE);
		    		galeria.setVisibility(View.VISIBLE);
		    		adView.setVisibility(View.VISIBLE);
					}
				}, 500);	       		
 		}
 		
 	/**
 	 * Runs the decode, merge and write off the UI thread and reports the outcome in a toast.
 	 */
 	class SavePhotoTask extends AsyncTask<byte[], String, String> {
 		private Bitmap tattoo;
 		// The task keeps the overlay of its own shot, which onDestroy and a next shot leave alone.
 		private final Bitmap overlay = cameraImage;
 		
 		@Override
 		protected String doInBackground(byte[]... jpeg) {
 			// If the folder cannot be made, nothing is written and null is returned, which shows
 			// "Tattoo not saved".
 			if(ensureSDCardAccess())
 			{
 				try {
 				// The first decode reads only the JPEG's dimensions, so no pixels are loaded.
 				double IMAGE_MAX_SIZE= fotoScaleWidth;				
 				BitmapFactory.Options o = new BitmapFactory.Options();
 				o.inJustDecodeBounds = true;

 				ByteArrayInputStream bis = new ByteArrayInputStream(jpeg[0]);
 				BitmapFactory.decodeStream(bis, null, o);
 				bis.close();

 				// The sample size is a power of two that brings the larger side near the picture
 				// width. For example, with a width of 1280 and a 2560 by 1920 JPEG: 1280/2560 =
 				// 0.5, log(0.5)/log(0.5) = 1, 2^1 = 2, which decodes to 1280 by 960.
 				int scale = 1;
 				if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
 				scale = (int)Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE / Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
 				}

 				BitmapFactory.Options o2 = new BitmapFactory.Options();
 				o2.inSampleSize = scale;				
 				
 				ByteArrayInputStream bis1 = new ByteArrayInputStream(jpeg[0]);
 				tattoo = BitmapFactory.decodeStream(bis1, null, o2);
 				bis1.close();
 				 				  
 				// Each axis is scaled on its own to fill the output exactly, so the aspect ratio
 				// may change. For example, 1280 by 960 into 1280 by 720 uses 1.0 and 0.75.
 				final Matrix matrix = new Matrix();
 				float scaleWidth = (float) fotoScaleWidth / tattoo.getWidth();
 				float scaleHeight = (float) fotoScaleHeight / tattoo.getHeight();

 				matrix.postScale(scaleWidth, scaleHeight);

 				final Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);
 					
 				final Canvas comboImage = new Canvas(finalImage);
				comboImage.drawBitmap(tattoo,matrix, null);			

 				// The overlay is drawn after the photo so it lands on top; both are fotoScaleWidth
 				// by fotoScaleHeight, so it covers the frame from 0,0.
 				comboImage.drawBitmap(overlay, 0, 0, null);
 				// The current time in milliseconds makes each file name distinct.
 				final File photo = new File(mScreenshotPath, "TattooPhoto" +  Calendar.getInstance().getTimeInMillis() + ".jpg");
 				OutputStream os = new FileOutputStream(photo.getPath());
 				try {
 					// JPEG quality 100; the stream is closed in the finally block even if compress
 					// throws.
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
 			// onPostExecute runs on the UI thread, so the toast can be shown here.
 			Toast.makeText(TattooCamFlower.this, saved != null ? "Tattoo saved" : "Tattoo not saved", Toast.LENGTH_SHORT).show();
 			}
 		}		

 	public void playSound(int sound) {
 		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
 		// For example, a music volume of 6 out of 15 plays at 0.4.
 		float streamvolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
 		// The playback volume is the music stream's volume as a share of its maximum, and
 		// playback is at normal rate with no loop.
 		soundPool.play(soundPoolMap.get(sound), streamvolume, streamvolume, 
 				1, 0, 1f);
 		}
 	
 	/**
 	 * Does nothing after onStop, when camera is null.
 	 */
 	private void setCameraParameter(String value) {
 		if (camera != null) {
 			Camera.Parameters parameters = camera.getParameters();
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
	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			// no-op -- wait until surfaceChanged()
		}
		
		// surfaceChanged supplies the surface size, which drives both size choices before the
		// preview starts.
		public void surfaceChanged(SurfaceHolder holder,
				int format, int width,
				int height) {
			initPreview(width, height);
			startPreview();
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			// no-op
		}
	};
	
	/**
	 * A failure to bind the surface is shown as a toast. Sizes are applied only once; if either
	 * choice is null, cameraConfigured stays false and startPreview keeps doing nothing.
	 */
	private void initPreview(int width, int height) {
		if (camera != null && previewHolder.getSurface() != null) {
			try {
				camera.setPreviewDisplay(previewHolder);
			}
			catch (Throwable t) {
				Toast.makeText(TattooCamFlower.this,
						t.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
			if (!cameraConfigured) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = getBestPreviewSize(width, height, parameters);
				Camera.Size pictureSize = getMinXGAPictureSize(parameters);
				if (size != null && pictureSize != null) {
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
		if (cameraConfigured && camera != null) {
			camera.startPreview();
			inPreview = true;
		}
	}
	
	/**
	 * Returns the largest-area preview size that fits within the surface on both sides, or null if
	 * none fits. It also stores the surface size in fotoScaleWidth and fotoScaleHeight, which
	 * getMinXGAPictureSize reads, so initPreview must call it first. For example, a 1280 by 720
	 * surface with 1920x1080, 1280x720 and 640x480 on offer picks 1280x720.
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Camera.Size result = null;
		fotoScaleWidth = width;
		fotoScaleHeight = height;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} 
				else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;			
					if (newArea > resultArea)
						result = size;					
				}
			}
		}
		return (result);
	}
		
	private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters) {
		Camera.Size result = null;
		List<Camera.Size> size = parameters.getSupportedPictureSizes();
		// When the list runs from small to large height it is reversed, so the walk below goes
		// from largest to smallest.
		if (size.size()>0 && size.get(0).height < size.get(size.size()-1).height){
   	       Collections.reverse(size);
   	   }
		// Starting from the largest, the loop steps down while both sides are at least the surface
		// size and stops at the first smaller one. For example, sizes 3264x2448, 1920x1080,
		// 1280x720 and 640x480 with a 1280 by 720 surface end on 1280x720.
		for (Camera.Size s : size) {
			if (result == null) {
				result = s;
				} else {
					if((s.width < fotoScaleWidth)||(s.height < fotoScaleHeight)) break;
					result = s;		
				}
			}
			// From here on, fotoScaleWidth and fotoScaleHeight hold the picture size, not the
			// surface size.
			fotoScaleWidth = result.width;
			fotoScaleHeight = result.height;		
			return (result);
		}
	
	/**
	 * These File objects are used only for modification times, existence checks and deletes;
	 * reading and writing go by name through openFileInput and openFileOutput. If the two files'
	 * modification times differ by more than 5000 ms, both are deleted and the total starts again.
	 */
	void storeStatistics() throws Exception{  
	    File indexDat = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName()
	                    +"/files", "index.dat");
	    File statsDat = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName()
	                    +"/files","stats.dat");
	    byte[] jsonbyte;	    
	    if (statsDat.lastModified() - 5000 > indexDat.lastModified() || indexDat.lastModified() > statsDat.lastModified() + 5000){         
	       indexDat.delete();
	       statsDat.delete();
	    }
	    JSONObject json = new JSONObject();
		// The division is done on longs before rounding, so fractions are dropped; for example,
		// 12,345 ms adds 12 seconds.
		time = Math.round((Calendar.getInstance().getTimeInMillis()-this.time)/1000);
		// The presence of index.dat decides whether stats.dat is decrypted and added to or a new
		// total is written.
		if (indexDat.exists()){
			jsonbyte =  (byte[]) readFromFile( "stats.dat") ;
	        json = new JSONObject(decrypt(jsonbyte));
	        json.put("time",json.getInt("time")+time);         
	        jsonbyte = encrypt(json.toString());
	        writeToFile( "stats.dat", jsonbyte);         
	    }
		else
		{
	        json.put("time",time);         
	        jsonbyte = encrypt(json.toString());
	        writeToFile( "stats.dat", jsonbyte);         
	    }
		time = Calendar.getInstance().getTimeInMillis();
	     }	
	
	/**
	 * Each call makes a new DES key and writes it to index.dat just before stats.dat is written.
	 * This keeps the two files' modification times close enough for the 5000 ms check.
	 */
	private byte[] encrypt(String clearText) throws Exception{         
	    KeyGenerator kgen = KeyGenerator.getInstance("DES");
	    SecretKey key = kgen.generateKey();         
	    writeToFile("index.dat",key);		   

	    Cipher cipher = Cipher.getInstance("DES"); 
	    cipher.init(Cipher.ENCRYPT_MODE, key);
	    byte[] ciphertext = cipher.doFinal(clearText.getBytes()); 
	    return ciphertext; 
	}	
	

	/**
	 * Uses the key last written by encrypt; getBytes and new String both use the platform default
	 * charset, so the text round-trips.
	 */
	private String decrypt(byte[] ciphertext) throws Exception{        
	    SecretKey key = (SecretKey) readFromFile("index.dat");
	    Cipher cipher = Cipher.getInstance("DES"); 
	    cipher.init(Cipher.DECRYPT_MODE, key); 
	    String cleartext = new String(cipher.doFinal(ciphertext));
	    return cleartext;
	}
	
	/**
	 * Errors are printed and null is returned; both streams are closed if they were opened.
	 */
	private Object readFromFile(String fileName) throws Exception{        
	    FileInputStream fis = null;        
	    ObjectInputStream ois = null;        
	    Object obj = null;
	    try {                
	        fis = openFileInput(fileName);                
	        ois = new ObjectInputStream(fis);                
	        obj = ois.readObject();            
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
	    return obj ;
		}	

	/**
	 * MODE_PRIVATE replaces the file's contents; errors are printed, not thrown, and the streams
	 * are closed in the finally block.
	 */
	private void writeToFile(String fileName, Object obj) throws Exception{
	    FileOutputStream fos = null;        
	    ObjectOutputStream oos = null;
	    try {                
	        fos = openFileOutput(fileName, Context.MODE_PRIVATE);                
	        oos = new ObjectOutputStream(fos);                
	        oos.writeObject(obj);   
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
