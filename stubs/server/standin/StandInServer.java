/*
 * Stand-in for the site's server, which can't be had here (see README): a small HTTP server on
 * 127.0.0.1 that does the site's work on its own in-memory data. It answers the JSON POSTs that the
 * app's HTTP class sends to /android.gcm.php by their "action", the long polls under
 * /sub/<channel>, the e-mail confirmation links under /confirm, the stored pictures under
 * /files/ and the site's no-photo pictures under /pics/. What the site would send by e-mail is
 * written to the console; what it would push through Firebase waits under /push for the phone's
 * host to take it.
 *
 * Run by itself: java -cp <test class path> standin.StandInServer <port>; staff commands are then
 * read from the console (see staff()). Inside a test: new StandInServer(0).start(), getPort().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class StandInServer {
    public static final int CODE_OK = 0;
    public static final int CODE_ERROR = 1;
    public static final int CODE_AUTH_FAILED = 401;
    public static final int CODE_EMAIL_NOT_CONFIRMED = 403;
    public static final int CODE_UNSUPPORTED_VERSION = 426;
    public static final int CODE_SERVER_OVERLOADED = 503;

    /** Online means a call within this many seconds. */
    static final long ONLINE_SECONDS = 300;
    /** A long poll with no news is answered after this many milliseconds. */
    static long pollTimeoutMillis = 25000;

    /** One action of the site's API. */
    public interface Action {
        JSONObject run(Call call) throws Exception;
    }

    /** A call to an action: its parameters, the files of a multipart upload, the user it is made as. */
    public static class Call {
        public final JSONObject params;
        public final Map<String, byte[]> files;
        public final User user;

        Call(JSONObject params, Map<String, byte[]> files, User user) {
            this.params = params;
            this.files = files;
            this.user = user;
        }

        public String string(String key) {
            return params.optString(key, "");
        }

        public int integer(String key) {
            try {
                return Integer.parseInt(params.optString(key, "").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public static class User {
        public final int oid;
        public String email;
        public String password;
        public String name;
        public String gender;
        public String birth;
        public int place;
        public String metro;
        public String token = "";
        public boolean emailConfirmed;
        public final String confirmCode;
        public int balance;
        public long lastSeen;
        public final long created = now();

        User(int oid, String email, String password) {
            this.oid = oid;
            this.email = email;
            this.password = password;
            this.confirmCode = randomString(16);
        }

        public boolean isOnline() {
            return now() - lastSeen < ONLINE_SECONDS;
        }

        /** Years since the date of birth (dd.MM.yyyy); 0 when unknown. */
        public int age() {
            try {
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                Date born = format.parse(birth);
                long years = (System.currentTimeMillis() - born.getTime()) / (365L * 24 * 3600 * 1000 + 6 * 3600 * 1000);
                return (int) years;
            } catch (Exception e) {
                return 0;
            }
        }

        public String channel() {
            return "user" + oid;
        }
    }

    /** Actions that need no signed-in user. */
    private static final List<String> OPEN_ACTIONS = java.util.Arrays.asList(
            "REGISTER_CAPTCHA", "AUTH", "GET_COUNTRIES", "GET_CITIES", "GET_METRO");
    /** Actions that an account whose e-mail is not confirmed may still make. */
    private static final List<String> UNCONFIRMED_ACTIONS = java.util.Arrays.asList(
            "IS_EMAIL_CONFIRMED", "LOGOUT");

    private int requestedPort;
    private HttpServer http;
    final Map<String, Action> actions = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Channel> channels = new HashMap<>();
    /** Fields of GET_USER_INFO that the parts of the server add (unread count, views, photo...). */
    final List<UserInfoPart> userInfoParts = new ArrayList<>();
    private int nextOid = 1000;
    private int nextFile = 1;

    private volatile boolean overloaded = false;
    private volatile int minVersion = 0;
    private volatile int latestVersion = 0;

    interface UserInfoPart {
        void add(User user, JSONObject info) throws JSONException;
    }

    final Messaging messaging;
    final Profiles profiles;
    final Search search;
    final Paid paid;

    /** Who opened whose profile, and when. */
    static class ProfileView {
        final int viewer;
        final int viewed;
        long time = now();

        ProfileView(int viewer, int viewed) {
            this.viewer = viewer;
            this.viewed = viewed;
        }
    }

    final List<ProfileView> views = new ArrayList<>();

    public StandInServer(int port) {
        this.requestedPort = port;
        addSessionActions();
        new Places(this);
        messaging = new Messaging(this);
        profiles = new Profiles(this);
        search = new Search(this);
        paid = new Paid(this);
        userInfoParts.add((user, info) -> info
                .put("views_24hours", viewsOf(user.oid, 1))
                .put("views_30days", viewsOf(user.oid, 30)));
    }

    /** Records that the viewer opened the viewed user's profile, and tells the viewed user. */
    void recordView(int viewer, int viewed) {
        if (viewer != viewed) {
            views.add(new ProfileView(viewer, viewed));
            User who = user(viewer);
            try {
                push(user(viewed), new JSONObject().put("type", "user_views").put("user_oid", String.valueOf(viewer))
                        .put("user_name", who.name).put("user_pic", thumbnail(who))
                        .put("message", who.name + " смотрит вашу анкету"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What the site pushes through Firebase to each user's phone, until the phone's host takes it. */
    private final Map<Integer, List<JSONObject>> pushes = new HashMap<>();

    /** Pushes data to the user's phone, if one is signed in (it gave its token). */
    void push(User to, JSONObject data) {
        if (to != null && !to.token.isEmpty()) {
            pushes.computeIfAbsent(to.oid, k -> new ArrayList<>()).add(data);
        }
    }

    /**
     * GET /push?token=T: takes the pushes waiting for the phone with that push token, as a JSON
     * array of their data; its host hands each to the app.
     */
    private void takePushes(HttpExchange exchange) throws IOException {
        String token = query(exchange).getOrDefault("token", "");
        JSONArray taken = new JSONArray();
        synchronized (this) {
            for (User user : users.values()) {
                if (!token.isEmpty() && user.token.equals(token) && pushes.containsKey(user.oid)) {
                    for (JSONObject data : pushes.remove(user.oid)) {
                        taken.put(data);
                    }
                }
            }
        }
        respond(exchange, 200, taken.toString());
    }

    /** How many times others opened the user's profile in the last days. */
    int viewsOf(int oid, int days) {
        int count = 0;
        for (ProfileView view : views) {
            if (view.viewed == oid && now() - view.time < days * 24 * 3600L) {
                count++;
            }
        }
        return count;
    }

    public synchronized StandInServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/android.gcm.php", this::api);
        http.createContext("/sub/", this::poll);
        http.createContext("/confirm", this::confirm);
        http.createContext("/files/", this::file);
        http.createContext("/pics/", this::picture);
        http.createContext("/push", this::takePushes);
        http.start();
        return this;
    }

    /** Stops listening; the data stays, and start() listens again on the same address. */
    public synchronized void stop() {
        if (http != null) {
            requestedPort = getPort();
            http.stop(0);
            ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
            http = null;
        }
        synchronized (channels) {
            channels.notifyAll();
        }
    }

    /** The port it listens on, or, while stopped, will listen on again. */
    public int getPort() {
        return http != null ? http.getAddress().getPort() : requestedPort;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---- staff calls: only a test or a try makes them, as the site's own staff would ----

    /** Makes a user with a confirmed e-mail, as staff would. */
    public synchronized User addUser(String email, String password, String name) {
        User user = newUser(email, password);
        user.name = name;
        user.emailConfirmed = true;
        return user;
    }

    public synchronized void setBalance(String email, int coins) {
        findUser(email).balance = coins;
    }

    public void setOverloaded(boolean overloaded) {
        this.overloaded = overloaded;
    }

    public void setMinVersion(int version) {
        minVersion = version;
    }

    public void setLatestVersion(int version) {
        latestVersion = version;
    }

    public synchronized void setPassword(String email, String password) {
        findUser(email).password = password;
    }

    public synchronized User findUser(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        throw new IllegalArgumentException("no user " + email);
    }

    /**
     * A staff command line, as typed on the console: user EMAIL PASSWORD NAME, coins EMAIL N,
     * password EMAIL NEW, overloaded on|off, minversion N, latest N, and those that the parts add.
     */
    public synchronized String staff(String line) {
        String[] words = line.trim().split("\\s+", 4);
        try {
            switch (words[0]) {
                case "user":
                    User user = addUser(words[1], words[2], words.length > 3 ? words[3] : words[1]);
                    return "user " + user.oid + " made";
                case "coins":
                    setBalance(words[1], Integer.parseInt(words[2]));
                    return "balance set";
                case "password":
                    setPassword(words[1], words[2]);
                    return "password set";
                case "overloaded":
                    setOverloaded(words[1].equals("on"));
                    return "overloaded " + words[1];
                case "minversion":
                    setMinVersion(Integer.parseInt(words[1]));
                    return "minimum version " + words[1];
                case "latest":
                    setLatestVersion(Integer.parseInt(words[1]));
                    return "latest version " + words[1];
                default:
                    return staffCommands.containsKey(words[0])
                            ? staffCommands.get(words[0]).run(words) : "unknown command";
            }
        } catch (RuntimeException e) {
            return "failed: " + e;
        }
    }

    interface StaffCommand {
        String run(String[] words);
    }

    final Map<String, StaffCommand> staffCommands = new HashMap<>();

    // ---- the session's actions ----

    private void addSessionActions() {
        actions.put("REGISTER_CAPTCHA", call -> {
            String email = call.string("email").trim().toLowerCase(Locale.US);
            String name = call.string("name").trim();
            if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+")) {
                return error("Укажите имя и правильный email");
            }
            for (User other : users.values()) {
                if (other.email.equals(email)) {
                    return error("Этот email уже зарегистрирован");
                }
            }
            User user = newUser(email, randomString(8));
            user.name = name;
            user.gender = call.string("gender");
            user.birth = call.string("dateofbirth");
            user.place = call.integer("city");
            user.metro = call.string("metro");
            System.out.println("E-mail to " + email + ": your password is " + user.password
                    + "; confirm your e-mail: " + baseUrl() + "/confirm?code=" + user.confirmCode);
            return ok(new JSONObject().put("email", email).put("passwd", user.password)
                    .put("name", name).put("thumbnail_url", thumbnail(user)));
        });
        actions.put("AUTH", call -> {
            User user = userWith(call.string("email"), call.string("passwd"));
            if (user == null) {
                return error("Неправильный email или пароль");
            }
            user.token = call.string("token");
            user.lastSeen = now();
            JSONObject object = new JSONObject().put("name", user.name).put("thumbnail_url", thumbnail(user));
            return ok(object).put("code", user.emailConfirmed ? CODE_OK : CODE_EMAIL_NOT_CONFIRMED);
        });
        actions.put("LOGOUT", call -> {
            call.user.token = "";
            return ok(null);
        });
        actions.put("IS_EMAIL_CONFIRMED", call ->
                ok(new JSONObject().put("email_is_confirmed", call.user.emailConfirmed)));
        actions.put("GET_USER_INFO", call -> {
            if (!call.string("token").isEmpty()) {
                call.user.token = call.string("token");
            }
            return ok(userInfo(call.user));
        });
        actions.put("GET_LATEST_VERSION", call -> ok(new JSONObject().put("latest", latestVersion)));
        actions.put("PING", call -> ok(null));
        actions.put("DUMMY_ACTION", call -> ok(null));
        actions.put("CAN_I_PROCEED", call -> ok(null));
    }

    synchronized JSONObject userInfo(User user) throws JSONException {
        JSONObject info = new JSONObject()
                .put("oid", user.oid)
                .put("name", user.name)
                .put("balance", String.valueOf(user.balance))
                .put("age", String.valueOf(user.age()))
                .put("thumbnail_url", thumbnail(user))
                .put("unread_messages", "0");
        for (UserInfoPart part : userInfoParts) {
            part.add(user, info);
        }
        return info;
    }

    /** The user's picture; the profiles part gives it; without one, the site's no-photo picture. */
    String thumbnail(User user) {
        return thumbnails.containsKey(user.oid) ? thumbnails.get(user.oid) : baseUrl() + "/pics/photo_small_na.gif";
    }

    final Map<Integer, String> thumbnails = new HashMap<>();

    synchronized User newUser(String email, String password) {
        User user = new User(nextOid++, email.toLowerCase(Locale.US), password);
        users.put(user.oid, user);
        return user;
    }

    synchronized User userWith(String email, String password) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user.password.equals(password) ? user : null;
            }
        }
        return null;
    }

    public synchronized User user(int oid) {
        return users.get(oid);
    }

    // ---- answers ----

    public static JSONObject ok(Object object) throws JSONException {
        JSONObject answer = new JSONObject().put("code", CODE_OK);
        if (object != null) {
            answer.put("object", object);
        }
        return answer;
    }

    public static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("code", CODE_ERROR).put("message", message);
    }

    private static JSONObject stop(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    // ---- HTTP ----

    private void api(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> uploaded = new HashMap<>();
            JSONObject params = (type != null && type.startsWith("multipart/form-data"))
                    ? multipart(body, type, uploaded)
                    : new JSONObject(new String(body, StandardCharsets.UTF_8));
            answer = answer(params, uploaded);
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, "{\"code\":1,\"message\":\"" + e.getClass().getSimpleName() + "\"}");
            return;
        }
        respond(exchange, 200, answer.toString());
    }

    JSONObject answer(JSONObject params, Map<String, byte[]> uploaded) throws Exception {
        String name = params.optString("action", "");
        Action action = actions.get(name);
        if (action == null) {
            return error("Неизвестное действие " + name);
        }
        if (overloaded) {
            return stop(CODE_SERVER_OVERLOADED, "Сервер перегружен, попробуйте позже");
        }
        if (params.has("versionCode") && params.optInt("versionCode", 0) < minVersion) {
            return stop(CODE_UNSUPPORTED_VERSION, "Эта версия приложения больше не поддерживается");
        }
        // Actions run one at a time, under the server's lock.
        synchronized (this) {
            User user = userWith(params.optString("email", ""), params.optString("passwd", ""));
            if (!OPEN_ACTIONS.contains(name)) {
                if (user == null) {
                    return stop(CODE_AUTH_FAILED, "Пароль не подходит");
                }
                if (!user.emailConfirmed && !UNCONFIRMED_ACTIONS.contains(name)) {
                    return stop(CODE_EMAIL_NOT_CONFIRMED, "Email не подтвержден");
                }
                user.lastSeen = now();
            }
            return action.run(new Call(params, uploaded, user));
        }
    }

    private void confirm(HttpExchange exchange) throws IOException {
        String code = query(exchange).get("code");
        synchronized (this) {
            for (User user : users.values()) {
                if (user.confirmCode.equals(code)) {
                    user.emailConfirmed = true;
                    respond(exchange, 200, "Email " + user.email + " подтвержден");
                    return;
                }
            }
        }
        respond(exchange, 404, "Неверная ссылка");
    }

    /** Keeps a picture and gives the address it is served at. */
    public synchronized String storeFile(byte[] content) {
        String name = (nextFile++) + ".jpg";
        files.put(name, content);
        return baseUrl() + "/files/" + name;
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        byte[] content;
        synchronized (this) {
            content = files.get(name);
        }
        if (content == null) {
            respond(exchange, 404, "");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    /** GET /pics/NAME: the site's no-photo and locked-photo pictures, plain grey squares. */
    private void picture(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        int grey = name.equals("/pics/photo_small_na.gif") ? 0xBD : name.equals("/pics/photo_small_locked.gif") ? 0x61 : -1;
        if (grey < 0) {
            respond(exchange, 404, "");
            return;
        }
        byte[] level = {(byte) grey};
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 1, level, level, level));
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", gif);
        exchange.getResponseHeaders().set("Content-Type", "image/gif");
        exchange.sendResponseHeaders(200, gif.size());
        try (OutputStream out = exchange.getResponseBody()) {
            gif.writeTo(out);
        }
    }

    // ---- long-poll channels (GET /sub/<channel>?time=<Last-Modified>&tag=<Etag>) ----

    private static class Event {
        final long second;
        final long tag;
        final JSONObject text;

        Event(long second, long tag, JSONObject text) {
            this.second = second;
            this.tag = tag;
            this.text = text;
        }

        /** Newer than the position a client sends: a later second, or the same second and a later tag. */
        boolean after(long sinceSecond, long sinceTag) {
            return second > sinceSecond || (second == sinceSecond && tag > sinceTag);
        }
    }

    private static class Channel {
        final List<Event> events = new ArrayList<>();
        long lastTag = 0;
    }

    /** Publishes a message on a channel; a client polling it gets it at once. */
    public void publish(String channel, JSONObject text) {
        synchronized (channels) {
            Channel c = channels.computeIfAbsent(channel, k -> new Channel());
            c.events.add(new Event(now(), ++c.lastTag, text));
            channels.notifyAll();
        }
    }

    /** The time to start polling from, in the form the poll takes. */
    public static String httpDate(long second) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(second * 1000));
    }

    private static long parseHttpDate(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(text).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    private void poll(HttpExchange exchange) throws IOException {
        String channel = exchange.getRequestURI().getPath().substring("/sub/".length());
        Map<String, String> query = query(exchange);
        long sinceSecond = parseHttpDate(query.getOrDefault("time", ""));
        long sinceTag;
        try {
            sinceTag = Long.parseLong(query.getOrDefault("tag", ""));
        } catch (NumberFormatException e) {
            sinceTag = 0;
        }
        long deadline = System.currentTimeMillis() + pollTimeoutMillis;
        Event found = null;
        synchronized (channels) {
            if (sinceSecond == 0) {
                // No position yet: the news from now on, not the channel's past.
                Channel c = channels.get(channel);
                sinceSecond = now();
                sinceTag = c == null ? 0 : c.lastTag;
            }
            while (found == null && http != null) {
                Channel c = channels.get(channel);
                if (c != null) {
                    for (Event event : c.events) {
                        if (event.after(sinceSecond, sinceTag)) {
                            found = event;
                            break;
                        }
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (found != null || left <= 0) {
                    break;
                }
                try {
                    channels.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (found == null) {
            exchange.getResponseHeaders().set("Etag", String.valueOf(sinceTag));
            exchange.getResponseHeaders().set("Last-Modified", httpDate(sinceSecond));
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        try {
            JSONObject answer = new JSONObject().put("text", found.text)
                    .put("time", httpDate(found.second)).put("tag", String.valueOf(found.tag));
            respond(exchange, 200, answer.toString());
        } catch (JSONException e) {
            respond(exchange, 500, "");
        }
    }

    // ---- plumbing ----

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String randomString(int length) {
        String letters = "abcdefghkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(random.nextInt(letters.length())));
        }
        return text.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The text fields of a multipart/form-data body; its files go to the given map. */
    static JSONObject multipart(byte[] body, String type, Map<String, byte[]> uploaded) throws JSONException {
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        JSONObject fields = new JSONObject();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                uploaded.put(name, content);
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Stand-in server at " + server.baseUrl() + "; staff commands on this console");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                System.out.println(server.staff(line));
            }
        }
        TimeUnit.DAYS.sleep(365);
    }
}
