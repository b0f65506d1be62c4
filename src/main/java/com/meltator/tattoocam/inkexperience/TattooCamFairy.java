/*
 * Shows a live camera preview with a chosen fairy tattoo image laid over it, plus buttons for the
 * torch, going back, the photo gallery and taking a shot. onStart opens the camera and rebuilds
 * the sound pool, and surfaceChanged picks the preview and picture sizes and starts the preview;
 * onStop releases the camera and clears the flags so the next surface change configures it again.
 * Taking a shot copies the overlay views into a bitmap, then merges it with the JPEG from
 * takePicture in SavePhotoTask and writes the result under mScreenshotPath. On every pause, the
 * seconds spent since onResume are added to an encrypted running total kept in app-private files.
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

	public class TattooCamFairy extends Activity {
		
		/**
		 * Flash modes passed to setCameraParameter by ledon and ledoff.
		 */
		protected static final String MODE_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
		protected static final String MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;
		//--//
		private String TattooAdUnitId = "ca-app-pub-0000000000000000/0000000000";
		private AdView adView;
		private RelativeLayout root;
		private ToggleButton led;
		private Button galeria;
		private Button back;
		private Button foto;
		private Bitmap tattooImage;
		private Bitmap cameraImage;
		//--//
		private int pos;
		//--//Variables para el sonido--//
		private SoundPool soundPool;
		/**
		 * Maps the GUN and CLICK keys to the sample ids returned by SoundPool.load; playSound and
		 * onDestroy look them up here.
		 */
		private SparseIntArray soundPoolMap;
		AudioManager audioManager;
		//--//Variables para la camara--//
		private SurfaceView preview=null;
		private SurfaceHolder previewHolder=null;
		private Camera camera=null;
		private boolean inPreview=false;
		private boolean cameraConfigured=false;
		/**
		 * Output size for a shot: getBestPreviewSize first sets it to the surface size, then
		 * getMinXGAPictureSize replaces it with the chosen picture size, which makeFoto and
		 * SavePhotoTask then use.
		 */
		private int fotoScaleWidth = 1;
		private int fotoScaleHeight = 1;
		private Handler handler = new Handler(); 
		/**
		 * Single permit that guards the focus-mode change made when the shutter button is pressed.
		 */
		private final Semaphore mutex = new Semaphore(1);
		/**
		 * focusmode keeps the focus mode that was active before the press, and focused records
		 * that it was changed, so that ACTION_UP can put it back.
		 */
		private String focusmode = "";
		private boolean focused = false;
		//Cronometro
		private long time = 0;
		//--//Variables para el sonido--//
		int GUN = 0;
		int CLICK = 1;
		//--//Variables para guardar las fotos//
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		/**
		 * Folder where merged shots are written; the gallery button scans the same path for .jpg
		 * files.
		 */
		private String mScreenshotPath = Environment.getExternalStorageDirectory()+"/Tattoo Cam";
		
		
		@Override
		public void onCreate(Bundle savedInstanceState) {	
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tattoo_cam);
			
			//Llamamos al layout principal y creamos la vista del tatuaje
			root = ((RelativeLayout)findViewById(R.id.root)); 
			// Each index 0 to 23 picks the drawable numbered one higher, e.g. 4 loads fairy05.
			pos = ListFairy.posicion; 
			
			if (pos == 0){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy01);}
			else if (pos == 1){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy02);}
			else if (pos == 2){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy03);}
			else if (pos == 3){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy04);}
			else if (pos == 4){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy05);}
			else if (pos == 5){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy06);}
			else if (pos == 6){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy07);}
			else if (pos == 7){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy08);}
			else if (pos == 8){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy09);}
			else if (pos == 9){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy10);}
			else if (pos == 10){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy11);}
			else if (pos == 11){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy12);}
			else if (pos == 12){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy13);}
			else if (pos == 13){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy14);}
			else if (pos == 14){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy15);}
			else if (pos == 15){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy16);}
			else if (pos == 16){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy17);}
			else if (pos == 17){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy18);}
			else if (pos == 18){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy19);}
			else if (pos == 19){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy20);}
			else if (pos == 20){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy21);}
			else if (pos == 21){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy22);}
			else if (pos == 22){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy23);}
			else if (pos == 23){
				tattooImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.fairy24);}
			
			GesturesView tattoo = new GesturesView(this, tattooImage);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    params.addRule(RelativeLayout.CENTER_IN_PARENT);
		    root.addView(tattoo, params);
		    
		    //Adview de Google
		    adView = new AdView(this);
		    adView.setAdSize(AdSize.BANNER);
		    adView.setAdUnitId(TattooAdUnitId);
		    RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
	        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	        root.addView(adView, adViewParams);
	 
	        AdRequest adRequest = new AdRequest.Builder().build();
	     
	     	//Cargamos el anuncio
	     	adView.loadAd(adRequest);
			
			//Boton de FLASH led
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
			led.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The toggle has already flipped by the time onClick runs, so its checked
					// state is the state the user asked for.
					if (led.isChecked()) {
						ledon();
						playSound(CLICK);
						}
					else {
						ledoff();
						playSound(CLICK);
						}
					}
				});
			
			//Botón para volver atras sin guardar
			back = new Button(this);
			RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			back.setLayoutParams(backBtnParams);
			back.setPadding(5, 5, 5, 5);
			back.setBackgroundResource(R.drawable.undo);	
			root.addView(back);
			back.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Closes only this screen without saving anything.
					TattooCamFairy.this.finish(); 
					System.gc();
					}
				});
			
			//Botón galeria
			galeria = new Button(this);
			RelativeLayout.LayoutParams galBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			galBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			galeria.setLayoutParams(galBtnParams);
			galeria.setPadding(5, 5, 5, 5);
			galeria.setBackgroundResource(R.drawable.gallery);	
			root.addView(galeria);
			galeria.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					boolean noFile = true;
					File directorio = new File(Environment.getExternalStorageDirectory()+"/Tattoo Cam");
					// listFiles gives null when the folder does not exist, which leaves noFile
					// true and shows the toast.
					File[] archivos = directorio.listFiles();
					if (archivos != null) {
				 		for (int i=0; i < archivos.length;  i++){
					 		if (archivos[i].isFile()){
					 			if (archivos[i].getName().endsWith(".jpg")) {
					 				noFile = false; 
					 				break;
					 				}
					 			}
					 		}			        
					 	}
					if (!noFile){
						startActivity(new Intent(TattooCamFairy.this, Gallery.class));}
					else {
						Toast.makeText(TattooCamFairy.this, "No photos yet!", Toast.LENGTH_SHORT).show();}
			 		
					// The slide transition is applied whether or not the gallery was opened.
					overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
					System.gc();
					}
				});
			
			//Botón de foto
			foto = new Button(this);
			RelativeLayout.LayoutParams fotoBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fotoBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			fotoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			foto.setLayoutParams(fotoBtnParams);
			foto.setPadding(5, 5, 5, 5);
			foto.setBackgroundResource(R.drawable.foto_button);	
			root.addView(foto);
			foto.setOnTouchListener(new Button.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Pressing the button switches to continuous-picture focus while the finger is
					// down, and lifting it takes the shot.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						try {
							mutex.acquire();
							try {
								Camera.Parameters parameters = camera.getParameters();
								List<String> modes = parameters.getSupportedFocusModes();
								// The focus mode is changed only when the camera supports
								// continuous picture focus; otherwise focused stays false and
								// nothing is restored on release. Any failure inside is swallowed,
								// and the permit is released in all cases.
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
							catch (Throwable t) {
							}
							finally {
								mutex.release();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
						break; }
					case MotionEvent.ACTION_UP:
						// The earlier focus mode is restored before anything else. Because event
						// coordinates are relative to the button, the bounds test below reduces to
						// 0 < x < width and 0 < y < height; e.g. on a 100-pixel-wide button,
						// lifting at x = 120 cancels the shot.
						if (focused) {
							Camera.Parameters params = camera.getParameters();
							params.setFocusMode(focusmode);
							camera.setParameters(params);
							focused = false;
						}
						// The shot is taken only when the finger is lifted within the button's
						// bounds. Sliding off the button cancels it.
						if ((foto.getLeft()+event.getX() > foto.getLeft())&&(foto.getLeft()+event.getX() < foto.getRight())&&
								(foto.getTop()+event.getY() > foto.getTop())&&
								foto.getTop()+event.getY() < foto.getBottom())
						{
							// Only a removed card blocks the shot; other storage states go ahead,
							// and ensureSDCardAccess decides later whether the file can be
							// written.
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)){
								Toast.makeText(TattooCamFairy.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show();}
							else{
								playSound(GUN);
								// The controls are hidden before makeFoto reads the drawing cache,
								// so that they are left out of the captured overlay.
								foto.setVisibility(View.GONE);
								led.setVisibility(View.GONE);
								back.setVisibility(View.GONE);
								galeria.setVisibility(View.GONE);
								adView.setVisibility(View.GONE);
								foto.setEnabled(false);
								makeFoto(); 
								// The shutter button stays disabled for 3 seconds, which blocks a
								// second shot while the first is still being captured.
								handler.postDelayed(new Runnable() { public void run() { cameraon();}}, 3000); 
							}
						}
						break;
					}
					// Returning false lets the button go on with its normal touch handling.
					return false;
				}
			});
		}
		
		@Override
		public void onStart() {		
			//Camara
			preview=(SurfaceView)findViewById(R.id.preview);
			// surfaceChanged on this callback is what configures the camera and starts the
			// preview.
			previewHolder=preview.getHolder();
			previewHolder.addCallback(surfaceCallback);
			previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
			camera=Camera.open();
			// Right after Camera.open, cameraConfigured is false (both at first and after onStop),
			// so this does nothing; the preview starts from surfaceChanged once the sizes are set.
			startPreview();
			
			//Audio
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			// A muted music stream is raised to level 5, so the shutter and click sounds can be
			// heard.
			if (Volumen == 0){
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);}
			
			//Set volume control always
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			//Load sounds 1 and 2, in a new pool after releasing the one of the last start
			if (soundPool != null) soundPool.release();
			// The pool plays up to 4 streams at once; load runs asynchronously, so a sound played
			// very soon after onStart may be silent.
			soundPool = new SoundPool(4,AudioManager.STREAM_MUSIC, 100);
			soundPoolMap = new SparseIntArray();
			soundPoolMap.put(GUN, soundPool.load(this,R.raw.ink_gun,1));
			soundPoolMap.put(CLICK, soundPool.load(this,R.raw.click,2));	
			
			super.onStart();
		}
			
		@Override
		public void onResume() {
			// Start of the timed session that storeStatistics measures.
			time = (java.util.Calendar.getInstance().getTimeInMillis());
			super.onResume();
		}

		@Override
		public void onPause() {
			// Statistics errors are ignored so that they never stop the activity from pausing.
			try {storeStatistics();} 
			catch (Exception e) {}
			super.onPause();
		}
			
		@Override
		public void onStop() {
			// The camera is released on every stop, and both flags are reset so the next onStart
			// and surfaceChanged set it up from scratch.
			if (inPreview) {
				camera.stopPreview();
			}
			camera.release();
			camera=null;
			inPreview=false;	
			cameraConfigured = false;
			System.gc();
			super.onStop();
		}
		
		@Override
		public void onDestroy() {
			// Frees the sound samples, both bitmaps and the ad view; the pool was created in
			// onStart, so it exists here.
			soundPool.unload(soundPoolMap.get(GUN)); 
			soundPool.unload(soundPoolMap.get(CLICK)); 
			soundPool.release();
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
		public boolean onKeyDown(int keyCode, KeyEvent event)  {
		    // finish is called, and the key is still passed to the superclass.
		    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
				finish(); 
				System.gc();
				}
			return super.onKeyDown(keyCode, event);
			}
				
		/**
		 * Runs from the 3-second timer after a shot and re-enables the shutter.
		 */
		public void cameraon(){
			foto.setEnabled(true);}
		
		//Save on SD card method
			private boolean ensureSDCardAccess() {
				// True when the save folder already exists or could be created, including any
				// missing parent folders.
				return new File(mScreenshotPath).exists() || new File(mScreenshotPath).mkdirs();
			} 
				
			private void makeFoto() {
				// The drawing cache of root holds the views drawn over the preview, including the
				// tattoo; it is scaled to the picture size so that it lines up with the JPEG in
				// SavePhotoTask.
				root.setDrawingCacheEnabled(true);
				System.gc();
				cameraImage = Bitmap.createScaledBitmap(root.getDrawingCache(), fotoScaleWidth, fotoScaleHeight, true);
				root.setDrawingCacheEnabled(false);
			    // takePicture stops the preview, so inPreview is cleared until photoCallback
			    // starts it again.
			    camera.takePicture(null, null, photoCallback);
			    inPreview = false;
			    // The controls come back on a fixed 500 ms timer, independent of when the
			    // background save finishes; SavePhotoTask tells whether the photo was saved.
			    handler.postDelayed(new Runnable() { public void run() {
			    	foto.setVisibility(View.VISIBLE);
					led.setVisibility(View.VISIBLE);
					back.setVisibility(View.VISIBLE);
					galeria.setVisibility(View.VISIBLE);
					adView.setVisibility(View.VISIBLE);
			    	}}, 500);
			    }
				
			Camera.PictureCallback photoCallback=new Camera.PictureCallback() {
				@Override
		        public void onPictureTaken(byte[] data, Camera camera) {
					// The preview is restarted because taking a picture stops it.
					camera.startPreview();
					inPreview = true; 
					// The task reads cameraImage into its overlay field when it is constructed, so
					// it has to be created before the field is cleared on the next line.
					new SavePhotoTask().execute(data);
					cameraImage = null;
					}
			    };
				
			/**
			 * Decodes the JPEG, merges it with the overlay (cameraImage when the task was made) and
			 * writes the result to mScreenshotPath. Nothing is written if the folder cannot be
			 * created, and a toast tells whether the photo was saved.
			 */
			class SavePhotoTask extends AsyncTask<byte[], String, String> {
				private Bitmap tattoo;
				/**
				 * Captured when the task is constructed, so later changes to cameraImage do not
				 * affect this save.
				 */
				private final Bitmap overlay = cameraImage;
				@Override
				protected String doInBackground(byte[]... jpeg) {
					if (ensureSDCardAccess()) {
						try {
							// The JPEG is first read for its bounds only, then decoded at a
							// power-of-two sample size that is close to the target width, which
							// keeps the full-size image out of memory.
							final double IMAGE_MAX_SIZE = fotoScaleWidth;
							BitmapFactory.Options o = new BitmapFactory.Options();
							o.inJustDecodeBounds = true;
							ByteArrayInputStream myIs = new ByteArrayInputStream(jpeg[0]);			
							BitmapFactory.decodeStream(myIs, null, o);
							myIs.close();
							int scale = 1;
							if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
								// Example: target 1280 and JPEG 2560x1920 gives log(0.5)/log(0.5)
								// = 1, so scale = 2 and the JPEG decodes at 1280x960. A JPEG no
								// larger than the target on either side keeps scale 1.
								scale = (int)Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE / Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
							}
							
							BitmapFactory.Options o2 = new BitmapFactory.Options();
							o2.inSampleSize = scale;
							ByteArrayInputStream myIs2 = new ByteArrayInputStream(jpeg[0]);	
							tattoo = BitmapFactory.decodeStream(myIs2, null, o2);
							myIs2.close();
							Matrix matrix = new Matrix();
							// Stretches the decoded frame to exactly fotoScaleWidth x
							// fotoScaleHeight, whatever the sample size was, so that it matches
							// the overlay pixel for pixel.
							float scaleWidth = (float) fotoScaleWidth / tattoo.getWidth();
							float scaleHeight = (float) fotoScaleHeight / tattoo.getHeight();
							matrix.postScale(scaleWidth, scaleHeight);
							//Union de las dos imagenes:
							Bitmap result = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);
							Canvas comboImage = new Canvas(result);
							comboImage.drawBitmap(tattoo, matrix, null);
							// The overlay is drawn last, so the tattoo and the other views appear
							// on top of the camera frame.
							comboImage.drawBitmap(overlay, 0, 0, null);
							//Guardamos la foto:
							final File fotoFile = new File(mScreenshotPath, "InkShot" + Calendar.getInstance().getTimeInMillis() + ".jpg");
							OutputStream os = new FileOutputStream(fotoFile.getPath());
							try {
								result.compress(Bitmap.CompressFormat.JPEG, 100, os);
							} finally {
								os.close();
							}
							matrix.reset();
							System.gc();
							// The returned path only signals success to onPostExecute.
							return fotoFile.getPath();
						} catch (IOException ex) {
							}
						}
					return null;
					}
				@Override
				protected void onPostExecute(String saved) {
					// A null result means the folder could not be created or an IOException
					// occurred, and both give "Tattoo not saved".
					Toast.makeText(TattooCamFairy.this, saved != null ? "Tattoo saved" : "Tattoo not saved", Toast.LENGTH_SHORT).show();
					}
				}
			
			public void playSound(int sound) {
				AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Playback volume is the music stream's level as a fraction of its maximum; e.g.
				// level 6 of 15 plays at 0.4.
				float Volumen = manager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				soundPool.play(soundPoolMap.get(sound), Volumen, Volumen, 1, 0, 1f);
				}
			//Method change camera parameter
			private void setCameraParameter(String mode){
		        // Does nothing when the camera has been released, e.g. between onStop and the next
		        // onStart.
		        if(camera != null) {
		            Camera.Parameters cameraparameters = camera.getParameters();
		            cameraparameters.setFlashMode(mode);
		            camera.setParameters(cameraparameters);
		        }
		    }
			//On method
			private void ledon(){
		        setCameraParameter(MODE_TORCH);
		    }
			//Off method
		    private void ledoff(){
		        setCameraParameter(MODE_OFF);
		    }
		    
		    SurfaceHolder.Callback surfaceCallback=
			    new SurfaceHolder.Callback() {
			    @Override
		        public void surfaceCreated(SurfaceHolder holder) {
			      // no-op -- wait until surfaceChanged()
		        	}
		    	
			    @Override
		        public void surfaceChanged(SurfaceHolder holder,
		                                   int format, int width,
		                                   int height) {
		    		// Every surface size change re-binds the display and tries the preview again;
		    		// the sizes are chosen only on the first call after the camera opens.
		    		initPreview(width, height);
		    		startPreview();
		    		}
		    	
			    @Override
		        public void surfaceDestroyed(SurfaceHolder holder) {
			      // no-op
		        }
		    };
			
			private void initPreview(int width, int height) {
			    // Needs both an open camera and a surface. A failure to bind the display is shown
			    // as a long toast, and configuration still goes on.
			    if (camera!= null && previewHolder.getSurface() != null) {
			      try {
			    	  camera.setPreviewDisplay(previewHolder);
			        }
			      catch (Throwable t) {
			    	Toast.makeText(TattooCamFairy.this, t.getMessage(), Toast.LENGTH_LONG).show();
			      }
			      // cameraConfigured stays false when no preview size or no picture size is found,
			      // and startPreview then does nothing.
			      if (!cameraConfigured) {
				        Camera.Parameters parameters = camera.getParameters();
				        Camera.Size size = getBestPreviewSize(width, height, parameters);
				        Camera.Size pictureSize=getMinXGAPictureSize(parameters);
				        
				        if (size!=null && pictureSize!=null) {
				          parameters.setPreviewSize(size.width, size.height);
				          parameters.setPictureSize(pictureSize.width,
				                                    pictureSize.height);
				          parameters.setPictureFormat(ImageFormat.JPEG);
				          camera.setParameters(parameters);
				      													          
				          cameraConfigured=true;
				        }
			      }
			    }
			  }
				
			private void startPreview() {
				// Starts only after initPreview has set the sizes on the current camera.
				if (cameraConfigured && camera!=null) {
					camera.startPreview();
					inPreview=true;	
				}
			}
			
			private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
				Camera.Size result=null;									
				// Stores the surface size for getMinXGAPictureSize, which initPreview calls right
				// after this method.
				fotoScaleWidth = width;
				fotoScaleHeight = height;
								
				for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
					// Keeps the largest-area preview size that fits inside the surface; e.g. for
					// 1280x720 with 1920x1080, 1280x720 and 640x480 offered, it returns 1280x720.
					// The result is null when none fits.
					if (size.width<=width && size.height<=height) {
						if (result==null) {
							result=size;
						}
						else {
							int resultArea=result.width*result.height;
							int newArea=size.width*size.height;
							
							if (newArea>resultArea) {
								result=size;
							}
						}
					}
				}
				return(result);
			}
			
			private Camera.Size getMinXGAPictureSize(Camera.Parameters parameters) {
				Camera.Size result=null;			
				List<Camera.Size> size = parameters.getSupportedPictureSizes();
				// Puts the list in descending order of height when the last entry is taller than
				// the first.
				if (size.size()>0 && size.get(0).height < size.get(size.size()-1).height) {
					  Collections.reverse(size);
					}
				// Walks down from the largest size and keeps each one that is at least as wide and
				// tall as the surface, stopping at the first smaller one. Example: surface
				// 1280x720 with 3264x2448, 1920x1080, 1280x960 and 640x480 gives 1280x960. When
				// even the first size is smaller, the first is kept.
				for (Camera.Size s : size) {
					if (result==null) {
						result=s;			
					}
					else if (s.width<fotoScaleWidth || s.height<fotoScaleHeight) {
						break;
					}
					else {
						result=s;
					}
				}
				// From here on the shot size is the picture size, not the surface size.
				fotoScaleWidth = result.width;
				fotoScaleHeight = result.height;
				return(result);
			}
			//Save statistics on files
			void storeStatistics() throws Exception{
				File indexFile = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "index.dat");
				File statsFile = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "stats.dat");
				
				//Si hay algun dato manipulado borramos los ficheros y empezamos desde 0
				if((statsFile.lastModified() - 5000 > indexFile.lastModified()) || (indexFile.lastModified() > statsFile.lastModified() + 5000)) {
					indexFile.delete();
					statsFile.delete();
					}
				
				JSONObject json = new JSONObject();
				byte[] jsonbyte;
				// Elapsed seconds since onResume; the long division already drops the fraction,
				// e.g. 65 400 ms gives 65.
				time = Math.round((java.util.Calendar.getInstance().getTimeInMillis() - time)/1000);
				// With index.dat present, the stored total is decrypted and increased; otherwise a
				// new total starts from this session alone.
				if(indexFile.exists()) {
			    	jsonbyte = (byte[]) readFromFile("stats.dat");
			        json = new JSONObject(decrypt(jsonbyte));
			        json.put("time", json.getInt("time") + time);
			        jsonbyte = encrypt(json.toString());
			        //Guardamos el fichero
			        writeToFile("stats.dat", jsonbyte);
					} 
				else {
					json.put("time", time);
			        jsonbyte = encrypt(json.toString());
			        //Save the file
			        writeToFile("stats.dat", jsonbyte);
					}
				//Recalculamos el tiempo
				time = java.util.Calendar.getInstance().getTimeInMillis();
				}
				
			private byte[] encrypt(String data) throws Exception {
		        // A new key is made on every call and written to index.dat before the cipher text
		        // goes to stats.dat, so each stats file is readable only with the key saved just
		        // before it.
		        SecretKey key = KeyGenerator.getInstance("DES").generateKey();
		        writeToFile("index.dat", key);
		        Cipher cipher = Cipher.getInstance("DES");
		        cipher.init(Cipher.ENCRYPT_MODE, key);
		        byte[] cBytes = cipher.doFinal(data.getBytes());
		        return cBytes;
		    	}
			
			private String decrypt(byte[] cBytes) throws Exception {
				// Reads the key last stored by encrypt; a failed read gives null, and init then
				// throws into storeStatistics.
				SecretKey key = (SecretKey) readFromFile("index.dat");
		        Cipher cipher = Cipher.getInstance("DES");
		        cipher.init(Cipher.DECRYPT_MODE, key);
				String decrypted = new String(cipher.doFinal(cBytes));
				return decrypted;
				}
			
			private Object readFromFile(String filename) throws Exception {
	        	FileInputStream fis = null;
	        	ObjectInputStream ois = null;
	        	Object object = null;
	            try {
	            	// Any failure while opening or deserialising is printed and swallowed, and
	            	// null is returned.
	            	fis = openFileInput(filename);
	                ois = new ObjectInputStream(fis);
	                object = ois.readObject();
	        	} 
	            catch (Exception e) {
	        		e.printStackTrace();
	        		} 
	            finally {
	                if (ois != null) {
	                    ois.close();
	                	}
	                if (fis != null) {
	                    fis.close();
	                	}
	            	}
	        	return object;
	        	}

	        private void writeToFile(String filename, Object object) throws Exception {
	        	FileOutputStream fos = null;
	        	ObjectOutputStream oos = null;
	            try {
	            	// MODE_PRIVATE replaces any earlier content of the file with the single
	            	// serialised object.
	            	fos = openFileOutput(filename, Context.MODE_PRIVATE);
	        		oos = new ObjectOutputStream(fos);
	        		oos.writeObject(object);
	        		oos.flush();
	        	} 
	        	catch (Exception e) {
	        		e.printStackTrace();
	        		} 
	        	finally {
	        		if (oos != null) {
	        			oos.close();
	                	}
	        		if (fos != null) {
	        			fos.close();
	                	}
	            	}
	        	}
			}
