/*
 * Builds a thought-analysis request for a chat-completion service, sends it with OkHttp, and turns
 * the model's reply into a CognitiveReportData. The app's saved language, or else the device
 * locale, picks Chinese or English prompts from string resources. The call blocks until the
 * response arrives, so callers must keep it off the main thread. It throws IOException for
 * request-building, transport or HTTP failures, and JSONException when the reply lacks required
 * fields.
 */
package app.torvebex.ui;

import android.content.Context;

import app.report.CognitiveReportData;
import app.ui.AppHelper;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.cbti.CognitiveReportActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeepSeekClient {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /** Setting that overrides the chat-completion URL; CbtiCounselorActivity reads it too. */
    public static final String CHAT_URL_PROPERTY = "sleeptuning.chat.url";
    public final Context context;
    public final OkHttpClient httpClient;

    /**
     * Keeps the application context rather than the activity, so the client does not hold the
     * activity alive. Connecting times out after 15 s and reading after 45 s.
     */
    public DeepSeekClient(CognitiveReportActivity activity) {
        this.context = activity.getApplicationContext();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        this.httpClient = builder.connectTimeout(15L, unit).readTimeout(45L, unit).build();
    }

    /**
     * The list must hold at least four items, which fill the prompt after s. Fewer items throw
     * IndexOutOfBoundsException before any network call.
     */
    public final CognitiveReportData requestThoughtAnalysis(ArrayList list, String s) throws IOException, JSONException {
        boolean isChinese = this.isChineseLocale();
        Context ctx = this.context;
        int distortionIndex = 0;
        String prompt = isChinese ? ctx.getString(R.string.cbti_cognitive_report_prompt_zh, s, list.get(0), list.get(1), list.get(2), list.get(3))
                : ctx.getString(R.string.cbti_cognitive_report_prompt_en, s, list.get(0), list.get(1), list.get(2), list.get(3));
        JSONObject payload = new JSONObject();
        // JSON building errors are rethrown as IOException, so callers handle one failure type for
        // request problems.
        try {
            payload.put("model", "deepseek-chat");
            payload.put("max_tokens", 2048);
            payload.put("temperature", 0.7);
            JSONArray messages = new JSONArray();
            JSONObject systemMessage = new JSONObject();
            systemMessage.put("role", "system");
            systemMessage.put("content", this.isChineseLocale() ? ctx.getString(R.string.cbti_cognitive_report_system_prompt_zh)
                    : ctx.getString(R.string.cbti_cognitive_report_system_prompt_en));
            messages.put(systemMessage);
            JSONObject userMessage = new JSONObject();
            userMessage.put("role", "user");
            userMessage.put("content", prompt);
            messages.put(userMessage);
            payload.put("messages", messages);
        } catch (Exception e) {
            throw new IOException(e);
        }
        // The system property "sleeptuning.chat.url" points the call at another chat-completion
        // server (the local stand-in in stubs/); without it the code's own URL is used.
        String url = System.getProperty(CHAT_URL_PROPERTY, "https://api.deepseek.com/v1/chat/completions");
        Request request = new Request.Builder().url(url).addHeader("Authorization", "Bearer YOUR_API_KEY")
                .addHeader("content-type", "application/json").post(RequestBody.create(JSON_MEDIA_TYPE, payload.toString())).build();
        // execute() blocks this thread until the response headers arrive or a timeout fires.
        Response response = this.httpClient.newCall(request).execute();
        String body;
        try {
            // The body is read fully before the status check so the error message can include it.
            if (response.body() != null) {
                body = response.body().string();
            } else {
                body = "";
            }
            if (!response.isSuccessful()) {
                String errorMessage = "API " + response.code() + ": " + body;
                throw new IOException(errorMessage);
            }
        } catch (Throwable failure) {
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            throw failure;
        }
        response.close();
        // Expects the chat-completion shape choices[0].message.content; a missing level throws
        // JSONException.
        String content = new JSONObject(body).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
        // The model may wrap the JSON object in extra text; keep only the outermost braces.
        int start = content.indexOf("{");
        int end = content.lastIndexOf("}");
        // Example: Sure: {"a":1} hope it helps yields {"a":1}. With no brace pair, the whole text
        // is parsed and may throw.
        String jsonText = start >= 0 && end > start ? content.substring(start, end + 1) : content;
        JSONObject root = new JSONObject(jsonText);
        CognitiveReportData data = new CognitiveReportData();
        data.automaticThoughts = new ArrayList();
        data.distortions = new ArrayList();
        // automaticThoughts and distortions are required arrays, while the three text fields fall
        // back to an empty string when absent.
        JSONArray thoughts = root.getJSONArray("automaticThoughts");
        for (int i = 0; i < thoughts.length(); i++) {
            ((ArrayList)data.automaticThoughts).add(thoughts.getString(i));
        }
        data.coreBelief = root.optString("coreBelief", "");
        JSONArray distortions = root.getJSONArray("distortions");
        for (; distortionIndex < distortions.length(); distortionIndex++) {
            JSONObject item = distortions.getJSONObject(distortionIndex);
            ArrayList distortionList = (ArrayList)data.distortions;
            String type = item.getString("type");
            String evidence = item.optString("evidence", "");
            // Each distortion becomes a LabelPair of its type, which is required, and its
            // evidence, which is empty if missing.
            LabelPair pair = new LabelPair();
            pair.first = type;
            pair.second = evidence;
            distortionList.add(pair);
        }
        data.reframedPerspective = root.optString("reframedPerspective", "");
        data.gentleGuidance = root.optString("gentleGuidance", "");
        return data;
    }

    /**
     * A saved zh or en overrides the device setting. Any other saved value, null included, falls
     * back to comparing the default locale's language with Chinese.
     */
    public final boolean isChineseLocale() {
        AppHelper.getInstance().getClass();
        String language = AppHelper.getSavedLanguage(this.context);
        if ("zh".equals(language)) {
            return true;
        }
        if ("en".equals(language)) {
            return false;
        }
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }
}
