package com.elvirix.awesome.android.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a user's avatar from the PTT server, puts it into the cache and shows it. A missing
 * avatar is cached as such, so it is not asked for again.
 */
public class AvatarDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private final String TAG = this.getClass().getSimpleName();
    private final ImageView image;
    private final AvatarCache cache;
    private String url;

    public AvatarDownloadTask(ImageView image, AvatarCache cache) {
        this.image = image;
        this.cache = cache;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.d(TAG, "no avatar from " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        cache.addBitmapToMemoryCache(url, bitmap);
        if (bitmap != null && image != null) {
            image.setImageBitmap(bitmap);
        }
    }
}
