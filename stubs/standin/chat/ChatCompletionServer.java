// Stand-in for the DeepSeek chat-completion API (https://api.deepseek.com/v1/chat/completions), which
// can't be reached here: a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that
// answers POST /v1/chat/completions in the API's response shape (choices[0].message.content). The
// answer is built from the request it got: for a request whose prompts ask for the cognitive-report
// JSON (automaticThoughts, distortions, coreBelief, reframedPerspective, gentleGuidance) it analyses
// the user's text with simple rules; otherwise it answers the last user message of the chat.
// Errors are the API's: 401 without a Bearer token, 400 for a body without messages, 404 for
// other paths, 405 for other methods. The app is pointed at it with the system property
// "sleeptuning.chat.url" (DeepSeekClient.CHAT_URL_PROPERTY), e.g.
//   -Dsleeptuning.chat.url=http://127.0.0.1:8766/v1/chat/completions
// Run alone: java -cp <gson jar>:<classes> standin.chat.ChatCompletionServer [port]
package standin.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatCompletionServer {

    public static final String PATH = "/v1/chat/completions";
    /** The setting DeepSeekClient and CbtiCounselorActivity read. */
    public static final String URL_PROPERTY = "sleeptuning.chat.url";

    private final HttpServer server;
    private final AtomicLong requestCount = new AtomicLong();

    private ChatCompletionServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static ChatCompletionServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ChatCompletionServer stand = new ChatCompletionServer(http);
        http.createContext("/", stand::handle);
        http.start();
        return stand;
    }

    /** Starts it and points the app's setting at it. */
    public static ChatCompletionServer startAndPointApp(int port) throws IOException {
        ChatCompletionServer stand = start(port);
        System.setProperty(URL_PROPERTY, stand.url());
        return stand;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    /** Number of requests answered so far, errors included. */
    public long requestCount() {
        return requestCount.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
        ChatCompletionServer stand = start(port);
        System.out.println("Chat-completion stand-in listening at " + stand.url());
        System.out.println("Point the app at it with -D" + URL_PROPERTY + "=" + stand.url());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                sendError(exchange, 404, "not_found", "No route for " + exchange.getRequestURI().getPath());
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "invalid_request_error", "Use POST");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                sendError(exchange, 401, "authentication_error", "Missing Bearer token");
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(readBody(exchange.getRequestBody())).getAsJsonObject();
            } catch (RuntimeException e) {
                sendError(exchange, 400, "invalid_request_error", "Body is not a JSON object");
                return;
            }
            JsonElement messagesElement = request.get("messages");
            if (messagesElement == null || !messagesElement.isJsonArray() || messagesElement.getAsJsonArray().isEmpty()) {
                sendError(exchange, 400, "invalid_request_error", "messages is required");
                return;
            }
            List<String[]> messages = new ArrayList<>();
            for (JsonElement element : messagesElement.getAsJsonArray()) {
                JsonObject m = element.getAsJsonObject();
                messages.add(new String[]{text(m, "role"), text(m, "content")});
            }
            String model = request.has("model") ? request.get("model").getAsString() : "deepseek-chat";
            String content = answer(messages);

            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", content);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            int promptTokens = 0;
            for (String[] m : messages) {
                promptTokens += tokens(m[1]);
            }
            JsonObject usage = new JsonObject();
            usage.addProperty("prompt_tokens", promptTokens);
            usage.addProperty("completion_tokens", tokens(content));
            usage.addProperty("total_tokens", promptTokens + tokens(content));
            JsonObject response = new JsonObject();
            response.addProperty("id", "chatcmpl-standin-" + requestCount.get());
            response.addProperty("object", "chat.completion");
            response.addProperty("created", System.currentTimeMillis() / 1000L);
            response.addProperty("model", model);
            response.add("choices", choices);
            response.add("usage", usage);
            send(exchange, 200, response.toString());
        } finally {
            exchange.close();
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int tokens(String s) {
        return s.isEmpty() ? 0 : s.trim().split("\\s+").length;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void sendError(HttpExchange exchange, int status, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, status, body.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- answers

    /** Builds the assistant's content from the request's messages. */
    static String answer(List<String[]> messages) {
        StringBuilder all = new StringBuilder();
        String lastUser = "";
        String system = "";
        int userTurns = 0;
        for (String[] m : messages) {
            all.append(m[1]).append('\n');
            if ("user".equals(m[0])) {
                lastUser = m[1];
                userTurns++;
            } else if ("system".equals(m[0])) {
                system = system + m[1] + "\n";
            }
        }
        boolean chinese = hasCjk(lastUser);
        // The report prompt asks for the JSON with these keys; a chat does not.
        String lowerAll = all.toString().toLowerCase(Locale.ROOT);
        if (lowerAll.contains("automaticthoughts")
                || (lowerAll.contains("json") && (lowerAll.contains("distortion") || lowerAll.contains("扭曲")))) {
            return cognitiveReport(lastUser, chinese);
        }
        return counselorReply(lastUser, system, userTurns, chinese);
    }

    private static boolean hasCjk(String s) {
        for (int i = 0; i < s.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(s.codePointAt(i));
            if (script == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        return false;
    }

    private static final Pattern QUOTED = Pattern.compile("[\"“「『]([^\"”」』\\n]{2,})[\"”」』]");
    private static final Pattern LIST_ITEM = Pattern.compile("^\\s*(?:\\d+[.)、]|[-*•])\\s+(.+)$");
    private static final Pattern SCHEMA_WORDS = Pattern.compile(
            "(?i)automaticThoughts|distortions|coreBelief|reframedPerspective|gentleGuidance|\\bjson\\b|\\{|\\}");

    /**
     * The user's own answers inside a prompt: quoted parts first, else numbered or bulleted lines,
     * else "label: value" values and plain lines, else sentences.
     */
    static List<String> fragments(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = QUOTED.matcher(text);
        while (m.find()) {
            addFragment(out, m.group(1));
        }
        if (out.isEmpty()) {
            // Numbered or bulleted lines are the answers when the prompt lists them.
            for (String line : text.split("\\r?\\n")) {
                Matcher item = LIST_ITEM.matcher(line);
                if (item.matches()) {
                    addFragment(out, item.group(1));
                }
            }
        }
        if (out.isEmpty()) {
            for (String line : text.split("\\r?\\n")) {
                String value = line.replaceFirst("^\\s*(?:[-*•]|\\d+[.)、]|[（(]?\\d+[)）])\\s*", "");
                // A line ending in a colon introduces what follows; it is not an answer.
                if (value.trim().endsWith(":") || value.trim().endsWith("：")) {
                    continue;
                }
                int colon = Math.max(value.indexOf(':'), value.indexOf('：'));
                if (colon >= 0 && colon < 40 && colon < value.length() - 1) {
                    value = value.substring(colon + 1);
                }
                addFragment(out, value);
            }
        }
        if (out.isEmpty()) {
            for (String sentence : text.split("[.!?。！？;；]")) {
                addFragment(out, sentence);
            }
        }
        return out;
    }

    private static void addFragment(List<String> out, String raw) {
        String f = raw.trim();
        if (f.length() < 2 || SCHEMA_WORDS.matcher(f).find() || out.contains(f)) {
            return;
        }
        out.add(f);
    }

    /** One rule: what a cognitive distortion sounds like, with its name in both languages. */
    private static final class Rule {
        final Pattern pattern;
        final String en;
        final String zh;
        final String tipEn;
        final String tipZh;

        Rule(String regex, String en, String zh, String tipEn, String tipZh) {
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.en = en;
            this.zh = zh;
            this.tipEn = tipEn;
            this.tipZh = tipZh;
        }
    }

    private static final Rule[] RULES = {
            new Rule("\\b(always|never|every night|nothing|everything|no one)\\b|总是|从来|每次|永远|每晚|完全",
                    "Overgeneralization", "以偏概全",
                    "count the nights that went better, not only the bad ones",
                    "也数一数睡得还可以的夜晚，而不只记住糟糕的那些"),
            new Rule("\\b(ruin|ruined|disaster|terrible|awful|worst|can't function|cannot function|collapse)\\b|完了|糟糕|崩溃|毁了|受不了|可怕",
                    "Catastrophizing", "灾难化",
                    "ask how a past short night actually turned out the next day",
                    "回想一下以前睡得少的第二天，实际情况是怎样的"),
            new Rule("\\b(will|won't|going to|tomorrow)\\b|明天|肯定会|一定会|将会",
                    "Fortune telling", "预言未来",
                    "write tonight's prediction down and compare it with tomorrow",
                    "把今晚的预测写下来，明天再和实际情况对照"),
            new Rule("\\b(should|must|have to|need to|ought)\\b|应该|必须|一定要|非得",
                    "Should statements", "应该式思维",
                    "turn one sleep rule into a preference (\"I'd like to\" instead of \"I must\")",
                    "把一条睡眠“必须”改成“我希望”"),
            new Rule("\\bI(?:'m| am) (?:a |an )?(failure|useless|broken|weak|hopeless|bad sleeper)\\b|我是.{0,6}(失败|没用|废|差劲)",
                    "Labeling", "贴标签",
                    "describe what happened instead of what you are",
                    "描述发生了什么，而不是给自己下定义"),
            new Rule("\\bI feel\\b|\\bfeels? like\\b|我觉得|感觉",
                    "Emotional reasoning", "情绪化推理",
                    "check the feeling against what you measured or wrote in your diary",
                    "把感受和睡眠日记里的记录对照一下"),
    };

    private static final Pattern CUES = Pattern.compile(
            "(?i)\\b(i|me|my|can't|cannot|never|always|worry|worried|afraid|tired|awake|fail)\\b|我|不|怕|担心|总是|永远|睡不着|累|焦虑");

    static String cognitiveReport(String userText, boolean chinese) {
        List<String> fragments = fragments(userText);
        if (fragments.isEmpty()) {
            fragments.add(userText.trim());
        }
        // Automatic thoughts: the (up to) three fragments with the most self-talk cues and
        // distortion patterns, in text order.
        List<String> byCue = new ArrayList<>(fragments);
        byCue.sort((a, b) -> Integer.compare(weight(b), weight(a)));
        List<String> thoughts = new ArrayList<>();
        for (String f : fragments) {
            if (byCue.indexOf(f) < 3) {
                thoughts.add(f);
            }
        }

        Map<Rule, String> found = new LinkedHashMap<>();
        for (String f : fragments) {
            for (Rule rule : RULES) {
                if (!found.containsKey(rule) && found.size() < 3 && rule.pattern.matcher(f).find()) {
                    found.put(rule, f);
                }
            }
        }
        JsonArray distortions = new JsonArray();
        for (Map.Entry<Rule, String> e : found.entrySet()) {
            JsonObject d = new JsonObject();
            d.addProperty("type", chinese ? e.getKey().zh : e.getKey().en);
            d.addProperty("evidence", chinese ? "“" + e.getValue() + "”" : "\"" + e.getValue() + "\"");
            distortions.add(d);
        }

        String strongest = byCue.get(0);
        String coreBelief = chinese
                ? "在“" + strongest + "”背后，可能藏着这样的信念：睡眠必须完全在我的掌控之中，否则我就应付不了。"
                : "Behind \"" + strongest + "\" may lie the belief that sleep has to be fully under my control, or I won't cope.";
        String reframe;
        if (found.isEmpty()) {
            reframe = chinese
                    ? "你在" + fragments.size() + "个回答里描述的是具体的经历，而不是对自己的评判，这本身就是一种平衡的看法。"
                    : "Across your " + fragments.size() + " answers you describe what happened rather than judging yourself, which is already a balanced view.";
        } else {
            String first = found.values().iterator().next();
            reframe = chinese
                    ? "“" + first + "”是一个念头，不是事实。一晚没睡好并不能决定明天的全部，身体也会在之后的夜晚自我调节。"
                    : "\"" + first + "\" is a thought, not a fact. One poor night does not decide all of tomorrow, and the body catches up on the nights that follow.";
        }
        StringBuilder guidance = new StringBuilder(chinese ? "这周可以试试：" : "This week, try to ");
        if (found.isEmpty()) {
            guidance.append(chinese ? "继续每天记录睡眠日记，留意哪些想法会让你更清醒。" : "keep your sleep diary each day and notice which thoughts keep you alert.");
        } else {
            int i = 0;
            for (Rule rule : found.keySet()) {
                if (i++ > 0) {
                    guidance.append(chinese ? "；" : "; and ");
                }
                guidance.append(chinese ? rule.tipZh : rule.tipEn);
            }
            guidance.append(chinese ? "。" : ".");
        }

        JsonArray automaticThoughts = new JsonArray();
        for (String t : thoughts) {
            automaticThoughts.add(t);
        }
        JsonObject report = new JsonObject();
        report.add("automaticThoughts", automaticThoughts);
        report.add("distortions", distortions);
        report.addProperty("coreBelief", coreBelief);
        report.addProperty("reframedPerspective", reframe);
        report.addProperty("gentleGuidance", guidance.toString());
        return report.toString();
    }

    private static int weight(String s) {
        int w = cueCount(s);
        for (Rule rule : RULES) {
            if (rule.pattern.matcher(s).find()) {
                w += 2;
            }
        }
        return w;
    }

    private static int cueCount(String s) {
        Matcher m = CUES.matcher(s);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static final Pattern MODULE = Pattern.compile("module \"([^\"]+)\"|模块[“\"]([^”\"]+)[”\"]");

    static String counselorReply(String lastUser, String system, int userTurns, boolean chinese) {
        String said = lastUser.trim();
        String lower = said.toLowerCase(Locale.ROOT);
        List<String> advice = new ArrayList<>();
        if (lower.matches("(?s).*(can't sleep|cannot sleep|fall asleep|falling asleep|lie awake|lying awake).*") || said.matches("(?s).*(睡不着|入睡|躺着).*")) {
            advice.add(chinese ? "如果躺下20分钟还睡不着，就起床到别的房间做点安静的事，有困意再回床上。"
                    : "If you are still awake after about 20 minutes, get up, do something quiet in another room and return to bed only when sleepy.");
        }
        if (lower.matches("(?s).*(wake up|waking|woke|middle of the night|early).*") || said.matches("(?s).*(醒|早醒|半夜).*")) {
            advice.add(chinese ? "半夜醒来时别看时间，保持固定的起床时间，哪怕前一晚睡得不好。"
                    : "When you wake at night, avoid checking the clock, and keep the same wake-up time even after a poor night.");
        }
        if (lower.matches("(?s).*(worry|worried|anxious|anxiety|racing|thoughts).*") || said.matches("(?s).*(担心|焦虑|想太多|念头).*")) {
            advice.add(chinese ? "傍晚留出15分钟“担忧时间”，把担心的事写下来，再用思维记录表检验它们。"
                    : "Set aside 15 minutes of \"worry time\" in the early evening, write the worries down and test them with a thought record.");
        }
        if (lower.matches("(?s).*(nap|napping).*") || said.matches("(?s).*(午睡|小睡).*")) {
            advice.add(chinese ? "在调整睡眠期间尽量不要午睡，这样晚上的睡意会更足。"
                    : "While you rebuild your sleep, skip daytime naps so that sleep pressure builds up for the night.");
        }
        if (lower.matches("(?s).*(coffee|caffeine|tea|alcohol|drink).*") || said.matches("(?s).*(咖啡|茶|酒).*")) {
            advice.add(chinese ? "下午两点以后避免咖啡因，睡前也不要用酒精助眠。"
                    : "Avoid caffeine after early afternoon and don't use alcohol as a sleep aid.");
        }
        Matcher module = MODULE.matcher(system);
        String moduleName = module.find() ? (module.group(1) != null ? module.group(1) : module.group(2)) : null;

        List<String> parts = new ArrayList<>();
        parts.add(chinese ? "你说：“" + said + "”。" : "You said: \"" + said + "\".");
        if (advice.isEmpty()) {
            parts.add(chinese ? "能再多讲讲吗？比如这种情况发生在什么时候、当时你在想什么？"
                    : "Can you tell me more, for example when this happens and what goes through your mind at that moment?");
        } else {
            parts.addAll(advice);
        }
        if (moduleName != null) {
            parts.add(chinese ? "这和你正在学习的“" + moduleName + "”也有关系。" : "This ties in with \"" + moduleName + "\", the module you are working on.");
        }
        if (userTurns > 1) {
            parts.add(chinese ? "（这是我们第" + userTurns + "轮交流。）" : "(That is message " + userTurns + " of our conversation.)");
        }
        return String.join(chinese ? "" : " ", parts);
    }
}
