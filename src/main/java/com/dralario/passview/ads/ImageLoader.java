/*
 * Loads images by URL into ImageView widgets on a background AsyncTask, looking first in a memory
 * cache of strong references, then in a map of soft references, then in a file named after the
 * URL's hash, and finally downloading to that file. display() stores the context that getCachePath
 * needs and tags the view. When the task finishes, the bitmap goes back into the memory cache and
 * is shown only if the view still carries the same tag. downloadImage and decodeFile both use the
 * path from getCachePath, so a downloaded file is read back through decodeFile.
 */
package com.dralario.passview.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageLoader {
    private Context context;
    /**
     * Second-level cache fed by removeEldestEntry; the garbage collector may clear its bitmaps
     * under memory pressure, so ref.get() can return null.
     */
    private Map<String, SoftReference<Bitmap>> softCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    //最大缓存30张
    private static final int CACHE_LIMIT = 30;

    /**
     * The third argument `true` orders entries by access, so get() and put() move a key to the
     * tail and the eldest entry is the least recently used. Both threads of display use it, so
     * it is synchronized.
     */
    private Map<String, Bitmap> lruCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(CACHE_LIMIT, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // LinkedHashMap calls this after each new insertion. The eldest entry is copied into
            // softCache every time, but it is removed from this map only once size() reaches
            // CACHE_LIMIT: the 30th insertion evicts the least recently used entry, so the map
            // keeps at most 29.
            SoftReference<Bitmap> ref = new SoftReference<Bitmap>(eldest.getValue());
            softCache.put(eldest.getKey(), ref);
            return size() >= CACHE_LIMIT;
        }
    });

    public void display(Context context, final String url, final ImageView imageView, final String tag) {
        // Kept for getCachePath, which reads it on the background thread; each call replaces it.
        this.context=context;
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background work starts, so the view is tagged
                // before any result for it can arrive; a later display() on the same view replaces
                // the tag.
                imageView.setTag(tag);
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = lruCache.get(url);
                if (bitmap != null) {
                    return bitmap;
                } else {
                    SoftReference<Bitmap> ref = softCache.get(url);
                    if (ref != null) {
                        bitmap = ref.get();
                        if (bitmap != null) {
                            return bitmap;
                        }
                    }
                    // Not in either memory cache: the file is tried first, and the image is
                    // downloaded only if decoding the file gives null.
                    bitmap = decodeFile(url);
                    if (bitmap == null) {
                        bitmap = downloadImage(url);
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    // Removing first turns the put into a new insertion, which places the key at
                    // the tail as the most recently used entry and runs removeEldestEntry.
                    lruCache.remove(url);
                    lruCache.put(url, result);
                    // Only a view whose tag still equals this call's tag is updated, so a view
                    // re-requested for another image keeps the newer request's bitmap.
                    if (imageView.getTag().equals(tag)) {
                        imageView.setImageBitmap(result);
                    }
                }
            }
        }.execute();
    }

    private Bitmap downloadImage(String url) {
        // The storage state is only logged; the download goes ahead either way.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.d("TAG", "monted sdcard");
        } else {
            Log.d("TAG", "has no sdcard");
        }
        File file = null;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // The URL is split at its last slash: a URL ending in /img/a b.png gives a base ending in
        // /img/ and the name a b.png, and only the name is encoded.
        String urlBaseString = url.substring(0, url.lastIndexOf("/")+1);
        String fileNameString = url.substring(url.lastIndexOf("/")+1, url.length());
        try {
            // URLEncoder turns spaces into plus signs and a literal plus into %2B, so replacing +
            // with %20 touches only spaces: a b.png becomes a%20b.png. Characters are encoded as
            // GBK bytes.
            URL u = new URL(urlBaseString+URLEncoder.encode(fileNameString, "GBK").replace("+", "%20"));
            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(10*1000);
            connection.setReadTimeout(10*1000);
            connection.setInstanceFollowRedirects(true);
            input = connection.getInputStream();
            // The file path is derived from the unencoded URL, the same key that decodeFile uses.
            file = new File(getCachePath(url));
            output = new FileOutputStream(file);
            // A copy that fails partway deletes the partial file and returns null; the finally
            // block still closes the streams and the connection.
            if (!copyStream(input, output)) {
                file.delete();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // file is set only after the connection has returned a stream, so an exception before that
        // point yields null; otherwise the saved file is decoded through decodeFile.
        return file != null ? decodeFile(url) : null;
    }

    public boolean copyStream(InputStream input, OutputStream output) {
        try {
            // Copies in chunks of up to 1024 bytes until read returns -1. Any exception returns
            // false and leaves in the output what was written so far.
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public Bitmap decodeFile(String url){
        FileInputStream inputStream = null;
        try {
            String path = getCachePath(url);
            File f=new File(path);
            inputStream = new FileInputStream(f);
            // decodeStream returns null for an empty or non-image file, and display() treats that
            // as a miss and downloads.
            return BitmapFactory.decodeStream(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
 
    /**
     * 存放图片的cache文件path
     */
    public String getCachePath(String imgUrl) {
        String realFileName;
        // The file name is the decimal hashCode of the URL, so a negative hash gives a name that
        // starts with a minus sign.
        realFileName = String.valueOf(imgUrl.hashCode());
        File picFile = null;
        // API 24 to 28 use the DIRECTORY_DOWNLOADS folder of external storage, API 29 and later
        // use a DIRECTORY_DOWNLOADS subfolder of the app's own pictures directory, and older
        // versions use DeviceUtils.getPicturePath().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            picFile = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS, realFileName);
            if (!picFile.exists()) {
                try {
                    // An empty file is created when none exists, so decodeFile can open it and
                    // gets null from decodeStream; in the last branch nothing is created, and the
                    // FileNotFoundException in decodeFile also gives null.
                    picFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String external = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator;
            File file = new File(external);
            // Creates the whole app-specific folder chain before the file is created inside it.
            file.mkdirs();
            picFile = new File(external, realFileName);
            if (!picFile.exists()) {
                try {
                    picFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            String cacheDir = DeviceUtils.getPicturePath();
            File dir = new File(cacheDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            picFile = new File(cacheDir, realFileName);
        }
        return picFile.getPath();
    }
}
