/*
 * Shows the player's saved usage statistics (total play time and the start-game value) in a
 * full-screen layout with a banner ad, and lets them share those values as plain text. onCreate
 * reads the statistics through getStatistics, which uses readFromFile twice: once for the
 * encrypted bytes in stats.dat and once, inside decrypt, for the key in index.dat. A nested
 * countdown shows the interstitial ad loaded in onCreate. The countdown starts in onStart and is
 * cancelled in onStop, so the ad appears only after five seconds of continuous visibility.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class Statistics extends Activity{
	
	/**
	 * Five-second countdown with one-second ticks; its onFinish shows interstitialAd, so the ad
	 * must already be created in onCreate, which runs before onStart.
	 */
	timer timer = new timer(5000, 1000);
	private InterstitialAd interstitialAd;
	private AdView adView;
	private Typeface font;
	private RelativeLayout statsRL;
	
	
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		AdRequest adRequestInter = new AdRequest.Builder().build();
		this.interstitialAd.loadAd(adRequestInter);
		statsRL = (RelativeLayout)findViewById(R.id.statsRL);
		
		
		try{
			JSONObject jObject = getStatistics();
			// An empty object means one or both data files are missing. finish() only schedules
			// closing, so the lines below still run and any JSON error lands in the catch.
			if(jObject.length()==0){
				Toast.makeText(getApplicationContext(), "You don't have any statistics", Toast.LENGTH_SHORT).show();
				finish();
			}
			int totaltime = jObject.getInt("time");
			// Splits seconds into clock fields; hours wrap at 24, so 3725 gives 1h:2m:5s and 90061
			// gives 1h:1m:1s.
			int seconds = totaltime%60;
			int minutes = totaltime/60%60;
			int hours = totaltime/3600%24; 
			TextView tv = (TextView)findViewById(R.id.statsTime);
			tv.setText(Integer.toString(hours)+"h:"+Integer.toString(minutes)+"m:"+Integer.toString(seconds)+"s");
			tv = (TextView)findViewById(R.id.statsStartGame);
			tv.setText(jObject.getString("startgame"));
			jObject.remove("time");	
			jObject.remove("startgame");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		font = Typeface.createFromAsset(getAssets(),"fonts/tribal.ttf");
		// Only direct children of each layout get the font; TextViews nested deeper keep their
		// default typeface.
		for(int i = 0; i<statsRL.getChildCount(); i++){
			if(statsRL.getChildAt(i) instanceof TextView)
				((TextView)statsRL.getChildAt(i)).setTypeface(font);
		}
		for(int i = 0; i<((RelativeLayout)findViewById(R.id.statsRL2)).getChildCount(); i++){
			if(((RelativeLayout)findViewById(R.id.statsRL2)).getChildAt(i) instanceof TextView)
				((TextView)((RelativeLayout)findViewById(R.id.statsRL2)).getChildAt(i)).setTypeface(font);
		}
		ImageView statsShare = (ImageView)findViewById(R.id.statsShare);
		statsShare.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The shared text is rebuilt from the labels and values currently on screen, so it
				// matches what onCreate displayed.
				String intro = "";
				intro += ((TextView)findViewById(R.id.textView0)).getText()+": "+
						((TextView)findViewById(R.id.statsTime)).getText()+"\n"+
						((TextView)findViewById(R.id.textView1)).getText()+": "+
						((TextView)findViewById(R.id.statsStartGame)).getText()+"\n__________\n";				
				final Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
			    
			    share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out my usage statistics of Tattoo Cam: Ink Experience");
			    share.putExtra(android.content.Intent.EXTRA_TEXT, intro+"\n__________\n\n"+getString(R.string.app_name)+" app available on \n"+"https://play.google.com/store/apps/details?id="+getApplication().getPackageName());
			    Intent chooser = Intent.createChooser(share,"Share stats of "+getString(R.string.app_name)+" with:");
			    startActivity(chooser);
			}
		});		
		
	}
	
	/**
	 * Both files must exist before anything is read; otherwise an empty JSONObject is returned,
	 * which onCreate treats as no statistics.
	 */
	private JSONObject getStatistics() throws Exception{
		File fileIndex = new File (Environment.getDataDirectory()+"/data/"+getApplication().getPackageName()+"/files","index.dat");
		File fileStats = new File (Environment.getDataDirectory()+"/data/"+getApplication().getPackageName()+"/files","stats.dat");
		JSONObject jObject = new JSONObject();
		if(fileIndex.exists() && fileStats.exists()){
			byte[] jsonbyte = (byte[])readFromFile("stats.dat");
			jObject = new JSONObject(decrypt(jsonbyte));
		}
		return jObject;
	}
	
	private String decrypt(byte[] dataToDecrypt) throws Exception {
    	// The key is a serialized SecretKey object read back from index.dat, so it must have been
    	// written with ObjectOutputStream.
    	SecretKey key =  (SecretKey)readFromFile("index.dat");
    	Cipher cipher = Cipher.getInstance("DES");
    	cipher.init(Cipher.DECRYPT_MODE, key);
    	
    	// Plain "DES" uses the provider's default mode and padding. The bytes become a String in
    	// the platform default charset.
    	String result = new String(cipher.doFinal(dataToDecrypt));
		return result;
    }
	
	/**
	 * Deserializes one object from the app's private files by name. A read error is printed and
	 * yields null, but errors from close() still propagate to the caller.
	 */
	private Object readFromFile(String fname) throws Exception{
		Object obj = null;
	   FileInputStream fis = null;
	   ObjectInputStream ois = null;
	   try{
	     fis = openFileInput(fname);
	     ois = new ObjectInputStream(fis);
	     obj = ois.readObject();
	   } catch(Exception e) {
	      e.printStackTrace();
	   } finally {
	      if(ois != null) {
	        ois.close();
	      }
	      if(fis != null) {
	        fis.close();
	      }
	   }
	   return obj;
	 }
	
	@Override
    public void onStart() { 
        super.onStart();
        // Each start begins a fresh five-second count, because onStop cancelled the previous one.
        timer.start();
	}
	@Override
	public void onStop() { 
        super.onStop(); 
        timer.cancel();
	}	
	
	@Override
	public void onDestroy(){
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// finish() and the fade transition run here, and the event is then still passed to the
		// superclass's back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			System.gc();
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	// Shows the interstitial ad once the countdown has run out
	class timer extends CountDownTimer {
		 
		public timer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		/**
		 * Runs only if the count was not cancelled by onStop first.
		 */
		public void onFinish() {
			interstitialAd.show();
		}
		public void onTick(long millisUntilFinished) {
		
		}
	}
}
