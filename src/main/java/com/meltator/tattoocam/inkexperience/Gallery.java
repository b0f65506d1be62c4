/*
 * Shows the photos saved in the Tattoo Cam folder on external storage as a grid of thumbnails and,
 * on tap, as a swipeable full-screen pager, with menu actions to share, delete one or delete all.
 * On resume, a background task lists the folder's .jpg files in reverse name order into contents.
 * It decodes each one into a small bitmap through decodeFile and hands them one by one to the grid
 * adapter on the UI thread, moving a progress bar as it goes. The pager adapter lists the folder
 * again on its own, in the same order, so a grid position, a pager page and an index into contents
 * name the same file. Banner and interstitial ads load at creation, and the interstitial shows
 * after fifteen seconds in the foreground.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.meltator.tattoocam.utils.ImageViewTouchViewPager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Holds all state of the gallery screen; its inner adapters, task and timer read and write the
 * fields below directly.
 */
public class Gallery extends Activity {
    private GridView gridview;

    private ImagePagerAdapter adapter;
    /**
     * Grid adapter whose photos list is kept in the same order as contents, so removing or
     * clearing entries must go with the matching change on disk.
     */
    private GalleryAdapter gad;
    private ImageViewTouchViewPager viewPager;
    /**
     * Delete-all button, shown when the load finds entries in the folder and hidden when none
     * remain. The delete-all menu item also reaches its click handler.
     */
    private ImageView deleteall;
    private ProgressBar pb;
    /**
     * The current load task, kept so onResume can tell whether one is pending or running and
     * onDestroy can cancel it.
     */
    private LoadImages li;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private LinearLayout llprogress;
    /**
     * Photo files in display order, written by the load task's background thread and read by the
     * menu and dialog handlers. It is null before the first listing, when the folder cannot be
     * listed, and after delete-all.
     */
    private File[] contents;
    private TextView gloadinginfo;
    /**
     * Screen size in pixels, read in onCreate; decodeFile uses it as the size limit and the target
     * size for full-screen pages.
     */
    private int heightOfScreen, widthOfScreen;
    /**
     * Number of thumbnails finished so far; decodeFile advances it and derives the progress bar's
     * primary and secondary values from it.
     */
    private int progress = 0 ;

    /** The photos: the .jpg files of the folder, as the grid, contents and the pager list them. */
    private final FileFilter jpgs = new FileFilter() {
        public boolean accept(File f) {
            return f.isFile() && f.getName().endsWith(".jpg");
        }
    };

    /**
     * Counts down 15 seconds in 1-second ticks. It starts in onStart and is cancelled in onStop,
     * so the interstitial appears after 15 seconds without the activity being stopped.
     */
    timer timer = new timer(15000, 1000);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gallery_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu depends on which view is up: single-photo actions while the pager shows,
        // delete-all while the grid shows. A GONE pager matches neither branch and leaves the
        // items as they were.
        if(viewPager.getVisibility() == View.VISIBLE) {
            menu.findItem(R.id.deleteAllPhotos).setVisible(false);
            menu.findItem(R.id.deletePhoto).setVisible(true);
            menu.findItem(R.id.sharePhoto).setVisible(true);
            menu.findItem(R.id.goBack).setVisible(true);
        } else
        if(viewPager.getVisibility() == View.INVISIBLE) {
            menu.findItem(R.id.deleteAllPhotos).setVisible(true);
            menu.findItem(R.id.deletePhoto).setVisible(false);
            menu.findItem(R.id.sharePhoto).setVisible(false);
            menu.findItem(R.id.goBack).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the four handled items; anything else falls to default and returns
        // false, so the system can handle it.
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.deletePhoto:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.deleteThis))
                        .setMessage(getString(R.string.clickDelete))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The pager page index is also an index into contents, since both
                                // list the same .jpg files sorted the same way.
                                File toDelete = new File(contents[viewPager.getCurrentItem()].toString());
                                if (toDelete.delete()) {
                                    File mDirectory = new File(Environment.getExternalStorageDirectory() + "/Tattoo Cam");
                                    // The folder is listed again after the delete, so contents
                                    // stays aligned with what is now on disk.
                                    contents = mDirectory.listFiles(jpgs);
                                    //sort the photos to show in reverse order
                                    Collections.sort(Arrays.asList(contents));
                                    Collections.reverse(Arrays.asList(contents));
                                    if (contents.length==0) {
                                        deleteall.setVisibility(View.INVISIBLE);
                                    }
                                    // The grid entry at the same position is dropped before the
                                    // pager is reset, while getCurrentItem still names the deleted
                                    // photo.
                                    gad.photos.remove(viewPager.getCurrentItem());
                                    gad.notifyDataSetChanged();
                                        // A fresh adapter makes the pager list the folder again
                                        // and rebuild its pages without the deleted file.
                                        adapter = new ImagePagerAdapter();
                                        viewPager.setAdapter(adapter);
                                        Toast.makeText(Gallery.this, "Done!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(Gallery.this, "Fail to delete!", Toast.LENGTH_SHORT).show();
                                }
                                // Whether or not the delete worked, the view returns to the grid,
                                // which also switches the menu back to its grid items.
                                viewPager.setVisibility(View.INVISIBLE);
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                        .show();
                break;
            case R.id.sharePhoto:
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                // Shares the file shown on the current page as a file URI, with an image MIME
                // type, through a chooser.
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(contents[viewPager.getCurrentItem()]));
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, "I made this tattoo with " + getString(R.string.app_name) + "\nYou can download it for free here: \nhttps://play.google.com/store/apps/details?id=" + this.getApplication().getPackageName());
                share.setType("image/*");
                startActivity(Intent.createChooser(share, "Send photo to a friend!"));
                break;
            case R.id.goBack:
                viewPager.setVisibility(View.INVISIBLE);
                break;
            case R.id.deleteAllPhotos:
                // Reuses the delete-all button's click handler, so both paths show the same
                // confirmation dialog.
                deleteall.performClick();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery);

        // Look up the AdView as a resource and load a request.
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        // Create the interstitial and set the adUnitId.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);


        // Screen size is read before the adapters are built, because the pager's decodes and the
        // grid's column width depend on it.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        heightOfScreen = dm.heightPixels;
        widthOfScreen = dm.widthPixels;

        // The pager lists its files itself on its first update pass and is shown when a grid cell
        // is tapped.
        adapter=new ImagePagerAdapter();
        viewPager = (ImageViewTouchViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        pb = (ProgressBar) findViewById(R.id.progressbar);
        gloadinginfo = (TextView) findViewById(R.id.gLoadingInfo);
        gloadinginfo.setText(R.string.loadingPhotos);
        llprogress  = (LinearLayout) findViewById(R.id.llprogress);
        gridview = (GridView) findViewById(R.id.gridview);
        deleteall = (ImageView) findViewById(R.id.gallery_deleteall_button);
        deleteall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(Gallery.this)
                        .setTitle(getString(R.string.allDeleted))
                        .setMessage(getString(R.string.clickDelete))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing happens when contents is null, for example before any
                                // load has listed the folder or after an earlier delete-all.
                                if (contents != null) {
                                    adapter = null;
                                    viewPager.setVisibility(View.INVISIBLE);
                                    gloadinginfo.setText(getString(R.string.deleting));
                                    // The bar's maximum is the number of listed files, and it
                                    // moves to each index after a successful delete.
                                    pb.setMax(contents.length);
                                    pb.setProgress(0);
                                    llprogress.setVisibility(View.VISIBLE);
                                    for (int i = 0; i < contents.length; i++) {
                                        // A file that fails to delete is reported on its own, and
                                        // the loop goes on with the rest.
                                        if (contents[i].isFile() && contents[i].getName().endsWith(".jpg")) {
                                            if (contents[i].delete()) {
                                                pb.setProgress(i);
                                            } else {
                                                Toast.makeText(Gallery.this, "Fail to delete:\n" + contents[i].toString(), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                    }
                                    // State is reset as if the folder were empty: no contents, no
                                    // grid entries and no delete-all button.
                                    contents=null;
                                    gad.photos.clear();
                                    gad.notifyDataSetChanged();
                                    llprogress.setVisibility(View.GONE);
                                    deleteall.setVisibility(View.INVISIBLE);
                                    Toast.makeText(Gallery.this, getString(R.string.cleaned), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                })
                        .show();
            }

        });
        // A little over four columns fit across the screen; for a 1080-pixel width, 1080 / 4.2 =
        // 257.14 rounds to 257 pixels per column.
        gridview.setColumnWidth((int) Math.round((widthOfScreen / 4.2)));
        gad = new GalleryAdapter(getApplicationContext());
        gridview.setAdapter(gad);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int which, long id) {
                viewPager.setVisibility(View.VISIBLE);
                // The grid position becomes the pager page, without a scroll animation, because
                // both follow the same file order.
                viewPager.setCurrentItem(which, false);
            }

        });
    }

    /**
     * Decodes f into a bitmap sized for one of two uses: whichDisplay 0 gives a 123 by 92 grid
     * thumbnail and reports progress, and 1 gives a full-screen page. It reads the image bounds
     * first and picks a power-of-two sample size near the size limit. Then it decodes, falls back
     * to the app icon if the file gives no bitmap, and stretches the result to the exact target
     * size. An IOException returns whatever b holds at that point, possibly null; other throwables
     * go to the caller.
     */
    private Bitmap decodeFile(File f, int whichDisplay){
        Bitmap b = null;
        int step = 0;
        try {
            //decode image size
            if (whichDisplay == 0){
                // The rest of the bar is split into fifths for the secondary steps below. With a
                // max of 10 and 0 done, (10 - 0) / 5 = 2, so the secondary bar moves to 2, 4, 6
                // and 8 before the primary reaches 1.
                step = Math.round((pb.getMax()-progress)/5);
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only the dimensions are read here, into o.outWidth and o.outHeight, without
            // allocating pixels; the stream is then closed and reopened for the real decode.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            if (whichDisplay == 0){
                pb.setSecondaryProgress(progress+step);
            }
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            // Limit for the longer side: 150 pixels for thumbnails, the screen width for pages.
            double IMAGE_MAX_SIZE = 150;
            if (whichDisplay == 1){
                IMAGE_MAX_SIZE = widthOfScreen;
            }

            int scale = 1;

            if (whichDisplay == 0){
                pb.setSecondaryProgress(progress+step*2);
            }
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                // The scale is 2 raised to the rounded log base 2 of the longer side over the
                // limit. A 1600 by 1200 photo against 150 gives log2(1600 / 150) = 3.42, rounded
                // to 3, so a scale of 8 and a 200 by 150 decode, which can still exceed the limit.
                scale = (int)Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE / Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
            // A file that decodes to no bitmap is shown as the app icon, decoded with the same
            // sample size.
            if (b==null){
                InputStream inputStream = getResources().openRawResource(R.drawable.icon);
                b = BitmapFactory.decodeStream(inputStream , null, o2);
                inputStream.close();
            }
            if (whichDisplay == 0){
                pb.setSecondaryProgress(progress+step*3);
            }
            //resize bitmap
            Matrix matrix = new Matrix();
            float x = 123f;
            float y = 92f;
            if (whichDisplay == 1){
                x = widthOfScreen;
                y = heightOfScreen;
            }
            // Each axis gets its own factor, so the aspect ratio is not kept: a 200 by 150 decode
            // becomes 123 by 92, with factors 0.615 and 0.613.
            matrix.postScale(x / b.getWidth(), y / b.getHeight());
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        } catch (IOException e) {}
        // Progress also advances after an IOException cuts the decode short, so the bar counts
        // files attempted.
        if (whichDisplay == 0){
            pb.setSecondaryProgress(progress+step*4);
            progress++;
            pb.setProgress(progress);
        }
        return b;
    }


    /**
     * Grid adapter over the decoded thumbnails, filled by addImage and emptied or trimmed by the
     * delete handlers.
     */
    private class GalleryAdapter extends BaseAdapter {
        private ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();
        private Context mContext;

        public GalleryAdapter(Context c) {
            mContext = c;
        }

        public void addPhoto(LoadedImage picture) {
            photos.add(picture);
        }

        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            return photos.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled cells are reused as they are; only new ones get their size, scaling and
            // padding.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(
                        GridView.LayoutParams.MATCH_PARENT,
                        GridView.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setPadding(2, 2, 2, 2);
            } else {
                imageView = (ImageView) convertView;
            }
            // A null bitmap from a failed decode leaves the cell empty.
            imageView.setImageBitmap(photos.get(position).getBitmap());
            return imageView;
        }

    }

    /**
     * Runs on the UI thread from onProgressUpdate, and each added image triggers its own grid
     * refresh.
     */
    private void addImage(LoadedImage... value) {
        for (LoadedImage image : value) {
            gad.addPhoto(image);
            gad.notifyDataSetChanged();
        }
    }

    /**
     * Holds one thumbnail; the bitmap is null when decoding threw.
     */
    private static class LoadedImage {

        LoadedImage(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        Bitmap mBitmap;

    }

    /**
     * Loads thumbnails off the UI thread. onPreExecute prepares the progress UI, doInBackground
     * lists and decodes, onProgressUpdate adds each result to the grid, and onPostExecute hides
     * the progress area.
     */
    class LoadImages extends AsyncTask<Object, LoadedImage, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            File mDirectory = new File(Environment.getExternalStorageDirectory() + "/Tattoo Cam");
            File[] contents = mDirectory.listFiles();
            if (contents != null && contents.length > 0) {
                deleteall.setVisibility(View.VISIBLE);
                llprogress.setVisibility(View.VISIBLE);
                // The bar's maximum counts every entry in the folder, not only .jpg files, while
                // decoding advances it once per .jpg.
                pb.setMax(contents.length);
                pb.setProgress(0);
                progress =0;
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            File mDirectory = new File(Environment.getExternalStorageDirectory() + "/Tattoo Cam");
            // Writes the shared contents field; the local array in onPreExecute only shadows it.
            contents = mDirectory.listFiles(jpgs);
            if (contents != null) {
                Collections.sort(Arrays.asList(contents));
                Collections.reverse(Arrays.asList(contents));
                // The cancellation check lets onDestroy stop the loop between files.
                for (int i = 0; i < contents.length && !isCancelled(); i++) {
                    if (contents[i].isFile() && contents[i].getName().endsWith(".jpg")) {
                        try {
                        	Bitmap b = decodeFile(contents[i],0);
                            // publishProgress hands each thumbnail to onProgressUpdate on the UI
                            // thread in file order, so grid positions follow contents.
                            publishProgress(new LoadedImage(b));
                        } catch (Throwable e) {
                            // A file that could not be decoded stays on disk and keeps its place
                            // in the grid, empty, so the grid still matches contents and the pager.
                            publishProgress(new LoadedImage(null));
                        }
                    }

                }
                return null;
            } else {
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(LoadedImage... value) {
            addImage(value);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Hides the progress area once the loop ends; a cancelled task gets onCancelled
            // instead of reaching this method.
            llprogress.setVisibility(View.GONE);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter{
        /**
         * Starts empty, so getCount is zero before the first update pass fills it.
         */
        private File[] mImages = new File[] {};

        @Override
        public int getCount() {
            return mImages.length;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
            // The directory is listed again on every update pass, so the pager follows what is on
            // disk. A missing directory lists no photos.
            File mDirectory = new File(Environment.getExternalStorageDirectory() + "/Tattoo Cam");
            mImages = mDirectory.listFiles(jpgs);
            if (mImages == null) mImages = new File[] {};
            Collections.sort(Arrays.asList(mImages));
            Collections.reverse(Arrays.asList(mImages));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView;
            // Before API level 8 a plain, centred ImageView is used. Later versions use the
            // zoomable view, where a single tap opens the options menu.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
                imageView = new ImageView(Gallery.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Pages are decoded at screen size each time they are instantiated, as the pager
                // brings them near the current page.
                imageView.setImageBitmap(decodeFile(mImages[position],1));
                container.addView(imageView, 0);
            }
            else {
                imageView = new ImageViewTouch(Gallery.this);
                ((ImageViewTouch)imageView).setSingleTapListener(
                        new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                            public void onSingleTapConfirmed() {
                                Gallery.this.openOptionsMenu();
                            }
                        }
                );
                imageView.setImageBitmap(decodeFile(mImages[position],1));
                container.addView(imageView, 0);
            }

            // The view itself is the key object, which isViewFromObject compares by identity and
            // destroyItem removes.
            return imageView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        timer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling on stop means the next onStart restarts the full 15-second count.
        timer.cancel();
    }

    class timer extends CountDownTimer {
        public timer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            interstitialAd.show();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading runs only while the grid is empty and no load is waiting or running, so coming
        // back to the activity does not load the photos twice. The post delays it until the views
        // are attached.
        if (gad.isEmpty() && (li == null || li.getStatus() == AsyncTask.Status.FINISHED)) {
            // Assigning li before posting makes a second onResume see a PENDING task and skip
            // starting another.
            li = new LoadImages();
            gridview.post(new Runnable(){
                @Override
                public void run(){
                    li.execute();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (li != null) {
            // cancel(false) does not interrupt a decode in progress; the loop stops at its next
            // isCancelled check.
            li.cancel(false);
        }
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the pager; from the grid, both remaining branches finish the activity.
        if(viewPager.getVisibility() == View.VISIBLE) {
            viewPager.setVisibility(View.INVISIBLE);
        } else
        if (gad.photos.size() == 0) {
            finish();
        } else{
            finish();
        }
    }
}
