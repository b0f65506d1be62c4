/*
 * Runs a camera screen where tattoo images from drawable resources are layered over the live
 * preview, placed and fixed, and then saved as one photo. Tattoo views share the root layout with
 * the preview, which sits at index 0, and tatulevel holds the index of the newest one; the content
 * description of butaddremove, "0" or "1", records whether a tattoo is being placed. A shutter
 * press switches to continuous-picture focus, and a release inside the button hides the controls,
 * snapshots root as an overlay and asks the camera for a JPEG. The picture callback passes the
 * bytes to SavePhotoTask, which scales the frame, draws the overlay on top and writes the file.
 * The camera is opened in onResume and released in onPause, and the sound pool is rebuilt in each
 * onStart.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.meltator.tattoocam.utils.CameraPreview;
import com.meltator.tattoocam.utils.Decoder;
import com.meltator.tattoocam.utils.GesturesView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Semaphore;

public class TattooCam extends Activity implements View.OnClickListener{
	
	private Button butaddremove;
	private Button butnabit;
	private Button fanar;
	private Button back;
	private Button galeria;
	private Button foto;
	private RelativeLayout root;
	private ProgressBar pb;
	private LinearLayout ll;
	public static boolean flashavailable=false;
	public static int screenWidth=0, screenHeight=0;	
	/**
	 * Size of saved photos: makeFoto scales the overlay and SavePhotoTask scales the camera frame
	 * to these values, so both must be positive before the shutter is used.
	 */
	public static int fotoScaleWidth =0, fotoScaleHeight=0;
	private Camera mCamera;
    private CameraPreview mPreview;
    private float density;
    private Handler handler;
    private Bitmap tattooImage,cameraImage;
    private View.OnClickListener tatuclick;
    private AdView adView;
    /**
     * Index of the newest tattoo view in root; 0 means none is placed, because index 0 holds the
     * preview.
     */
    private int tatulevel=0;
    private Decoder decoder = new Decoder();
    protected AudioManager audioManager;
	private SoundPool soundPool;
	private SparseIntArray soundPoolMap;
	/**
	 * Written on the UI thread and read by LoadTatus.doInBackground on a worker thread, hence
	 * volatile.
	 */
	private volatile boolean resetloading=false;
	private boolean flashstate=false;
	/**
	 * Single permit taken around the focus change in the shutter's ACTION_DOWN handler.
	 */
	private final Semaphore mutex = new Semaphore(1);
	/**
	 * Focus mode in force before the press, put back on ACTION_UP when focused is true.
	 */
	private String focusmode="";
	private boolean focused=false;
	private   String mScreenshotPath=Environment.getExternalStorageDirectory()+"/Tattoo Cam";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		adView = (AdView) this.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);  
        
		ll = (LinearLayout) findViewById(R.id.linearLayout);
		
		butaddremove = (Button) findViewById(R.id.button1);
		butnabit = (Button) findViewById(R.id.button2);
		fanar = (Button) findViewById(R.id.button3);
		back = (Button) findViewById(R.id.button4);
		galeria =  (Button) findViewById(R.id.button5);
		foto =  (Button) findViewById(R.id.button6);
		
		root =  (RelativeLayout) findViewById(R.id.root);
		pb=(ProgressBar) findViewById(R.id.progressBar);
		
		butaddremove.setOnClickListener(this);
		butnabit.setOnClickListener(this);
		fanar.setOnClickListener(this);
		back.setOnClickListener(this);
		galeria.setOnClickListener(this);
		foto.setOnClickListener(this);
		
		handler=new Handler();
		DisplayMetrics metrics = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density=metrics.density;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;	
		
		// Each list image carries its drawable name as its content description; getIdentifier
		// returns 0 for an unknown name, and then the click does nothing.
		tatuclick = new View.OnClickListener() {
			public void onClick(View v) {
				int res = getResources().getIdentifier(v.getContentDescription().toString(),"drawable",getPackageName());
				if (res != 0) {
					// A click while the list is still loading sets resetloading, so LoadTatus
					// stops and clears the strip when it ends.
					if (pb.getVisibility()==View.VISIBLE) resetloading=true;
					butaddremove.setBackgroundResource(R.drawable.ic_action_cancel);
    				butaddremove.setContentDescription("0");
					tattooImage=decoder.decode(getApplicationContext(), res,screenWidth, screenHeight);
					addtat(new GesturesView(TattooCam.this, tattooImage));
					ll.removeAllViews();
					butnabit.setVisibility(View.VISIBLE);
				}
			}
		};
								
		// Returning false lets the button's own click and press handling still see the event.
		foto.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				float xtouch=0,ytouch=0;
				switch (event.getAction())				
				{
					case MotionEvent.ACTION_DOWN:
					try {
							mutex.acquire();
							try {
								Camera.Parameters param = mCamera.getParameters();
								List<String> FocusModes = param.getSupportedFocusModes();
									if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
									{
										focusmode=mCamera.getParameters().getFocusMode();
										Camera.Parameters params = mCamera.getParameters();
										params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
										mCamera.setParameters(params);
										FocusModes.clear();
										focused=true;
									}
								// Releasing on both the normal path and the catch keeps the permit
								// free for the next press; a permit left taken would make the next
								// acquire wait.
								mutex.release();
								} catch (Throwable t)
								{	
								mutex.release();
								}
	
					} catch (InterruptedException e1) {
				        e1.printStackTrace();
				    }	
					break;
					
					case MotionEvent.ACTION_UP:
					if (focused) {
						Camera.Parameters params = mCamera.getParameters();
						params.setFocusMode(focusmode);
						mCamera.setParameters(params);
						focused=false;
					}
					// Event coordinates are relative to the button, so adding its left and top
					// moves them into the parent's frame; e.g. left 100, width 80, touch x 30
					// gives 130, inside 100 to 180.
					xtouch = event.getX() + foto.getLeft();
					ytouch = event.getY() + foto.getTop();
					
					// The touch counts as a press only if it is released inside the button.
					if (xtouch > foto.getLeft() && xtouch < foto.getRight() && ytouch > foto.getTop() && ytouch < foto.getBottom()) {
						// Only a removed card is refused; every other storage state goes on to
						// capture.
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
							ll.setVisibility(View.GONE);	
							// The controls are hidden before makeFoto reads root's drawing cache,
							// so any of them inside root stay out of the overlay.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									playSound(GUN);
									foto.setVisibility(View.GONE);
									fanar.setVisibility(View.GONE);
									back.setVisibility(View.GONE);
									galeria.setVisibility(View.GONE);
									butaddremove.setVisibility(View.GONE);
									butnabit.setVisibility(View.GONE);
									adView.setVisibility(View.GONE);
									// The shutter stays disabled until cameraon, so a second
									// capture cannot start while one is pending.
									foto.setEnabled(false);
									makeFoto();
									
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											cameraon();
										}
										}, 3000);
								}
							}, 150);
						} else Toast.makeText(TattooCam.this, "Insert sd card, please.", Toast.LENGTH_SHORT).show();		
					}
				}
				
				return false;
			}
		});		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// At zero music volume the stream is raised to level 5 so the shutter and click sounds can
		// be heard.
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		int Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(Volumen == 0)
			{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
			}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A start after a stop makes a new pool, so the one made by the last start is released.
		if (soundPool != null) soundPool.release();
		// The sounds are played on the music stream, whose volume is adjusted here.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new SparseIntArray();
		// load returns sound IDs, kept under the GUN and CLICK keys that playSound looks up.
		soundPoolMap.put(GUN, soundPool.load(this, R.raw.ink_gun, 1));
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.click, 2));
	}
	
	/**
	 * Returns null when Camera.open throws, for example when another app holds the camera; callers
	 * such as makeFoto and the flash button check for null.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {

		}
		return c;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here lets other apps use the camera, and removing the preview lets onResume
		// add a fresh one.
		releaseCamera();
		root.removeView(mPreview);
	}

	@Override
	protected void onResume() {
		super.onResume();		
		mCamera = getCameraInstance();
		mPreview = new CameraPreview(this, mCamera);
		mPreview.setContentDescription("camera");
		// Index 0 keeps the preview below every tattoo view that addtat stacks above it.
		root.addView(mPreview, 0);
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			// Nulling the field tells makeFoto and the flash button that no camera is open.
			mCamera = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.button1:
			// The description must parse as an integer; "0" removes the tattoo being placed and
			// "1" opens the category strip.
			switch(Integer.parseInt(v.getContentDescription().toString())){			
			case 0:
				butaddremove.setBackgroundResource(R.drawable.ic_action_add_to_queue);
				butaddremove.setContentDescription("1");
				// The newest tattoo sits at tatulevel; the counter goes down with it, so the next
				// addtat places its view at the same index.
				root.removeViewAt(tatulevel--);
				butnabit.setVisibility(View.GONE);
				break;
			case 1:
				// For each name, the drawable with "01" appended is used as its thumbnail in
				// loadCategories.
				String[] categories={"aztec","fairy","flower","newsc","pinup","vine","zodiac"};
				loadCategories(categories);
				break;
			}
		break;
		
		case R.id.button2:
			// Disabling the newest view fixes it in place; it stays in root and tatulevel is
			// unchanged, so the next tattoo stacks above it.
			root.getChildAt(tatulevel).setEnabled(false);
			butnabit.setVisibility(View.GONE);
			butaddremove.setBackgroundResource(R.drawable.ic_action_add_to_queue);
			butaddremove.setContentDescription("1");
			break;
		case R.id.button3:
			// The torch is toggled only with a flash and an open camera; flashstate records which
			// mode was last set.
			if (flashavailable&&mCamera!=null) {
					if (flashstate){		  
						Camera.Parameters parameters = mCamera.getParameters();
		    			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		    			mCamera.setParameters(parameters);
		    			fanar.setBackgroundResource(R.drawable.flash_off);
		    			
					}
					else {
						Camera.Parameters parameters = mCamera.getParameters();
		    			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		    			mCamera.setParameters(parameters);
		    			fanar.setBackgroundResource(R.drawable.flash_on);
					}
				flashstate=!flashstate;
				playSound(CLICK);
			}
		break;
		
		case R.id.button4:
			finish();
			System.gc();
		break;
		
		case R.id.button5:
			boolean empty=true;
			// The gallery opens only if the save folder holds at least one .jpg file; listFiles
			// returns null when the folder is missing, which counts as empty.
			File filesdir = new File(Environment.getExternalStorageDirectory()+"/Tattoo Cam");
			File[] list = filesdir.listFiles();
		    if (list != null) {
		    	for ( int i = 0; i < list.length; i++ )
		        {
		          if ( list[i].isFile() && list[i].getName().endsWith(".jpg")) {
		        	  empty=false;
		        	  break;
		        	  }
		        }
		    }
		    if (empty) {
	        	Toast.makeText(this, "No photos yet!",Toast.LENGTH_SHORT).show();
	        }
		    else {
		    	Intent i = new Intent(TattooCam.this,Gallery.class); 
		    	startActivity(i);
		    }
		    // The transition is set after either branch, whether or not the gallery was started.
		    overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);
		    System.gc();
		break;

		default:
		break;
		   }
	}
		
	 private void makeFoto() {
		// Without a camera (busy, or released by a pause during the delay) no picture is taken.
		if (mCamera != null) {
		// The cache exists only while drawing cache is enabled, so the scaled copy is made before
		// it is switched off again.
		root.setDrawingCacheEnabled(true);
		System.gc();		    
		cameraImage=Bitmap.createScaledBitmap(root.getDrawingCache(), fotoScaleWidth, fotoScaleHeight,true);
		root.setDrawingCacheEnabled(false);	
		// Only the JPEG callback is passed, so the raw and shutter stages report nothing.
		mCamera.takePicture(null, null,photoCallback);
		}
		 // The controls come back 500 ms after capture, while the shutter stays disabled until
		 // cameraon runs 3000 ms after the capture starts; SavePhotoTask tells whether the photo
		 // was saved.
		 handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ll.setVisibility(View.VISIBLE);
				foto.setVisibility(View.VISIBLE);
				fanar.setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
				galeria.setVisibility(View.VISIBLE);
				adView.setVisibility(View.VISIBLE);
				butaddremove.setVisibility(View.VISIBLE);
				// A tattoo still being placed can still be fixed.
				if (butaddremove.getContentDescription().toString().equals("0")) butnabit.setVisibility(View.VISIBLE);
			}
		}, 500);
	}
	  
	
	/**
	 * Runs on a worker thread; it decodes and scales the camera JPEG, draws the overlay over it
	 * and writes the result to mScreenshotPath.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, String> {
		 
	        private Bitmap tattoo;
	        // The task keeps the overlay of its own shot, which onDestroy and a next shot leave alone.
	        private final Bitmap overlay = cameraImage;
	    	
	        @Override
	        protected String doInBackground(byte[]... jpeg) {
	        	if (ensureSDCardAccess()) {
	                try
	                {
	                	double IMAGE_MAX_SIZE =fotoScaleWidth;
	            		int scale = 1;
	            		
	            		BitmapFactory.Options o = new BitmapFactory.Options();
	            		// A bounds-only decode reads the frame's size without allocating its
	            		// pixels.
	            		o.inJustDecodeBounds = true;
	            		ByteArrayInputStream inps = new ByteArrayInputStream(jpeg[0]);
	            		BitmapFactory.decodeStream(inps, null, o);	
	            		inps.close();
	            				            		
	            		if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE)
	            		{    
	            			// Picks the power of two nearest the needed shrink; e.g. target 800
	            			// and frame 3200x2400 give 0.25, log ratio 2, scale 4 and an 800x600
	            			// decode.
	            			scale = (int) Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE/ Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	            		}	            		
	            		
	            		BitmapFactory.Options o2 = new BitmapFactory.Options();
	            		o2.inSampleSize = scale;
	            		
	            		ByteArrayInputStream inp = new ByteArrayInputStream(jpeg[0]);
	            		tattoo=BitmapFactory.decodeStream(inp,null,o2);	 	      			            		
	            		inp.close();
	            		
	            		Matrix matrix = new Matrix();
	            		
	            		// The matrix stretches the decoded frame to exactly fotoScaleWidth by
	            		// fotoScaleHeight, so the aspect ratio can change.
	            		float scaleWidth = ((float) fotoScaleWidth) / tattoo.getWidth();
	    			    float scaleHeight = ((float) fotoScaleHeight) / tattoo.getHeight();	
	    			     
	    			    matrix.postScale(scaleWidth, scaleHeight);	        		 
	    				Bitmap fotoBitmap = Bitmap.createBitmap(fotoScaleWidth, fotoScaleHeight, Bitmap.Config.ARGB_8888);
	    				Canvas canvas = new Canvas(fotoBitmap);
	    				canvas.drawBitmap(tattoo, matrix, null);
	    				// The drawing-cache capture of root holds the preview area and the placed
	    				// tattoos, and it is drawn over the camera frame at the same size, so
	    				// the overlay must be built at fotoScaleWidth by fotoScaleHeight before
	    				// this task runs.
	    				canvas.drawBitmap(overlay, 0,  0, null);   
	    				matrix.reset();
	    				// The current time in milliseconds names the file, which gives a new name
	    				// for each shot.
	    				final File photo = new File(mScreenshotPath,  "Inkshot"+Calendar.getInstance().getTimeInMillis() + ".jpg");
	    				final OutputStream os = new FileOutputStream(photo.getPath());
	    				// The finally block closes the stream even when compress throws.
	    				try {
	    					fotoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);		
	    				} finally {
	    					os.close();
	    				}
	    				
	    				System.gc();
	    				// A non-null path tells onPostExecute the photo was saved; an IOException
	    				// or a folder that cannot be made returns null.
	    				return photo.getPath();
	    			    }

	                    catch (IOException e) {           
	                    	
	                    }
	           
	            }
	            return null;
	        }

	        @Override
	        protected void onPostExecute(String saved) {
	        	Toast.makeText(TattooCam.this, saved != null ? "Tattoo saved" : "Tattoo not saved", Toast.LENGTH_SHORT).show();
	        }
	    }
	 
	 /**
	  * The preview stops after takePicture, so it is restarted here before saving.
	  */
	 Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		 @Override
		 public void onPictureTaken(byte[] data, Camera camera) {
			camera.startPreview();
			// The task must be built before cameraImage is cleared, because its overlay field
			// copies cameraImage at construction.
			new SavePhotoTask().execute(data);
			cameraImage=null;
		 }
		};

	/**
	 * True when the save folder exists or mkdirs creates it, with any missing parents.
	 */
	private boolean ensureSDCardAccess() {
		File d = new File(mScreenshotPath);
		return d.exists() || d.mkdirs();
	}
	
	private void addtat (GesturesView img) {   
	    // Each new tattoo is sized to its content and centred in root.
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    // Tattoo views are stacked at index 1 upward, above the preview that onResume adds at
	    // index 0; tatulevel always points at the most recent tattoo, and removal in onClick
	    // lowers it.
	    root.addView(img, ++tatulevel, params );	    
	}
	
	 /**
	  * Builds one thumbnail per category and stops at the first category without an "01" image;
	  * clicking a thumbnail starts LoadTatus with that category name.
	  */
	 private void loadCategories(String[] catz) { 	
		ll.removeAllViews();
		for (int i = 0; i < catz.length; i++) {
			ImageView imgDyn = new ImageView(this);
			imgDyn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgDyn.setPadding((int)(density*5), (int)(density*5), (int)(density*5), (int)(density*5));
	        int res = getResources().getIdentifier(catz[i]+"01","drawable",getPackageName());
	        if(res != 0){
	        	imgDyn.setImageResource(res);
				imgDyn.setContentDescription(catz[i]);
				imgDyn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					LoadTatus loader=new LoadTatus();
					loader.execute(v.getContentDescription().toString());
						}
				 });
				ll.addView(imgDyn, new LinearLayout.LayoutParams((int)(density*100), (int)(density*100)));
	        } else break;
	       }		
	}	
	/**
	 * Builds image views on a worker thread and attaches each one to the strip through
	 * publishProgress, so the strip fills in as images are found.
	 */
	class LoadTatus extends AsyncTask<String, View, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
			ll.removeAllViews();
		}

		@Override
		protected Object doInBackground(String... params) {
			// Tries numbers 1 to 999 and stops at the first missing drawable or when resetloading
			// is set; below 10 a zero is added, so i=7 gives "aztec07" and i=12 gives "aztec12".
			for (int i=1 ; i < 1000 && !resetloading; i++) {
				ImageView imgDyn = new ImageView(TattooCam.this);
				imgDyn.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgDyn.setPadding((int)(density*5), (int)(density*5), (int)(density*5), (int)(density*5));
				String ind="0";
				              if (i>9)  ind="";
				String resname=params[0]+ind+String.valueOf(i);
	            int res = getResources().getIdentifier(resname,"drawable",getPackageName());
				if(res != 0){
					imgDyn.setImageResource(res);
					imgDyn.setContentDescription(resname);
					imgDyn.setOnClickListener(tatuclick);
					publishProgress(imgDyn);
				} else break;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(View... values) {
			super.onProgressUpdate(values);
			ll.addView(values[0], new LinearLayout.LayoutParams((int)(density*100), (int)(density*100)));

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pb.setVisibility(View.GONE);
			// After a cancelled load the strip is cleared and the flag reset, so the next load can
			// run.
			if (resetloading) {
				ll.removeAllViews();
				resetloading=false;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ll.removeAllViews();
		// Both sounds are unloaded and the pool released, and the bitmaps still held are recycled
		// to free their memory.
		soundPool.unload(soundPoolMap.get(GUN));
		soundPool.unload(soundPoolMap.get(CLICK));
		soundPool.release();
		if (cameraImage!=null) {
		cameraImage.recycle();
		cameraImage=null;
		}
		if (tattooImage!=null) {
			tattooImage.recycle();
			tattooImage=null;
		}
		if (adView != null) {
		    adView.removeAllViews();
		    adView.destroy();
		  }
		System.gc();
	}
	
	/**
	 * Keys into soundPoolMap for the two sounds loaded in onStart.
	 */
	int GUN = 0;
	int CLICK = 1;	
	public void playSound(int sound) {
		float leftVolumn = 0;
		float rightVolumn = 0;
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// E.g. music volume 5 with a maximum of 15 gives 0.33 on both channels.
		leftVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		rightVolumn = leftVolumn;
		// SoundPool takes play volumes from 0 to 1, so the stream's level is taken as a share of
		// its maximum.
		soundPool.play(soundPoolMap.get(sound), leftVolumn, rightVolumn, 1, 0, 1f);
	}

	/**
	 * Posted 3000 ms after a capture starts, it enables the shutter again.
	 */
	public void cameraon() {
		foto.setEnabled(true);
	}
}
