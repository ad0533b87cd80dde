/*
 * Loads a list of images in the background and stacks them, in the given order, into one
 * LayerDrawable. Each image is looked up in the LRU cache held by App, then in the app's private
 * files, and finally downloaded, saved and cached. Images marked as sectors become SectorDrawable
 * slices at successive angles around a circle, and the rest become plain bitmap layers. The
 * listener gets onStart before loading and onStop after it, then onSuccess with the layers, or
 * onFailure if any download threw.
 */
package ru.peldalor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import com.selrimex.peldalor.android.App;
import ru.peldalor.models.ImageConstructor;

public class ImageLayersDrawable {

    private Context context;
    private String backImage;
    private int sectorsCount;
    private float startAngle;
    private float offset_x;
    private float offset_y;
    /**
     * Must be set before execute, since onPreExecute and onPostExecute call it without a null
     * check.
     */
    private EventListener eventListener;

    public ImageLayersDrawable setEventListener(EventListener el) {
        this.eventListener = el;
        return this;
    }

    public ImageLayersDrawable(Context context, int sectorsCount, String backImage, float offset_x, float offset_y, float startAngle) {

        this.context = context;
        this.backImage = backImage;
        this.sectorsCount = sectorsCount;
        this.offset_x = offset_x;
        this.offset_y = offset_y;
        this.startAngle = startAngle;

    }

    public interface EventListener {

        void onSuccess(LayerDrawable pizzaLayers);
        void onFailure();
        void onStart();
        void onStop();

    }

    /**
     * The application object must be App, which supplies the cache. Each call starts a new
     * AsyncTask, since one task can run only once.
     */
    public void execute(ImageConstructor... params) {
        LoadImageLayers imageLayers = new LoadImageLayers(context, ((App) context.getApplicationContext()).getLruCache());
        imageLayers.execute(params);
    }

    class LoadImageLayers extends AsyncTask<ImageConstructor, Void, Drawable[]> {

        private TCLruCache cache;
        private Context context;
        boolean error;

        public LoadImageLayers(Context context, TCLruCache cache) {
            this.context = context;
            this.cache = cache;
            this.error = false;
        }

        @Override
        protected Drawable[] doInBackground(ImageConstructor... params) {

            // One layer per parameter, and every branch below fills its slot, so the LayerDrawable
            // keeps the input count and order.
            Drawable[] result = new Drawable[params.length];
            int i = 0;
            float angleSector;

            // A count of zero gives zero-width sectors instead of an infinite angle.
            if (sectorsCount == 0) {
                angleSector = 0;
            } else {
                // 8 sectors give 45 degrees each, 7 give 51.43, so the sectors close the circle.
                angleSector = 360f / sectorsCount;
            }

            // Each image comes from the memory cache, then local storage, then the network
            for (ImageConstructor pb : params) {
                Bitmap b;
                Logger.d("hui12" + pb.getUrl());
                // An image with no URL gets a blank 10x10 bitmap. It counts as a cache hit and, if
                // marked as sectors, still takes a sector slot.
                if(pb.getUrl() != null){
                    b = cache.get(pb.getUrl());
                }else{
                    b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                }

                if (b == null) {

                    // Files are named by the URL string itself, the same name openFileOutput uses
                    // when saving downloads.
                    File imageFile = new File(context.getFilesDir() + "/" + pb.getUrl());

                    if (imageFile.exists()) {

                        Bitmap bi = BitmapFactory.decodeFile(context.getFilesDir() + "/" + pb.getUrl());

                        if (bi != null) {
                            if (pb.isSectors()) {
                                result[i] = new SectorDrawable(bi, startAngle,
                                        angleSector, offset_x, offset_y);
                                // startAngle is the object's field, so it keeps advancing across
                                // images and across later execute calls. With 8 sectors from 0,
                                // slices begin at 0, 45, 90 and so on.
                                startAngle += angleSector;
                            } else {
                                result[i] = new BitmapDrawable(context.getResources(),bi);
                            }
                            cache.put(pb.getUrl(), bi);
                        } else {
                            // An undecodable local file yields a 1x1 transparent layer. It is not
                            // an error and takes no sector slot; the file is dropped, so the next
                            // load fetches the image again.
                            imageFile.delete();
                            Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                            result[i] = new BitmapDrawable(context.getResources(), empty);
                        }

                    } else {
                        try{
                            // Integer division picks the folder: id 12345 gives 12 and id 999
                            // gives 0. An id of 0 selects the category base path instead of the
                            // item one.
                            long element = Math.round(Math.floor(pb.getId() / 1000L));
                            URL url = new URL((pb.getId() == 0L ? "https://static.foodcdn.example/shop/categories/" + String.valueOf(element) + "/" : "https://static.foodcdn.example/shop/items/" + String.valueOf(element) + "/")
                                    + pb.getUrl());
                            InputStream content = (InputStream) url.getContent();
                            Bitmap bit = BitmapFactory.decodeStream(content);
                            content.close();
                            Logger.d("hui" + content.toString());
                            if (bit != null) {
                                // Saved as lossless PNG under the URL name so the next load finds
                                // it in files, then put in the memory cache.
                                FileOutputStream fos = context.openFileOutput(pb.getUrl(), Context.MODE_PRIVATE);
                                bit.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                                cache.put(pb.getUrl(), bit);
                            } else {
                                // An undecodable download is neither saved nor cached and is not
                                // an error. Unlike the local-file case, it still takes a sector
                                // slot when marked as sectors.
                                bit = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                            }
                            if (pb.isSectors()) {
                                result[i] = new SectorDrawable(bit, startAngle,
                                        angleSector, offset_x, offset_y);
                                startAngle += angleSector;
                            } else {
                                result[i] = new BitmapDrawable(context.getResources(),bit);
                            }
                        }catch (IOException e){
                            // A failed download marks the whole load as failed. Its layer is a 1x1
                            // blank, and no sector slot is used.
                            error = true;
                            Bitmap bit = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                            result[i] = new BitmapDrawable(context.getResources(),bit);
                        }

                    }

                } else {
                    if (pb.isSectors()) {
                        result[i] = new SectorDrawable(b, startAngle,
                                angleSector, offset_x, offset_y);
                        startAngle += angleSector;
                    } else {
                        result[i] = new BitmapDrawable(context.getResources(),b);
                    }
                }
                i++;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            eventListener.onStart();
        }

        @Override
        protected void onPostExecute(Drawable[] result) {
            eventListener.onStop();
            // The layers are built either way, but after any download error they are dropped and
            // only onFailure is called.
            if(!error){
                eventListener.onSuccess(new LayerDrawable(result));
            }else{
                eventListener.onFailure();
            }

        }

    }

}
