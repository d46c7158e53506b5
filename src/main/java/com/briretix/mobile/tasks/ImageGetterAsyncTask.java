/*
 * Downloads an image and swaps it into a placeholder drawable that already sits in a TextView's
 * text. process opens a plain GET connection to the URL in params[0] and decodes the response into
 * a Drawable sized to its intrinsic width and height. processResult copies those bounds onto the
 * placeholder, points the placeholder at the new image and makes the TextView lay out again. The
 * caller also holds the placeholder, so the image appears wherever that drawable is used.
 */
package com.briretix.mobile.tasks;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.parser.UrlImageParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;

import org.json.JSONException;

public class ImageGetterAsyncTask extends AsyncTaskTemplate<Drawable, TextView> {
    /**
     * Placeholder whose bounds and inner drawable processResult overwrites. It is left untouched
     * when the download fails.
     */
    private UrlImageParser.UrlDrawable urlDrawable;

    public ImageGetterAsyncTask(Fragment parentFragment, TextView textView, UrlImageParser.UrlDrawable urlDrawable){
        super(parentFragment, textView);
        this.urlDrawable = urlDrawable;
    }
    @Override
    public int getErrorMessage() {
        return R.string.quote_news_get_image_error_message;
    }

    @Override
    public Drawable process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        String url = params[0];
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setDoOutput(false);
            conn.setDoInput(true);

            // try-with-resources closes the stream even when decoding throws.
            try (InputStream is = conn.getInputStream()) {
                Drawable d = Drawable.createFromStream(is, "src");
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        } catch (Exception e) {
            // Any failure inside the try becomes a null result instead of a Throwable. That
            // includes a connection error, or a stream that createFromStream cannot decode, where
            // it returns null and setBounds then throws.
            return null;
        }
    }

    @Override
    public void preProcess() {

    }

    @Override
    public void processResult(Drawable drawable, TextView textView, Fragment parentFragment, Throwable e) {
        // A failed download keeps the placeholder as it was.
        if (drawable == null) {
            return;
        }
        // set the correct bound according to the result from HTTP call
        urlDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // change the reference of the current drawable to the result from the HTTP call
        urlDrawable.setDrawable(drawable);
        textView.invalidate();
        // Setting the same text again makes the TextView lay out its content once more, so the
        // placeholder's new bounds are measured. invalidate alone only redraws.
        textView.setText(textView.getText());
    }
}
