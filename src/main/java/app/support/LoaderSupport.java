package app.support;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import app.emoji.FontConfig;
import app.emoji.FontMetadataLoader;

import com.brilara.sleeptuning.JsonResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Loading helpers shared by the merged switches: the default emoji font configuration, and a
 * programme's DSL (".akp") script. A loader that waits for a result is told of a failure through
 * onFailed.
 */
public abstract class LoaderSupport {
    private static final String TAG = "LoaderSupport";

    /** The downloadable emoji font configuration, or null when no font provider is installed. */
    public static FontConfig createFontConfig(Context context) {
        FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(context);
        return config == null ? null : new FontConfig(new FontMetadataLoader(config));
    }

    /**
     * Reads the programme's script from the app's assets ("akp/<productId>.akp", JSON) and hands
     * it to the callback on the calling thread; a missing or unreadable script is reported as null.
     */
    public static void loadScript(Activity activity, String productId, JsonResultCallback callback) {
        JSONObject script = null;
        if (productId != null && !productId.isEmpty()) {
            try (InputStream in = activity.getAssets().open("akp/" + productId + ".akp")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                script = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w(TAG, "no script for " + productId + ": " + e.getMessage());
            }
        }
        callback.onResult(script);
    }

    public abstract void onFailed(Throwable throwable);
}
