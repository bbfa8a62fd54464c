/* Stand-in for Glide 4's RequestBuilder: puts its model into an ImageView. A resource id goes through
   setImageResource, a content/file/resource Uri or a file path through setImageURI; an http(s) URL is fetched with
   HttpURLConnection on a worker thread, decoded with BitmapFactory (sampled down to the override size, if any) and set
   on the main thread, unless the view has been given another request meanwhile. Decoded bitmaps stay in a small
   memory cache, which preload() fills. There is no disk cache: the DiskCacheStrategy is only recorded. */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a model into an ImageView with fewer features than Glide: resource ids and local Uris are
 * set synchronously on the calling thread, an http(s) download is not cancelled when the view gets
 * another request (its result is only dropped), no disk cache exists, the memory cache holds 24
 * entries rather than a byte budget, without an override the bitmap is decoded at full size, and
 * into() returns nothing instead of a target.
 */
public class RequestBuilder<TranscodeType> {
    private static final ExecutorService SOURCE = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "glide-source");
        t.setDaemon(true);
        return t;
    });
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<>(24);
    private static final Map<ImageView, RequestBuilder<?>> TARGETS = new WeakHashMap<>();

    private final Object model;
    private RequestOptions options = new RequestOptions();

    RequestBuilder(Object model) {
        this.model = model;
    }

    public RequestBuilder<TranscodeType> apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    public void into(ImageView view) {
        TARGETS.put(view, this);
        if (model instanceof Integer) {
            view.setImageResource((Integer) model);
            return;
        }
        Uri uri = uri();
        if (uri == null || !isHttp(uri)) {
            view.setImageURI(uri);
            return;
        }
        Bitmap cached = MEMORY.get(key());
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        SOURCE.execute(() -> {
            Bitmap bitmap = fetch();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (TARGETS.get(view) != this) return;
                TARGETS.remove(view);
                if (bitmap != null) view.setImageBitmap(bitmap);
            });
        });
    }

    public void preload() {
        Uri uri = uri();
        if (uri != null && isHttp(uri) && MEMORY.get(key()) == null) SOURCE.execute(this::fetch);
    }

    private Uri uri() {
        if (model instanceof Uri) return (Uri) model;
        if (!(model instanceof String) || ((String) model).isEmpty()) return null;
        Uri uri = Uri.parse((String) model);
        return uri.getScheme() != null ? uri : Uri.fromFile(new File((String) model));
    }

    private static boolean isHttp(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    private String key() {
        return model + "@" + options.getOverrideWidth() + "x" + options.getOverrideHeight();
    }

    private Bitmap fetch() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(model.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            byte[] data;
            try (InputStream in = connection.getInputStream()) {
                data = in.readAllBytes();
            } finally {
                connection.disconnect();
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            int width = options.getOverrideWidth(), height = options.getOverrideHeight();
            if (width > 0 && height > 0) {
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                opts.inSampleSize = 1;
                while (opts.outWidth / (opts.inSampleSize * 2) >= width
                        && opts.outHeight / (opts.inSampleSize * 2) >= height) opts.inSampleSize *= 2;
                opts.inJustDecodeBounds = false;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (bitmap == null) throw new java.io.IOException("cannot decode " + data.length + " bytes");
            MEMORY.put(key(), bitmap);
            return bitmap;
        } catch (Exception e) {
            Log.w("Glide", "Load failed for " + model, e);
            return null;
        }
    }
}
