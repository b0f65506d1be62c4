/*
 * Shows the live camera preview behind a GesturesView built from one of 26 pin-up drawables, and
 * adds torch, back, gallery and shutter controls plus a banner ad. Holding the shutter switches to
 * continuous-picture focus when the camera supports it; releasing over the button grabs the root
 * layout as a bitmap, takes a JPEG, and SavePhotoTask scales the JPEG to the grab's size, draws
 * the grab on top and writes the result under "Tattoo Cam". The surface size first goes into
 * fotoScaleWidth/Height and is then replaced by the chosen picture size; makeFoto and
 * SavePhotoTask both read these fields. The camera is opened in onStart and released in onStop,
 * and onPause adds the seconds since resume to an encrypted counter in private files.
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

public class TattooCamPinup extends Activity {
	/**
	 * Ad unit id passed to the banner AdView that onCreate builds.
	 */
	private String TattooAdUnitId = "ca-app-pub-0000000000000000/0000000000";
	
	private RelativeLayout root;
	private Button galeria;
	private ToggleButton led;
	private Button back;
	private Button foto;
	
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	private boolean inPreview = false;
	private boolean cameraConfigured = false;
	private Bitmap tattooImage;

	private Bitmap cameraImage;
	/**
	 * Starts at 1 and is overwritten in initPreview: getBestPreviewSize stores the surface size
	 * here, then getMinXGAPictureSize replaces it with the chosen picture size. makeFoto scales
	 * the screen grab to this size, and SavePhotoTask uses it as the output size.
	 */
	private int fotoScaleWidth = 1;
	private int fotoScaleHeight = 1;
	private Handler handler = new Handler();
	/**
	 * Only the shutter's ACTION_DOWN branch acquires this permit, and it releases it in a finally
	 * block.
	 */
	private final Semaphore mutex = new Semaphore(1);
	/**
	 * Focus mode in use before the shutter was pressed; ACTION_UP restores it only when focused is
	 * true.
	 */
	private String focusmode = "";
	private boolean focused = false;
	private int pos;
	
	/**
	 * Holds the resume time in milliseconds. storeStatistics briefly reuses it for elapsed seconds
	 * and then sets it back to the current time.
	 */
	private long time = 0;
	
	protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH; 
	protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF; 
	
	/**
	 * Keys into soundPoolMap, passed to playSound.
	 */
	int GUN = 0;
	int CLICK = 1;
	AudioManager audioManager;
	private SoundPool soundPool;
	private SparseIntArray soundPoolMap;
	
	private AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tattoo_cam);
		root = (RelativeLayout)findViewById(R.id.root);
		
		// Values 0 to 25 select pinup01 to pinup26. Any other value leaves tattooImage null, and
		// the null image is still passed to GesturesView.
		pos = ListPinup.posicion;
		
		if(pos == 0){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup01);
		} else if(pos == 1){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup02);
		} else if(pos == 2){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup03);
		} else if(pos == 3){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup04);
		} else if(pos == 4){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup05);
		} else if(pos == 5){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup06);
		} else if(pos == 6){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup07);
		} else if(pos == 7){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup08);
		} else if(pos == 8){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup09);
		} else if(pos == 9){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup10);
		} else if(pos == 10){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup11);
		} else if(pos == 11){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup12);
		} else if(pos == 12){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup13);
		} else if(pos == 13){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup14);
		} else if(pos == 14){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup15);
		} else if(pos == 15){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup16);
		} else if(pos == 16){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup17);
		} else if(pos == 17){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup18);
		} else if(pos == 18){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup19);
		} else if(pos == 19){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup20);
		} else if(pos == 20){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup21);
		} else if(pos == 21){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup22);
		} else if(pos == 22){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup23);
		} else if(pos == 23){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup24);
		} else if(pos == 24){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup25);
		} else if(pos == 25){
			tattooImage = BitmapFactory.decodeResource(getResources(), R.drawable.pinup26);
		}
		
		View view = new GesturesView(this, tattooImage);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		par.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(view, par);
		
		adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId(TattooAdUnitId);
	    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    root.addView(adView, adParams);
	    adView.loadAd(new AdRequest.Builder().build());
		
		led = new ToggleButton(this);
		RelativeLayout.LayoutParams ledparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ledparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ledparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		led.setLayoutParams(ledparams);
		led.setPadding(5, 5, 5, 5);
		led.setTextOff("");
		led.setTextOn("");
		led.setTextColor(Color.TRANSPARENT);
		led.setBackgroundResource(R.drawable.led_button);
		root.addView(led);
		led.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// By the time onClick runs, the toggle has already flipped, so isChecked gives the
				// new state: checked turns the torch on.
				if(led.isChecked()){
					ledon();
					playSound(CLICK);
				} else {
					ledoff();
					playSound(CLICK);
				}
			}
		});
		
		back = new Button(this);
		RelativeLayout.LayoutParams backparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		backparams.addRule(RelativeLayout.CENTER_VERTICAL);
		backparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back.setLayoutParams(backparams);
		back.setPadding(5, 5, 5, 5);
		back.setBackgroundResource(R.drawable.undo);
		root.addView(back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	finish();
            	System.gc();
            }
		});
		
		galeria = new Button(this);
	    RelativeLayout.LayoutParams galparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    galparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    galparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    galeria.setLayoutParams(galparams);
	    galeria.setPadding(5, 5, 5, 5);
	    galeria.setBackgroundResource(R.drawable.gallery);
	    root.addView(galeria);
	    galeria.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The gallery opens only if the folder holds at least one regular file ending in
				// ".jpg". listFiles returns null when the folder is missing, and that case counts
				// as empty. The transition override below runs in both branches.
				File dir = new File(Environment.getExternalStorageDirectory() + "/Tattoo Cam");
				File[] files = dir.listFiles();
				boolean empty = true;
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile() && files[i].getName().endsWith(".jpg")) {
							empty = false;
							break;
						}
					}
				}
				if (empty) {
					Toast.makeText(TattooCamPinup.this, "No photos yet!", Toast.LENGTH_SHORT).show();
				} else {
					startActivity(new Intent(TattooCamPinup.this, Gallery.class));
				}
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				System.gc();
			}
		});
	    
	   	foto = new Button(this);
		RelativeLayout.LayoutParams fotoparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fotoparams.addRule(RelativeLayout.CENTER_VERTICAL);
		fotoparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		foto.setLayoutParams(fotoparams);
		foto.setPadding(5, 5, 5, 5);
		foto.setBackgroundResource(R.drawable.foto_button);
		root.addView(foto);
		foto.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					try {
						// This runs on the UI thread, so if the permit is held, acquire waits
						// here.
						mutex.acquire();
						try {
							Parameters params = camera.getParameters();
	    					List<String> FocusModes = params.getSupportedFocusModes(); 
	    					// When continuous-picture focus is not supported, focused stays false
	    					// and ACTION_UP leaves the focus mode unchanged.
	    					if(FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
	    						focusmode = camera.getParameters().getFocusMode();
	    						Camera.Parameters parameters = camera.getParameters();
	    						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	    						camera.setParameters(parameters);
	    						FocusModes.clear();
	    						focused = true;
	    					}
						} catch (Throwable e) {
							// focus errors are ignored
						} finally {
						    mutex.release();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				 
				case MotionEvent.ACTION_UP:
					if(focused){
						// Puts back the focus mode saved on ACTION_DOWN, so continuous-picture
						// focus lasts only while the finger is down.
						Camera.Parameters parameters = camera.getParameters();
						parameters.setFocusMode(focusmode);
						camera.setParameters(parameters);
						focused = false;
						}
					// The picture is taken only if the finger is released over the button: inside
					// its top and bottom edges and its left and right edges. Releasing after sliding
					// off cancels the shot.
					if( event.getX() + foto.getLeft() > foto.getLeft() && event.getX() + foto.getLeft() < foto.getRight() && event.getY() + foto.getTop() > foto.getTop() && event.getY() + foto.getTop() < foto.getBottom() ) {
						// Only the MEDIA_REMOVED state is refused here; in any other state the
						// save depends on ensureSDCardAccess succeeding.
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)){
							playSound(GUN);
							// The controls and ad are hidden before makeFoto builds root's drawing
							// cache, so they are not drawn into the grabbed overlay.
							foto.setVisibility(Button.GONE);
							led.setVisibility(Button.GONE);
						    back.setVisibility(Button.GONE);
							galeria.setVisibility(Button.GONE);
							adView.setVisibility(View.GONE);
							// The button is disabled for 3000 ms until cameraon runs. makeFoto
							// shows it again after 500 ms, so from 500 to 3000 ms it is visible
							// but does not respond.
							foto.setEnabled(false);
							makeFoto();
							handler.postDelayed(new Runnable() {
	    						@Override
	    						public void run() {
	    							cameraon();
	    						}
	    					}, 3000);
						} else {
							Toast.makeText(TattooCamPinup.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show();  
							}
					}
					break;
				}
				// Returning false lets the button go on handling the touch itself, for example to
				// draw its pressed state.
				return false;
			}
		});


		
		
	}
	
	@Override
	public void onStart() {
		preview = (SurfaceView) findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Camera.open takes the first back-facing camera. On a first start, startPreview does
		// nothing because cameraConfigured becomes true only in surfaceChanged.
		camera = Camera.open();
		startPreview();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A music volume of 0 is raised to 5 so the shutter and click sounds can be heard. Flag 0
		// changes the volume without showing volume UI.
		if(Volumen == 0 ) { 
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        }
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A start after a stop makes a new pool, so the one made by the last start is released.
		if (soundPool != null) soundPool.release();
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray();
		// SoundPool loads in the background, so a sound played before its load finishes may not be
		// heard.
		soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));
		super.onStart();
	}
	
	@Override
	public void onResume() {
		// Start of the interval that storeStatistics adds to the stored total.
		time = Calendar.getInstance().getTimeInMillis();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Failures while saving statistics are swallowed so that pausing always goes on to
		// super.onPause.
		try {
			storeStatistics();
		} catch (Exception e) {
		}
		super.onPause();
	}
	    
	@Override
	public void onStop() {
		// stopPreview is called only if a preview is running. The flags are then reset, so the
		// next onStart reconfigures the newly opened camera on the next surfaceChanged.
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
		// Releases the pool made by the most recent onStart, and recycles the bitmaps this
		// activity still holds.
		soundPool.unload(soundPoolMap.get(GUN));
		soundPool.unload(soundPoolMap.get(CLICK));
		soundPool.release();
		if(cameraImage != null){
			cameraImage.recycle();
			cameraImage = null;
		}
		if(tattooImage != null){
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
	public boolean onKeyDown(int keyCode , KeyEvent event) {
		// The back key finishes the activity and is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			System.gc();
		}
		return super.onKeyDown(keyCode , event);
	}
	
	public void cameraon(){
		// Called 3000 ms after a shot to let the shutter respond again.
		foto.setEnabled(true);
	}
	
	/**
	 * Computed once when the activity object is created; both ensureSDCardAccess and SavePhotoTask
	 * write under this folder.
	 */
	private String mScreenshotPath = Environment.getExternalStorageDirectory() + "/Tattoo Cam";
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	/**
	 * Returns true if the folder already exists or mkdirs creates it. On false, SavePhotoTask
	 * returns null and the "not saved" toast is shown.
	 */
	private boolean ensureSDCardAccess() {
		File file = new File(mScreenshotPath);
		if (file.exists() || file.mkdirs()) {
			return true;
		}
		return false;
	}
	
	private void makeFoto() {
		root.setDrawingCacheEnabled(true);
		System.gc();
		// The drawing cache has the layout's size, for example 1280x720, and is stretched to the
		// picture size held in fotoScaleWidth/Height, for example 1920x1080. This makes it exactly
		// match the canvas SavePhotoTask draws on.
		cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(), fotoScaleWidth, fotoScaleHeight, true);
		root.setDrawingCacheEnabled(false);
		// Only the JPEG callback is supplied; the shutter and raw callbacks are null.
		camera.takePicture(null, null, photoCallback);
		// Taking a picture stops the preview, so photoCallback restarts it and sets inPreview back
		// to true.
		inPreview = false;
	    // The controls come back after 500 ms, independent of when the save finishes;
	    // SavePhotoTask tells whether the photo was saved.
	    handler.postDelayed(new Runnable() {
	           public void run() {
	   			foto.setVisibility(Button.VISIBLE);
	   			led.setVisibility(Button.VISIBLE);
	   		    back.setVisibility(Button.VISIBLE);
	   			galeria.setVisibility(Button.VISIBLE);
	   			adView.setVisibility(View.VISIBLE);
	                        }
	    		}, 500);
	}
	
	public void playSound(int sound) {
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Sound plays at the music stream's relative volume. For example, 5 of a maximum 15 gives
		// 0.333 for both channels; it uses priority 1, no loop and normal rate.
		float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
	}
	
    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			camera.startPreview();
			inPreview = true;
			// The new task captures cameraImage in its field initializer, so it must be built
			// before the next line clears the field.
			new SavePhotoTask().execute(data);
			cameraImage = null;
		}
	};
	
	/**
	 * Runs the decode, scale, composite and write steps off the UI thread and returns the saved
	 * path, or null when nothing was written.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, String> {
		
		private Bitmap tattoo;
		// The task keeps the overlay of its own shot, which onDestroy and a next shot leave alone.
		private final Bitmap overlay = cameraImage;
		
		@Override
		protected String doInBackground(byte[]... jpeg) {
			if (ensureSDCardAccess()) {
				try {
					// The decode bound is the picture width stored by getMinXGAPictureSize.
					double IMAGE_MAX_SIZE = fotoScaleWidth;
					BitmapFactory.Options o = new BitmapFactory.Options();
					// This first pass reads only the JPEG's dimensions, without allocating pixels.
					o.inJustDecodeBounds = true;
					ByteArrayInputStream bis = new ByteArrayInputStream(jpeg[0]);
					BitmapFactory.decodeStream(bis, null, o);
					bis.close(); 
					
					int scale = 1;
					if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
					    // The sample size is the nearest power of two to max/bound. For example, a
					    // bound of 1920 and a 3840-pixel side gives a ratio of 0.5 and scale 2. A
					    // 2560 side gives 0.75, which rounds to exponent 0 and scale 1. Since the
					    // picture size was set to these same dimensions, scale usually stays 1.
					    scale = (int)Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE / Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
					}

					//Decode with inSampleSize
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = scale;
					ByteArrayInputStream bis2 = new ByteArrayInputStream(jpeg[0]);
					tattoo = BitmapFactory.decodeStream(bis2, null, o2);
					bis2.close();
					
					Matrix matrix = new Matrix();
					// These factors map the decoded image exactly onto fotoScaleWidth x
					// fotoScaleHeight, stretching it if the aspect ratios differ.
					float scaleWidth = (float) fotoScaleWidth / tattoo.getWidth();
					float scaleHeight = (float) fotoScaleHeight / tattoo.getHeight();
					matrix.postScale(scaleWidth, scaleHeight);

					Bitmap finalImage = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);
					Canvas comboImage = new Canvas(finalImage);
					comboImage.drawBitmap(tattoo, matrix, null);
					// The screen grab is drawn after the photo and at the origin, so it lies on
					// top. It fills the canvas because makeFoto scaled it to the same size.
					comboImage.drawBitmap(overlay, 0f, 0f, null);
					// The file name ends in ".jpg", the suffix the gallery button checks for; the
					// millisecond timestamp keeps names apart.
					File photo = new File(mScreenshotPath,"Meltator" + Calendar.getInstance().getTimeInMillis() + ".jpg");
					OutputStream os = new FileOutputStream(photo.getPath());
					try {
						// Quality 100. The finally block closes the stream even when compress
						// throws.
						finalImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
					} finally {
						os.close();
					}
					matrix.reset();
					System.gc();
					// A non-null path is what onPostExecute treats as success.
					return photo.getPath();
				} catch (IOException e) {
					// onPostExecute tells that the photo was not saved
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String saved) {
			// Runs on the UI thread, so the toast can be shown directly.
			Toast.makeText(TattooCamPinup.this, saved != null ? "Tattoo saved" : "Tattoo not saved", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void setCameraParameter(String flashMode) { 
		// When the camera is null, as it is between onStop and the next onStart, the flash change
		// is skipped.
		if (camera != null) { 
			Parameters params = camera.getParameters(); 
			params.setFlashMode(flashMode); 
			camera.setParameters(params); 
		} 
	}
	
	private void ledon(){
		setCameraParameter(Parameters.FLASH_MODE_TORCH);
	}
	
	private void ledoff(){
		setCameraParameter(Parameters.FLASH_MODE_OFF);
	}
	
	
	
	/**
	 * surfaceChanged runs after creation and again on each size change. Each time, it reattaches
	 * the holder and starts the preview.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			// no-op -- wait until surfaceChanged()
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			initPreview(width, height);
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
	};
	
	/**
	 * The holder is attached on every call, but parameters are set only once per opened camera. If
	 * no preview or picture size is found, cameraConfigured stays false and startPreview does
	 * nothing.
	 */
	private void initPreview(int width, int height) {
		if (camera != null && previewHolder.getSurface() != null) {
			try {
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				// The failure message is shown to the user, and configuration continues.
				Toast.makeText(TattooCamPinup.this, t.getMessage(), Toast.LENGTH_LONG).show();
			}
			if (!cameraConfigured) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = getBestPreviewSize(width, height, parameters);
				// This must run after getBestPreviewSize, because it compares picture sizes
				// against the surface size that call just stored in fotoScaleWidth/Height.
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
		// Does nothing until initPreview has configured the current camera.
		if (cameraConfigured && camera != null) {
			camera.startPreview();
			inPreview = true;
		}
	}
	
	/**
	 * Picks the largest-area preview size that fits inside the surface. For example, a 1280x720
	 * surface with sizes 1920x1080, 1280x720 and 640x480 gives 1280x720. Returns null when none
	 * fit.
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result = null;
		fotoScaleWidth = width;
		fotoScaleHeight = height;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea)
						result = size;
				}
			}
		}

		return (result);
	}
	
	/**
	 * The list is put in descending height order, and the first size is taken unconditionally. The
	 * method then moves to smaller sizes while both sides still cover the stored surface size, and
	 * stops at the first one that does not. For example, with a 1280x720 surface, 3264x2448,
	 * 1920x1080, 1280x720, 640x480 yields 1280x720. The result replaces fotoScaleWidth/Height.
	 */
	private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters) {
		Camera.Size result = null;

		List<Size> size = parameters.getSupportedPictureSizes();
		if (size.size() > 0 && size.get(0).height < size.get(size.size() - 1).height) {
			Collections.reverse(size);
		}
		for (Camera.Size s : size) {
			if (result == null) {
				result = s;
			} else {
				if (s.width >= fotoScaleWidth && s.height >= fotoScaleHeight) {
					result = s;
				} else {
					break;
				}
			}
		}
		fotoScaleWidth = result.width;
		fotoScaleHeight = result.height;
		return (result);
	}
	
	//########################## Store Statistics ############################
	
	void storeStatistics() throws Exception {
		// These are the same names writeToFile stores through openFileOutput; only their
		// modification times are read here.
		File indexFile = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "index.dat");
		File statsFile = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "stats.dat");
		// If the two files were modified more than 5 s apart, both are deleted and counting
		// restarts. A missing file reads as time 0, so a lone surviving file is removed too. The
		// normal pair is written back to back and passes this check.
		if (statsFile.lastModified() - 5000 > indexFile.lastModified() || indexFile.lastModified() > statsFile.lastModified() + 5000) {
	        indexFile.delete();
	        statsFile.delete();
		}
		JSONObject jObj = new JSONObject();
		// Elapsed milliseconds are converted to whole seconds; for example, 125400 ms becomes 125.
		time = Math.round((Calendar.getInstance().getTimeInMillis() - time)/1000);
		byte[] jsonbyte = null;
		// The presence of the key file decides between adding to the stored total and starting a
		// new one.
		if (indexFile.exists()) {
			jsonbyte = (byte[]) readFromFile("stats.dat");
			jObj = new JSONObject(decrypt(jsonbyte));
			jObj.put("time", jObj.getInt("time") + time);
			// encrypt writes a fresh key to index.dat, so stats.dat must be rewritten right away
			// with ciphertext from that key, or the pair will no longer decrypt together.
			jsonbyte = encrypt(jObj.toString());
			writeToFile("stats.dat", jsonbyte);
		} else {
			jObj.put("time", time);
			jsonbyte = encrypt(jObj.toString());
			writeToFile("stats.dat", jsonbyte);
		}
		// Restarting the interval here means a later pause counts only the time since this save.
		time = Calendar.getInstance().getTimeInMillis();
	}
	
    private byte[] encrypt(String s) throws Exception {
        // A new key is made on every call and serialized to index.dat before encrypting, which
        // overwrites the previous key.
        SecretKey key = KeyGenerator.getInstance("DES").generateKey();
        byte[] ciphertext;
        writeToFile("index.dat", key);
        Cipher ecipher = Cipher.getInstance("DES");
        ecipher.init(Cipher.ENCRYPT_MODE, key);
        ciphertext = ecipher.doFinal(s.getBytes());
        return ciphertext;
    }

    private String decrypt(byte[] b) throws Exception {
        // Uses the key that the most recent encrypt stored. The bytes are turned back into text
        // with the platform default charset, the same one getBytes used.
        SecretKey key = (SecretKey)readFromFile("index.dat");
        Cipher ecipher = Cipher.getInstance("DES");
        ecipher.init(Cipher.DECRYPT_MODE, key);
        String cleartext = new String(ecipher.doFinal(b));
    	return cleartext;
    }
    
    /**
     * Deserializes one object from the app's private file. Read errors are printed and give null,
     * while an error when closing the streams is thrown to the caller.
     */
    private Object readFromFile(String filename) throws Exception {
        FileInputStream fileIn = null;
        ObjectInputStream objIn = null;
        Object o = null;
		try {
	        fileIn = openFileInput(filename);
	        objIn = new ObjectInputStream(fileIn);
	    	o = objIn.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
	        if (objIn != null)
	        	objIn.close();
	        if (fileIn != null)
	        	fileIn.close();
		}
        return o;
    }
    
    private void writeToFile(String filename, Object o) throws Exception {
        FileOutputStream fileOut = null;
    	ObjectOutputStream objOut = null;
		try {
			// MODE_PRIVATE replaces any earlier content of the file. Write errors are printed
			// rather than thrown, so callers cannot tell the write failed.
			fileOut = openFileOutput(filename, Context.MODE_PRIVATE);
        	objOut = new ObjectOutputStream(fileOut);
			objOut.writeObject(o);
			objOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
	        if (objOut != null)
	        	objOut.close();
	        if (fileOut != null)
		        fileOut.close();
		}
    }
}
