package com.brilara.sleeptuning.cbti;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.torvebex.ui.CbtiModule;
import app.torvebex.ui.ChatEntry;
import app.torvebex.ui.CounselorClickListener;
import app.torvebex.ui.CounselorEditorListener;
import app.torvebex.ui.CounselorRunnable;
import app.torvebex.ui.DeepSeekClient;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CBT-I counselor chat, opened from a module's detail screen with that module as the "module"
 * extra. The conversation starts with a greeting; a sent message is added to the list and the
 * whole conversation goes to the chat-completion API on a background thread (CounselorRunnable),
 * whose answer, or the failure, is posted back to the list on the main thread. An empty message
 * is not sent.
 */
public class CbtiCounselorActivity extends BaseActivity {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /** The conversation in order, the greeting included; guarded by itself across threads. */
    public final List<ChatEntry> messages = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout messageList;
    public ScrollView scrollView;
    public EditText input;
    /** May be null when the screen is opened without a module. */
    public CbtiModule module;
    public OkHttpClient httpClient;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cbti_counselor);

        module = (CbtiModule) getIntent().getSerializableExtra("module");
        httpClient = new OkHttpClient.Builder().connectTimeout(15L, TimeUnit.SECONDS).readTimeout(45L, TimeUnit.SECONDS).build();

        messageList = findViewById(R.id.message_list);
        scrollView = findViewById(R.id.chat_scroll);
        input = findViewById(R.id.message_input);

        findViewById(R.id.btn_back).setOnClickListener(new CounselorClickListener(this, 0));
        findViewById(R.id.btn_clear).setOnClickListener(new CounselorClickListener(this, 1));
        findViewById(R.id.btn_send).setOnClickListener(new CounselorClickListener(this, 2));
        input.setOnEditorActionListener(new CounselorEditorListener(this));

        addGreeting();
    }

    /** Adds the counselor's opening line, naming the module when there is one. */
    public final void addGreeting() {
        String greeting = module != null
                ? getString(R.string.cbti_counselor_greeting_module, module.title)
                : getString(R.string.cbti_counselor_greeting);
        addEntry(new ChatEntry(greeting, false));
    }

    /** Sends the typed text; blank text does nothing. */
    public final void sendMessage() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        input.setText("");
        addEntry(new ChatEntry(text, true));
        new Thread(new CounselorRunnable(this, text)).start();
    }

    /** Called on the main thread with the counselor's answer. */
    public final void showReply(String reply) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        addEntry(new ChatEntry(reply, false));
    }

    /** Called on the main thread when the request failed; the notice is not part of the chat sent. */
    public final void showError(Exception e) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        addBubble(getString(R.string.cbti_counselor_error), false);
    }

    public final void addEntry(ChatEntry entry) {
        synchronized (messages) {
            messages.add(entry);
        }
        addBubble(entry.text, entry.fromUser);
    }

    private void addBubble(String text, boolean fromUser) {
        float density = getResources().getDisplayMetrics().density;
        TextView bubble = new TextView(this);
        bubble.setText(text);
        bubble.setTextSize(14);
        bubble.setTextColor(fromUser ? Color.parseColor("#0A0F1A") : Color.WHITE);
        bubble.setBackgroundColor(Color.parseColor(fromUser ? "#03DAC5" : "#1C2536"));
        int pad = (int) (10 * density);
        bubble.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = fromUser ? Gravity.END : Gravity.START;
        lp.setMargins(0, (int) (6 * density), 0, (int) (6 * density));
        bubble.setLayoutParams(lp);
        messageList.addView(bubble);
        // Scrolls once the new bubble is laid out (CounselorRunnable mode 0).
        scrollView.post(new CounselorRunnable(this));
    }

    /**
     * Blocking call to the chat-completion API with the conversation so far; returns the answer's
     * text. A non-2xx status, a body without choices[0].message.content or an empty answer throws.
     */
    public final String fetchReply() throws IOException, JSONException {
        JSONArray chat = new JSONArray();
        JSONObject system = new JSONObject();
        system.put("role", "system");
        String prompt = getString(R.string.cbti_counselor_system_prompt);
        if (module != null) {
            prompt = prompt + "\n" + getString(R.string.cbti_counselor_system_module, module.title, module.description);
        }
        system.put("content", prompt);
        chat.put(system);
        List<ChatEntry> snapshot;
        synchronized (messages) {
            snapshot = new ArrayList<>(messages);
        }
        for (ChatEntry entry : snapshot) {
            JSONObject message = new JSONObject();
            message.put("role", entry.fromUser ? "user" : "assistant");
            message.put("content", entry.text);
            chat.put(message);
        }
        JSONObject payload = new JSONObject();
        payload.put("model", "deepseek-chat");
        payload.put("max_tokens", 1024);
        payload.put("temperature", 0.7);
        payload.put("messages", chat);

        // Same setting as DeepSeekClient: "sleeptuning.chat.url" overrides the code's URL.
        String url = System.getProperty(DeepSeekClient.CHAT_URL_PROPERTY, "https://api.deepseek.com/v1/chat/completions");
        Request request = new Request.Builder().url(url).addHeader("Authorization", "Bearer YOUR_API_KEY")
                .post(RequestBody.create(JSON_MEDIA_TYPE, payload.toString())).build();
        String body;
        try (Response response = httpClient.newCall(request).execute()) {
            body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("API " + response.code() + ": " + body);
            }
        }
        String content = new JSONObject(body).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content").trim();
        if (content.isEmpty()) {
            throw new IOException("Empty reply");
        }
        return content;
    }
}
