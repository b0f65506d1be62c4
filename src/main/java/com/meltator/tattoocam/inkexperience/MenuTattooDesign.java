/*
 * Shows a fullscreen menu of tattoo styles with a banner ad, and opens a list screen for the style
 * tapped. It also keeps a running total of seconds spent on this screen: onResume records a start
 * timestamp and onPause adds the elapsed seconds to a JSON counter. That counter is DES-encrypted
 * into stats.dat, and its key is serialized into index.dat. Both files are rewritten together on
 * every save, so they stay paired.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class MenuTattooDesign extends Activity {
	/**
	 * The seven style buttons share one listener, which tells them apart by reference equality.
	 */
	private ImageButton aztecButton, fairyButton, flowerButton, newSchoolButton, pinupButton, vineButton, zodiacButton;
	private Vibrator vibe;
	
	private AdView adView;
	/**
	 * Holds a start timestamp in milliseconds, except briefly inside storeStatistics, where it
	 * holds the elapsed whole seconds.
	 */
	private long time = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_tattoo_design);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		aztecButton = (ImageButton) findViewById(R.id.button1);
		fairyButton = (ImageButton) findViewById(R.id.button2);
		flowerButton = (ImageButton) findViewById(R.id.button3);
		newSchoolButton = (ImageButton) findViewById(R.id.button4);
		pinupButton = (ImageButton) findViewById(R.id.button5);
		vineButton = (ImageButton) findViewById(R.id.button6);
		zodiacButton = (ImageButton) findViewById(R.id.button7);
		
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// Each branch starts the matching list activity, overrides the transition animation and
		// vibrates for 10 ms; a view matching no button does nothing.
		View.OnClickListener clickbtn = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (v == aztecButton){
					startActivity(new Intent(MenuTattooDesign.this,ListAztec.class));
					overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
					vibe.vibrate(10);
				}
				else if (v == fairyButton){
					startActivity(new Intent(MenuTattooDesign.this,ListFairy.class));
					overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
					vibe.vibrate(10);
				}
				else if (v == flowerButton){
					startActivity(new Intent(MenuTattooDesign.this,ListFlower.class));
					overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
					vibe.vibrate(10);
				}
				else if (v == newSchoolButton){
					startActivity(new Intent(MenuTattooDesign.this,ListNewSchool.class));
					overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
					vibe.vibrate(10);
				}
				else if (v == pinupButton){
					startActivity(new Intent(MenuTattooDesign.this,ListPinup.class));
					overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
					vibe.vibrate(10);
				}
				else if (v == vineButton){
					startActivity(new Intent(MenuTattooDesign.this,ListVine.class));
					overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
					vibe.vibrate(10);
				}
				else if (v == zodiacButton){
					startActivity(new Intent(MenuTattooDesign.this,ListZodiac.class));
					overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
					vibe.vibrate(10);
				}
			}
		};
		
		aztecButton.setOnClickListener(clickbtn);
		fairyButton.setOnClickListener(clickbtn);
		flowerButton.setOnClickListener(clickbtn);
		newSchoolButton.setOnClickListener(clickbtn);
		pinupButton.setOnClickListener(clickbtn);
		vineButton.setOnClickListener(clickbtn);
		zodiacButton.setOnClickListener(clickbtn);		
	}

	@Override
	public void onResume(){
		// Starts the timing interval that storeStatistics measures when the screen is paused.
		time = Calendar.getInstance().getTimeInMillis();
        super.onResume();
	}
	
	@Override
	public void onPause(){
		// Any failure while saving is swallowed, so losing statistics never blocks the pause.
		try{
			storeStatistics();
		}catch(Exception e){}
        super.onPause();
	}
	
	 @Override
	 public void onDestroy() {
	    super.onDestroy();
	    // Removing and destroying the ad view releases its resources once the activity is gone.
	    if (adView != null) {
	      	adView.removeAllViews();
	      	adView.destroy();
	     }
	     System.gc();
	 }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   	switch(keyCode){
	   	case KeyEvent.KEYCODE_BACK:
            // Back finishes the screen with a fade transition, and the key event is still passed
            // to super.
            finish();
            System.gc();
            overridePendingTransition(R.anim.fadeout, R.anim.fadein);
            break;
	   	}
	   	return super.onKeyDown(keyCode, event);
	}
	
	void storeStatistics() throws Exception{
		// The existence and timestamp checks use these File objects, while reads and writes go
		// through openFileInput and openFileOutput by name.
		File index = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "index.dat");
		File stats = new File(Environment.getDataDirectory() + "/data/" + getApplication().getPackageName() + "/files", "stats.dat");
		
		// File.lastModified returns 0 for a missing file. With no files both times are 0 and
		// nothing is deleted. If only one file exists, the gap is usually far over 5000 ms, so
		// both are removed.
		if((stats.lastModified()-5000>index.lastModified()) || index.lastModified()>stats.lastModified()+5000){ //delete both files if their modification times are more than 5 secs apart
			index.delete();
			stats.delete();
		}
		
		byte [] jsonbyte;
		JSONObject json=new JSONObject();
		// Integer division drops the fraction before rounding, so 12,345 ms becomes 12 seconds.
		time=Math.round((Calendar.getInstance().getTimeInMillis()-time)/1000);
		// Only the index file is checked here, because stats.dat is assumed to be present whenever
		// its key file survived the check above.
		if (index.exists()){
			jsonbyte=(byte [])readFromFile("stats.dat");
			// Decrypting here reads the previous key, which the encrypt call below then replaces
			// with a new one.
			json = new JSONObject(decrypt(jsonbyte));
			json.put("time", json.getInt("time")+time);
			jsonbyte = encrypt(json.toString());
			writeToFile("stats.dat", jsonbyte);
		}
		else{
			json.put("time",time);
			jsonbyte = encrypt(json.toString());
			writeToFile("stats.dat", jsonbyte);
		}
		// Restarts the interval so later pauses do not count the same seconds twice.
		time = Calendar.getInstance().getTimeInMillis();
	}
	
	private byte[] encrypt(String text) throws Exception {
		// A fresh key is made on every call and saved to index.dat before the ciphertext is
		// returned. The caller must therefore write the matching stats.dat right after, or the
		// pair goes out of step.
		SecretKey key=KeyGenerator.getInstance("DES").generateKey();
		writeToFile("index.dat",key);
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] ciphertext = cipher.doFinal(text.getBytes());
		return ciphertext;
    }

    private String decrypt(byte [] encrypted) throws Exception{
    	SecretKey key=(SecretKey)readFromFile("index.dat");
		Cipher cipher = Cipher.getInstance("DES");
	    cipher.init(Cipher.DECRYPT_MODE,key);
	    // The plaintext bytes are turned back into a string with the platform default charset, the
	    // same one getBytes used when encrypting.
	    String cleartext = new String(cipher.doFinal(encrypted));
	    return cleartext;
    }
	
    private Object readFromFile(String filename) throws Exception{
       	FileInputStream fis = null;
    	ObjectInputStream is = null;
    	Object obj=null;
    	// Open and read errors are printed and give null, while errors from close propagate to the
    	// caller.
    	try {
       		fis = openFileInput(filename);
        	is = new ObjectInputStream(fis);
        	obj=is.readObject();
    	} catch (Exception e) {
        		e.printStackTrace();
    	} finally {
        	if (is != null) {
        		is.close();
        	}
        	if (fis != null) {
        		fis.close();
        	}
    	}
    	return obj;
    }
    
    private void writeToFile(String filename, Object s) throws Exception{
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
        	// MODE_PRIVATE replaces any existing file, so each save overwrites the previous
        	// contents rather than appending.
        	fos = openFileOutput(filename, Context.MODE_PRIVATE);
        	os = new ObjectOutputStream(fos);
            os.writeObject(s);
        	os.flush();
        } catch (Exception e) {
        		e.printStackTrace();
        } finally {
        	if (os != null) {
        		os.close();
        	}
        	if (fos != null) {
        		fos.close();
        	}
        }
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The action-bar home button ends the screen the same way the back key does.
            case android.R.id.home:
                finish();
                System.gc();
                overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
