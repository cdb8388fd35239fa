/*
 * Loads bitmaps from URLs, local files or resource ids into views or callbacks on a shared thread
 * pool, with an in-memory ImageCache in front. A caller gets an ImageRequest from with(), sets its
 * source and options, and calls into() or fetch(), which hand it to submit. On a cache hit, submit
 * displays the cached drawable from the pool. Otherwise it groups the request under a
 * RequestHolder keyed by the sanitized source, so all targets waiting on one source share one
 * LoadTask. The LoadTask decodes by media type and calls deliverBitmap, and the holder then shows
 * the result or each request's error drawable and removes itself from both maps.
 */
package com.pelmera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import okhttp3.Response;

import com.pelmera.utils.BitmapUtils;
import com.pelmera.utils.CachedHttpClient;
import com.pelmera.utils.FileUtils;
import com.pelmera.utils.MimeUtils;
import com.pelmera.image.BitmapSetter;
import com.pelmera.image.DrawableCallback;
import com.pelmera.image.ImageCache;
import com.pelmera.image.LoadType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader  {

    /**
     * Starts with four threads and is replaced only by setThreadPoolSize.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(4);
    private ImageCache cache;
    /**
     * The single loader that every static entry point works on. Its monitor is the lock taken by
     * submit, deliverBitmap, removeListener and the static synchronized methods.
     */
    private final static ImageLoader instance = new ImageLoader();
    /**
     * Maps a cache key to the holder whose load is still running. The entry is added in the
     * RequestHolder constructor and removed by that holder's onSuccess or onFail.
     */
    private final ConcurrentHashMap<String , RequestHolder> holdersByKey = new ConcurrentHashMap<>();
    /**
     * Maps each waiting target to its holder, so a target waits on at most one load at a time.
     */
    private final ConcurrentHashMap<Object , RequestHolder> holdersByTarget = new ConcurrentHashMap<>();


    /**
     * Creates the cache lazily. The lookup key is built the same way as in submit, so a String,
     * File or Integer source finds what a load of that source stored.
     */
    public static synchronized BitmapDrawable getCachedDrawable(Context context , Object source){
        if(instance.cache == null) instance.cache = new ImageCache(context);
        return instance.cache.get(context , instance.createCacheKey(source));
    }


    /**
     * A null context gives null rather than a request, so chaining load() on the result then
     * throws a NullPointerException. A non-null context also ensures the cache exists before
     * submit uses it.
     */
    public static synchronized ImageRequest with(Context context){
        if(context == null){
            logMessage("context is null !");
            return null;
        }else{
            if(instance.cache == null){
                instance.cache = new ImageCache(context);
            }
            return new ImageRequest(context);
        }
    }


    public static void setThreadPoolSize(int threads){
        // Swapped under submit's lock, so no submit hands work to the pool that is shut down. Its
        // queued loads still finish.
        synchronized (instance) {
            executor.shutdown();
            executor = Executors.newFixedThreadPool(threads);
        }
    }


    /**
     * The cacheKey argument is treated as a String source and passed through createCacheKey.
     * Passing the same string later to load() therefore hits this entry.
     */
    public static synchronized void putInCache(Context context , String cacheKey , BitmapDrawable drawable){
         if(instance.cache == null){
             instance.cache = new ImageCache(context);
         }
         instance.cache.put(instance.createCacheKey(cacheKey) , drawable);
    }

    /**
     * If the holder for this key has already finished or been removed, the result is dropped. A
     * null bitmap fails every waiting target. Synchronized like submit, so no request joins a
     * holder while it hands out its result and removes itself.
     */
    private synchronized void deliverBitmap(final ImageRequest request ,  Bitmap bmp){
        try{
            final RequestHolder holder = holdersByKey.get(request.cacheKey);
            if(holder != null){
                if(bmp==null){
                    logMessage("load failed for " + request.source);
                    holder.onFail(null);
                }else{
                    logMessage("load successful for " + request.source);
                    // The drawable is built with the resources of the request that started the
                    // load, which is the one each LoadTask carries.
                    BitmapDrawable drawable = new BitmapDrawable(request.context.getResources() , bmp);
                    holder.onSuccess(drawable);

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Picks the decoding branch in LoadTask. validateRequest may switch IMAGE to VIDEO or MUSIC
     * after checking a local file's MIME type.
     */
    private static enum MediaType{
        VIDEO,
        IMAGE,
        MUSIC
    }


    /**
     * Collects a load's source, target and options through fluent setters. cacheKey is filled in
     * by submit, and placeholder and errorDrawable are read when BitmapSetter displays a state.
     */
    public static class ImageRequest {

        private Object source;
        private Object target;
        private Context context;
        private BitmapDrawable placeholder;
        private BitmapDrawable errorDrawable;
        private boolean cacheInMemory = true;
        private int width;
        private int height;
        private boolean skipCacheRead = false;
        private String cacheKey;
        private MediaType mediaType = MediaType.IMAGE;

        public ImageRequest(Context context) {
            this.context = context;
        }


        public ImageRequest load(File source){
             this.source = source;
             return this;
        }


        /**
         * A string naming an existing path becomes a File, so it is decoded from disk and keyed by
         * its absolute path. Any other string, such as an http address, stays a String and is
         * fetched as a URL.
         */
        public ImageRequest load(String source){
            File file = new File(source);
            if(file.exists()){
                this.source = file;
            }else{
                this.source = source;
            }
            return this;
        }


        public ImageRequest setCacheInMemory(boolean cache){
             this.cacheInMemory = cache;
             return this;
        }


        public Object getTarget(){
            return target;
        }


        /**
         * Submits on the calling thread. Validation, the cache check and the placeholder for a
         * joined request all happen before this returns.
         */
        public void into(View target){
            logMessage("initializing " + this.source + " into target " + target);
            this.target = target;
            instance.submit(this);
        }

        public Object getSource() {
            return source;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public Context getContext() {
            return context;
        }

        public ImageRequest noMemoryCache(){
            this.cacheInMemory = false;
            return this;
        }

        /**
         * An explicit type is kept, since validateRequest only rewrites requests still marked
         * IMAGE.
         */
        public ImageRequest asVideo(){
             this.mediaType = MediaType.VIDEO;
             return this;
        }

        public ImageRequest asMusic(){
             this.mediaType = MediaType.MUSIC;
             return this;
        }


        // Loads without a view, using a no-op callback as the target
        public void fetch(){
            // Each fetch gets a new callback object, so two fetches never collide as one target.
            // They still share a holder when the source matches, and the result is only put in the
            // cache when cacheInMemory is set.
            this.target = new DrawableCallback() {
                @Override
                public void onPreload(BitmapDrawable placeholder) {

                }

                @Override
                public void onSuccess(BitmapDrawable placeholder) {

                }

                @Override
                public void onFail(BitmapDrawable placeholder) {

                }
            };
            logMessage("initializing " + this.source + " into target " + target);
            instance.submit(this);
        }

    }



    /**
     * Detaches the target so it receives no result, but the load keeps running for any other
     * waiting targets. Returns false when the target is not waiting on anything.
     */
    public static synchronized boolean removeListener(Object target){
        RequestHolder h = instance.holdersByTarget.get(target);
        logMessage("removing listener ? " + (h!=null) );
        if(h!=null && h.removeRequest(target)){
              return true;
        }else{
            return false;
        }
    }


    // Returns a new holder, or null when the request was attached to an existing one
    private RequestHolder attachToHolder(ImageRequest request){
         // For example, if view V is waiting on key A, a new request for A replaces the old one
         // and starts no load. A request for B first takes V out of A's holder, then joins B's
         // running holder or creates one. A holder left without requests stays in holdersByKey
         // until its load ends, so later requests for A still join it.
         RequestHolder h = holdersByTarget.get(request.target);
         if(h != null){
             if(h.cacheKey.equals(request.cacheKey)){
                  h.replaceRequest(request.target , request);
                  return null;
             }else{
                 h.removeRequest(request.target);
             }
         }
         h = holdersByKey.get(request.cacheKey);
         if(h!=null){
             h.addRequest(request);
             return null;
         }else{
             // The constructor registers the holder in both maps, so the caller only has to start
             // the load.
             return new RequestHolder(request);
         }
    }



    /**
     * Returns null for a null source or any type other than String, File or Integer. A File uses
     * its absolute path and an Integer its decimal digits, for example 42 becomes "42", before
     * sanitizing.
     */
    private String createCacheKey(Object source){
        if(source == null){
            return null;
        }
        String srcName= "";
        try{
            if(source instanceof String)srcName = (String)source;
            else if(source instanceof File) srcName = ((File)source).getAbsolutePath();
            else if(source instanceof Integer)srcName = String.valueOf(source);
            else{
                throw new Exception("invalidate source for key creating " + source);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        return FileUtils.sanitizeFileName(srcName);
    }



    /**
     * Downloads through CachedHttpClient. A non-successful status or any exception yields null,
     * which deliverBitmap turns into a failure for every waiting target.
     */
    private class UrlBitmapFetcher{


        public Bitmap fetchBitmap(String url){
            Response response = null;
            try {
                response = new CachedHttpClient()
                        .setUrl(url)
                        .execute();
                if(response.isSuccessful()){
                    return BitmapFactory.decodeStream(response.body().byteStream());
                }else{
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }finally {
                // Closes the response on the success path and the error path alike.
                if(response != null)okhttp3.internal.Util.closeQuietly(response);
            }
        }

    }



    private class LoadTask{


        /**
         * Runs on a pool thread for the request that created the holder. It shows the placeholder
         * first, then picks a branch by mediaType and source class, and any exception ends in a
         * failed delivery.
         */
        private void loadBitmap(final ImageRequest request){
            logMessage("loading bitmap " + request.source + " source type " + request.source.getClass() + " expecting " + request.mediaType);
            try {
                //preload placeholder drawable
                new BitmapSetter().display(request , request.placeholder , LoadType.Preload);
                Bitmap bmp = null;
                if(request.mediaType == MediaType.IMAGE){
                    if(request.source instanceof  String){
                        bmp = new UrlBitmapFetcher().fetchBitmap((String)request.source);
                        deliverBitmap(request , bmp);
                    }else if(request.source instanceof  File){
                        // Local image files are resized to JPEG bytes by BitmapUtils before being
                        // decoded.
                        byte[] bitmapBytes = BitmapUtils.resizeToJpegBytes(((File) request.source).getAbsolutePath());
                        bmp = BitmapFactory.decodeByteArray(bitmapBytes , 0 , bitmapBytes.length);
                        deliverBitmap(request , bmp);
                    }else if(request.source instanceof  Integer){
                        bmp = BitmapFactory.decodeResource(request.context.getResources() , (Integer)request.source);
                        deliverBitmap(request , bmp);
                    }
                }else if(request.mediaType == MediaType.VIDEO){
                    if(request.source instanceof String){
                        MediaMetadataRetriever r = new MediaMetadataRetriever();
                        try {
                            // The string is used as a URI with no extra headers. A negative time
                            // lets the retriever return whichever frame it considers
                            // representative.
                            r.setDataSource((String)request.source , new HashMap<String, String>());
                            bmp = r.getFrameAtTime(-1);
                        } finally {
                            // Released in finally, so the retriever's native resources are freed
                            // even when setDataSource or getFrameAtTime throws.
                            r.release();
                        }
                        deliverBitmap(request , bmp);
                    }else if(request.source instanceof File){
                        // createVideoThumbnail returns null when no thumbnail can be made, and
                        // that null becomes a failed delivery.
                        bmp = ThumbnailUtils.createVideoThumbnail(((File)request.source).getAbsolutePath() , MediaStore.Images.Thumbnails.MINI_KIND);
                        deliverBitmap(request , bmp);
                    }else if(request.source instanceof Integer){

                    }
                }else if(request.mediaType == MediaType.MUSIC){
                    MediaMetadataRetriever r = new MediaMetadataRetriever();
                    byte[] picBytes;
                    try {
                        if(request.source instanceof String){
                            r.setDataSource((String)request.source , new HashMap<String, String>());
                        }else if(request.source instanceof File){
                            r.setDataSource(((File)request.source).getAbsolutePath());
                        }else if(request.source instanceof Integer){

                        }
                        picBytes = r.getEmbeddedPicture();
                    } finally {
                        r.release();
                    }
                    // A track without embedded artwork counts as a failed load, so targets show
                    // their error drawable.
                    if(picBytes == null){
                        deliverBitmap(request , null);
                    }else{
                        bmp = BitmapFactory.decodeByteArray(picBytes , 0 , picBytes.length);
                        deliverBitmap(request , bmp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                deliverBitmap(request , null);
            }
        }

    }


    /**
     * Groups all requests for one cacheKey, keyed by target, and acts as the callback
     * deliverBitmap invokes once the shared load ends.
     */
    private class RequestHolder implements DrawableCallback {

        private ConcurrentHashMap<Object , ImageRequest> requestsByTarget = new ConcurrentHashMap<>();
        private String cacheKey;

        public RequestHolder(ImageRequest request) {
            this.cacheKey = request.cacheKey;
            holdersByKey.put(cacheKey , this);
            addRequest(request);
        }



        public boolean addRequest(ImageRequest request){
            // A second request for a target that is already present is not stored and returns
            // false. Callers use replaceRequest to swap it instead.
            if(!requestsByTarget.containsKey(request.target)){
                requestsByTarget.put(request.target , request);
                holdersByTarget.put(request.target , this);
                return true;
            }else{
                return false;
            }
        }

        public boolean removeRequest(Object target){
            if(requestsByTarget.containsKey(target)){
                requestsByTarget.remove(target);
                RequestHolder holder = holdersByTarget.get(target);
                // The target's mapping is dropped only if it still points to this holder, so a
                // target that already moved to another load keeps its new mapping.
                if(holder!=null && holder == this){
                     holdersByTarget.remove(target);
                }
                return true;
            }else {
                return false;
            }
        }

        public boolean replaceRequest(Object target ,  ImageRequest request){
             // Swapping keeps the newest request's options, such as errorDrawable and
             // cacheInMemory, for when the result arrives.
             if(requestsByTarget.containsKey(target)){
                 requestsByTarget.put(target , request);
                 return true;
             }else{
                 return false;
             }
        }


        @Override
        public void onPreload(BitmapDrawable placeholder) {

        }

        @Override
        public void onSuccess(BitmapDrawable d) {
            try{
                // A drawable with zero width and height counts as a failure, the same as null.
                if(d == null || (d.getIntrinsicWidth() == 0 && d.getIntrinsicHeight() == 0)){
                    logMessage("loaded bitmap was null");
                    onFail(null);
                }else{
                    logMessage("waiting requests size " + requestsByTarget.values().size());
                    ArrayList<ImageRequest> list = new ArrayList<>(requestsByTarget.values());
                    // cache once if any waiting request wants memory caching
                    for(ImageRequest req : list){
                        if(req.cacheInMemory){
                            // This puts into the loader's shared cache under the same key submit
                            // checks, so the next request for this source is served from memory.
                            cache.put(cacheKey , d);
                            break;
                        }
                    }
                    // The loop works on a copy of the values, so clearing the map afterwards
                    // cannot disturb it.
                    for(ImageRequest req : list){
                        new BitmapSetter().display(req , d , LoadType.Success);
                        holdersByTarget.remove(req.target);
                    }

                    list.clear();
                    requestsByTarget.clear();
                    // Dropping the key lets the next request for this source start a new load or
                    // read the cache instead of joining a finished holder.
                    holdersByKey.remove(cacheKey);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(BitmapDrawable placeholder) {
            // Each waiting request shows its own error drawable, since requests for one source may
            // set different ones.
            for(ImageRequest req : new ArrayList<>(requestsByTarget.values())){
                new BitmapSetter().display(req , req.errorDrawable , LoadType.Fail);
                holdersByTarget.remove(req.target);
            }
            requestsByTarget.clear();
            holdersByKey.remove(cacheKey);
        }
    }



    /**
     * Returns false for a null target, a null or unsupported source, resource id 0, or a missing
     * file. Every case except a null target first shows the error drawable. A String that is not a
     * valid URL is only logged and still passes.
     */
    private boolean validateRequest(ImageRequest request){
        try {
            if(request.getTarget() == null){
                throw new Exception("target can not be null");
            }
            if(request.source == null){
                new BitmapSetter().display(request , request.errorDrawable , LoadType.Fail);
                throw new Exception("source is null");
            }
            if(! (request.source instanceof String || request.source instanceof File || request.source instanceof Integer)){
                new BitmapSetter().display(request , request.errorDrawable , LoadType.Fail);
                throw new Exception("unknown source class type " + request.source.getClass() + "  for source " +request.source );
            }
            if((request.source instanceof String) && !URLUtil.isValidUrl((String)request.source)){
                logMessage("source url is invalid " + request.source);
            }else if(request.source instanceof Integer && ((Integer)request.source) == 0){
                new BitmapSetter().display(request , request.errorDrawable , LoadType.Fail);
                throw new Exception("invalid reource id "+ request.source);
            }else if(request.source instanceof File && !((File)request.source).exists()){
                new BitmapSetter().display(request , request.errorDrawable , LoadType.Fail);
                throw new Exception("file not exists " + ((File)request.source).getAbsolutePath());
            }
            // local files requested as images may actually be video or audio
            if(request.mediaType == MediaType.IMAGE){
                File srcFile = null;
                if(request.source instanceof File){
                    srcFile = (File)request.source;
                }else if(request.source instanceof String){
                   // A String naming a path that exists by now is checked the same way as a File.
                   srcFile = new File((String)request.source);
                }
                if(srcFile != null){
                   if(srcFile.exists()){
                        String mime = MimeUtils.getMimeType(srcFile);
                        // For example, "video/mp4" makes the request VIDEO and "audio/mpeg" makes
                        // it MUSIC. A null MIME type leaves it as IMAGE.
                        if(mime != null && mime.toLowerCase().startsWith("video")){
                             request.asVideo();
                        }else if(mime != null && mime.toLowerCase().startsWith("audio")){
                            request.asMusic();
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    private static void logMessage(String message){
        Log.i("smartimageloader" , message);
    }


    /**
     * Runs on the caller's thread under the instance lock. It relies on cache having been created
     * by with(), getCachedDrawable or putInCache.
     */
    private synchronized void submit(final ImageRequest request){
           if(!validateRequest(request)){
               logMessage("check failed");
               return;
           }
           // Validation has ensured a String, File or Integer source, so the key here is never
           // null.
           request.cacheKey = instance.createCacheKey(request.source);
           if(!request.skipCacheRead && cache.contains(request.cacheKey)){
               // A target still waiting on an earlier load leaves it, so that result cannot
               // replace this one.
               removeListener(request.target);
               executor.execute(new Runnable() {
                   @Override
                   public void run() {
                       BitmapDrawable d = cache.get(request.context , request.cacheKey);
                       logMessage("loading from cache " + d);
                       new BitmapSetter().display(request , d , LoadType.Success);
                   }
               });
           }else{
               RequestHolder h = attachToHolder(request);
               if(h == null){
                   logMessage("a request holder was already created , adding to exisiting");
                   // Only the first request's LoadTask shows a placeholder, so a joined request
                   // shows its own at once.
                   new BitmapSetter().display(request , request.placeholder , LoadType.Preload);
                   return;
               }
               // Only the request that created the holder reaches this point. deliverBitmap later
               // finds that holder again through the request's cacheKey.
               executor.execute(new Runnable() {
                   @Override
                   public void run() {
                       new LoadTask().loadBitmap(request);
                   }
               });
           }
    }


}
