// Stand-in for the app's HTTPS backend (every host name in the app's URLs, see stubs/hosts): written for
// this project over the JDK's HttpsServer on 127.0.0.1:4403, with in-memory state seeded from
// stubs/server/seed.json (paths relative to the project root). Requests are POST forms (multipart for
// uploadimage); replies are JSON with an int `code` (200 = ok) and `errmsg`; GET serves stored files.
// Runs reach it with -Djdk.net.hosts.file=stubs/hosts and trust its certificate with
// -Djavax.net.ssl.trustStore=stubs/server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
// -Djavax.net.ssl.trustStoreType=PKCS12.
//
// Certificate (run from the project root; remove the two .p12 files first):
//   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 7300 -dname "CN=app-server.example" \
//     -ext "san=dns:app-server.example,dns:api.toyhub.example,dns:service.example,dns:server.example,dns:files.example,dns:api.service.example,dns:api.player-app.example,dns:api.example,dns:api-server.example,dns:media.player-app.example,dns:localhost,ip:127.0.0.1" \
//     -keystore stubs/server/keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit
//   keytool -exportcert -rfc -alias backend -keystore stubs/server/keystore.p12 -storepass changeit -file /tmp/backend.pem
//   keytool -importcert -noprompt -alias backend -file /tmp/backend.pem -keystore stubs/server/truststore.p12 -storetype PKCS12 -storepass changeit
package siyuplay.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final String DIR = "stubs/server/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String UPLOAD_URL = "https://files.example:4403/uploads/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static BackendServer running;

    /** A user as seeded (seed.json "users") and as changed by the app. */
    public static class User {
        public String token, userid, nickname, gender, age, imageUrl, email;
        public String playIdState, emailState, locationState;
        public List<String> bound = new ArrayList<>();
    }

    /** One feedback thread; images are upload names. */
    public static class Feedback {
        public String id, userid, content, time;
        public List<String> images = new ArrayList<>();
        public List<Reply> replies = new ArrayList<>();
    }

    public static class Reply {
        public String text, time;
        public boolean read;
    }

    /** One usercomplaints request; images are upload names. */
    public static class Complaint {
        public String userid, content, reportedUser;
        public List<String> images = new ArrayList<>();
    }

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Feedback> feedback = new ArrayList<>();
    private final List<Complaint> complaints = new ArrayList<>();
    private List<User> users;
    private JsonObject seed;
    private int counter;

    /** Starts the server once per JVM (class loader) and returns the running instance. */
    public static synchronized BackendServer start() {
        if (running == null) {
            try {
                running = new BackendServer();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
        return running;
    }

    private BackendServer() throws Exception {
        reset();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 4403), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        // The dispatcher thread inherits daemon status from the thread calling start(), so a daemon
        // starter keeps the server from holding the JVM open.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Test hook: drops all changes and loads seed.json again. */
    public synchronized void reset() {
        try {
            seed = JsonParser.parseString(Files.readString(Path.of(DIR + "seed.json"))).getAsJsonObject();
            users = gson.fromJson(seed.get("users"), new TypeToken<List<User>>() { }.getType());
            files.clear();
            feedback.clear();
            complaints.clear();
            for (JsonElement e : seed.getAsJsonArray("media")) {
                JsonObject m = e.getAsJsonObject();
                files.put(m.get("path").getAsString(), media(m));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Test/admin hook: a support reply to a feedback thread (unread until feedbackdetails). */
    public synchronized void reply(String feedbackId, String text) {
        for (Feedback f : feedback) {
            if (f.id.equals(feedbackId)) {
                Reply r = new Reply();
                r.text = text;
                r.time = LocalDateTime.now().format(TIME);
                f.replies.add(r);
                return;
            }
        }
        throw new IllegalArgumentException("no feedback " + feedbackId);
    }

    /** Test hook: the live seed ("app" answers query_app, "helpers" helperlist) until the next reset. */
    public synchronized JsonObject seed() {
        return seed;
    }

    public synchronized User user(String userid) {
        for (User u : users) {
            if (u.userid.equals(userid)) return u;
        }
        return null;
    }

    public synchronized List<Feedback> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<Complaint> complaints() {
        return new ArrayList<>(complaints);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] out;
            if (ex.getRequestMethod().equals("GET")) {
                synchronized (this) {
                    out = files.get(path.substring(1));
                }
                if (out == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", contentType(path));
            } else {
                JsonObject reply;
                synchronized (this) {
                    reply = ex.getRequestMethod().equals("POST") ? answer(path, ex.getRequestHeaders(), body) : null;
                }
                if (reply == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private JsonObject answer(String path, Headers headers, byte[] body) {
        if (path.equals("/software_management/query_app/")) {
            JsonObject app = seed.getAsJsonObject("app").deepCopy();
            JsonObject r = new JsonObject();
            r.addProperty("code", app.remove("app_name").getAsString().equals(form(body).get("app_name")) ? 200 : 4000);
            r.add("app_data", app);
            return r;
        }
        User u = null;
        for (User x : users) {
            if (x.token.equals(headers.getFirst("token"))) u = x;
        }
        if (u == null) return error(4001, "Invalid token");
        if (path.equals("/users/uploadimage/")) return upload(u, headers.getFirst("Content-Type"), body);
        Map<String, String> f = form(body);
        JsonObject r = ok("OK");
        String v;
        switch (path) {
            case "/users/replystatus/": {
                int unread = 0;
                for (Feedback fb : feedback) {
                    if (fb.userid.equals(u.userid)) {
                        for (Reply reply : fb.replies) if (!reply.read) unread++;
                    }
                }
                r.addProperty("total_unread", unread);
                return r;
            }
            case "/users/helperlist/":
                r.add("helper_data", seed.get("helpers"));
                return r;
            case "/users/personalinformation/": {
                JsonObject data = new JsonObject();
                data.addProperty("userid", u.userid);
                data.addProperty("age", u.age);
                data.addProperty("nickname", u.nickname);
                data.addProperty("image_url", u.imageUrl);
                data.addProperty("gender", u.gender);
                r.add("user_data", data);
                return r;
            }
            case "/users/editinformation/":
                if ((v = f.get("nickname")) != null && !v.isEmpty()) u.nickname = v;
                else if ((v = f.get("gender")) != null && v.matches("[012]")) u.gender = v;
                else if ((v = f.get("age")) != null && v.matches("\\d{4}-\\d{2}-\\d{2}")) u.age = v;
                else if ((v = f.get("image_name")) != null && files.containsKey("uploads/" + v)) u.imageUrl = UPLOAD_URL + v;
                else return error(4000, "Invalid parameter");
                return ok("Modified successfully");
            case "/users/feedback/": {
                if (f.getOrDefault("feedback_content", "").isEmpty()) return error(4000, "Feedback content is empty");
                Feedback fb = new Feedback();
                fb.id = String.valueOf(++counter);
                fb.userid = u.userid;
                fb.content = f.get("feedback_content");
                fb.time = LocalDateTime.now().format(TIME);
                fb.images = names(f.get("feedback_image"));
                feedback.add(fb);
                return ok("Submitted successfully");
            }
            case "/users/feedbacklist/": {
                JsonArray list = new JsonArray();
                for (int i = feedback.size() - 1; i >= 0; i--) {
                    Feedback fb = feedback.get(i);
                    if (!fb.userid.equals(u.userid)) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("feedback_id", fb.id);
                    o.addProperty("feedback_content", fb.content);
                    o.addProperty("reply_status", fb.replies.isEmpty() ? 0 : 1);
                    o.addProperty("recovery_time", fb.replies.isEmpty() ? fb.time : fb.replies.get(fb.replies.size() - 1).time);
                    o.addProperty("reading_status", fb.replies.stream().allMatch(x -> x.read) ? 1 : 0);
                    list.add(o);
                }
                r.add("backlist_data", list);
                return r;
            }
            case "/users/feedbackdetails/":
                for (Feedback fb : feedback) {
                    if (!fb.id.equals(f.get("feedback_id")) || !fb.userid.equals(u.userid)) continue;
                    JsonArray thread = new JsonArray();
                    JsonObject own = new JsonObject();
                    own.addProperty("is_custom", 0);
                    own.addProperty("feedback_content", fb.content);
                    own.addProperty("DateField", fb.time);
                    own.add("feedback_picture", urls(fb.images));
                    thread.add(own);
                    for (Reply reply : fb.replies) {
                        JsonObject o = new JsonObject();
                        o.addProperty("is_custom", 1);
                        o.addProperty("feedback_reply", reply.text);
                        o.addProperty("recovery_time", reply.time);
                        o.add("recovery_picture", new JsonArray());
                        thread.add(o);
                        reply.read = true;
                    }
                    r.add("backdetails_data", thread);
                    return r;
                }
                return error(4004, "Feedback does not exist");
            case "/users/setting_state/": {
                JsonObject state = new JsonObject();
                state.addProperty("play_id_state", u.playIdState);
                state.addProperty("email_state", u.emailState);
                state.addProperty("location_state", u.locationState);
                r.add("state_data", state);
                return r;
            }
            case "/users/usersettings/":
                if ((v = f.get("play_id_state")) != null && v.matches("[01]")) u.playIdState = v;
                else if ((v = f.get("email_state")) != null && v.matches("[01]")) u.emailState = v;
                else if ((v = f.get("location_state")) != null && v.matches("[01]")) u.locationState = v;
                else return error(4000, "Invalid parameter");
                return ok("Settings saved");
            case "/users/usercomplaints/": {
                if (f.getOrDefault("feedback_content", "").isEmpty()) return error(4000, "Please choose a reason");
                Complaint c = new Complaint();
                c.userid = u.userid;
                c.content = f.get("feedback_content");
                c.reportedUser = f.getOrDefault("report_users", "");
                c.images = names(f.get("feedback_image"));
                complaints.add(c);
                return ok("Report submitted");
            }
            case "/users/complaintoptions/":
                r.add("options_data", seed.get("complaint_options"));
                return r;
            case "/users/searchfriends/": {
                String email = f.get("email");
                String query = email != null ? email : f.getOrDefault("userid", "");
                if (query.isEmpty()) return error(4000, "Search content is empty");
                for (User x : users) {
                    if (email != null ? query.equalsIgnoreCase(x.email) : query.equals(x.userid)) {
                        JsonObject friend = new JsonObject();
                        friend.addProperty("userid", x.userid);
                        friend.addProperty("head_picture_url", x.imageUrl);
                        friend.addProperty("nickname", x.nickname);
                        r.add("friend_data", friend);
                        return r;
                    }
                }
                return error(4004, "User does not exist");
            }
            case "/users/bindingcodelist/": {
                JsonArray list = new JsonArray();
                for (String code : u.bound) {
                    JsonObject p = seed.getAsJsonObject("products")
                            .getAsJsonObject(seed.getAsJsonObject("codes").get(code).getAsString()).deepCopy();
                    p.addProperty("product_code", code);
                    p.addProperty("classic_mode", p.get("classic_mode").toString());
                    list.add(p);
                }
                r.add("product_codelist", list);
                return r;
            }
            case "/users/addcode/":
                v = f.getOrDefault("product_code", "");
                if (!seed.getAsJsonObject("codes").has(v)) return error(4002, "Product code does not exist");
                if (u.bound.contains(v)) return error(4003, "Device already bound");
                u.bound.add(v);
                return ok("Binding succeeded");
            case "/users/deleteproduct/":
                if (!u.bound.remove(f.getOrDefault("product_code", ""))) return error(4004, "Device not bound");
                return ok("Deleted successfully");
            case "/file_management/get_online_files/":
                r.add("data", seed.get("online_files"));
                return r;
            default:
                return null;
        }
    }

    /** Stores every multipart part named "image" under uploads/ and answers the generated names. */
    private JsonObject upload(User u, String contentType, byte[] body) {
        JsonArray names = new JsonArray();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b >= 0) {
            byte[] delimiter = ("\r\n--" + contentType.substring(b + 9).split(";")[0].replace("\"", ""))
                    .getBytes(StandardCharsets.ISO_8859_1);
            byte[] all = new byte[body.length + 2];
            all[0] = '\r';
            all[1] = '\n';
            System.arraycopy(body, 0, all, 2, body.length);
            Pattern extension = Pattern.compile("filename=\"[^\"]*\\.(\\w+)\"");
            int pos = indexOf(all, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = headEnd < 0 ? -1 : indexOf(all, delimiter, headEnd + 4);
                if (next < 0) break;
                String head = new String(all, start, headEnd - start, StandardCharsets.ISO_8859_1);
                if (head.contains("name=\"image\"")) {
                    Matcher m = extension.matcher(head);
                    String name = u.userid + "_" + (++counter) + "." + (m.find() ? m.group(1).toLowerCase() : "jpg");
                    files.put("uploads/" + name, Arrays.copyOfRange(all, headEnd + 4, next));
                    names.add(name);
                }
                pos = next;
            }
        }
        if (names.isEmpty()) return error(4000, "No image uploaded");
        JsonObject r = ok("Upload succeeded");
        r.add("image_name", names);
        return r;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static List<String> names(String joined) {
        List<String> list = new ArrayList<>();
        if (joined != null) {
            for (String s : joined.split(",")) if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    private static JsonArray urls(List<String> names) {
        JsonArray array = new JsonArray();
        for (String name : names) array.add(UPLOAD_URL + name);
        return array;
    }

    private static JsonObject ok(String message) {
        return error(200, message);
    }

    private static JsonObject error(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("errmsg", message);
        return r;
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "wav": return "audio/wav";
            default: return "application/octet-stream";
        }
    }

    /** Seed media: "text" (a page), "color" (a 64x64 PNG) or "tone_hz" + "seconds" (a mono 8 kHz WAV). */
    private static byte[] media(JsonObject m) throws IOException {
        if (m.has("text")) return m.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
        if (m.has("color")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(m.get("color").getAsString().substring(1), 16);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        int rate = 8000;
        int samples = rate * m.get("seconds").getAsInt();
        double hz = m.get("tone_hz").getAsDouble();
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return wav.array();
    }
}
