/*
 * Stands in for the SDK's login server: a JDK HttpServer on 127.0.0.1 (port 0) keeping devices, users
 * (uid, token, ticket, bound login types, channel user ids) and uploaded events in memory, answering
 * every request the SDK makes from that store. Channel tokens are checked with the DMM and Amazon
 * sign-in stand-ins. Replies are {"code":0,"message":"ok","data":{..}} or a non-zero code.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import standin.amazon.AmazonSignIn;
import standin.dmm.DmmSignIn;

public class SdkServer {
    // login type codes as the SDK numbers them
    public static final int GUEST = 1, GOOGLE = 3, FACEBOOK = 4, DMM = 6, STEAM = 7, AMAZON = 8, INHERIT = 100;

    /** A user of the store; a test may read or change its fields. */
    public static class Account {
        public String uid, token, ticket, nickname;
        public int type; // login type of its latest login
        /** Bound login type -> that channel's user id (the device id for GUEST), in binding order. */
        public final LinkedHashMap<Integer, String> bound = new LinkedHashMap<>();
        public boolean bindEnabled;
        public boolean authAllowed = true;
    }

    private static class Device {
        String guestUid, inheritCode;
    }

    private static class Fail extends RuntimeException {
        final int code;
        final List<Integer> boundTypes;

        Fail(int code, String message, List<Integer> boundTypes) {
            super(message);
            this.code = code;
            this.boundTypes = boundTypes;
        }

        Fail(int code, String message) {
            this(code, message, null);
        }
    }

    private final HashMap<String, Device> devices = new HashMap<>();
    private final LinkedHashMap<String, Account> users = new LinkedHashMap<>();
    private final ArrayList<JSONObject> events = new ArrayList<>();
    private final HashMap<String, Fail> failures = new HashMap<>();
    private final HashMap<String, Integer> hits = new HashMap<>();
    private final LinkedHashMap<Integer, Object[]> channels = new LinkedHashMap<>(); // type -> label, enabled, group
    private final LinkedHashMap<String, Object> flags = new LinkedHashMap<>();
    private final Random random = new Random();
    private List<String> hosts;
    private long clockOffset;
    private int serial;
    private HttpServer server;

    public SdkServer() {
        setChannel(GUEST, "Guest", true, "");
        setChannel(DMM, "DMM", true, "");
        setChannel(AMAZON, "Amazon", true, "");
        setChannel(GOOGLE, "Google", false, "games");
        setChannel(FACEBOOK, "Facebook", false, "");
        setChannel(STEAM, "Steam", false, "");
        setChannel(INHERIT, "Inherit code", false, "");
        setFlag("buttons_enabled", true);
        setFlag("mode", 1);
    }

    public SdkServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Shifts the server clock (GET /version) so the client's clock looks wrong. */
    public synchronized void setClockOffset(long ms) {
        clockOffset = ms;
    }

    /** Adds or changes a channel of the config; group "games" marks Google as the games channel. */
    public synchronized void setChannel(int type, String label, boolean enabled, String group) {
        channels.put(type, new Object[]{label, enabled, group == null ? "" : group});
    }

    /** Sets a top-level config value, e.g. auto_enabled, debug_enabled, allowed_list, extra, mode. */
    public synchronized void setFlag(String name, Object value) {
        flags.put(name, value);
    }

    /** The hosts the speed test tries; by default only this server. */
    public synchronized void setHosts(String... hosts) {
        this.hosts = Arrays.asList(hosts);
    }

    /** The next request to path fails with code (e.g. 1301 with bound types, 1302, 1303, 1304, 1000). */
    public synchronized void failNext(String path, int code, String message, int... boundTypes) {
        List<Integer> types = new ArrayList<>();
        for (int t : boundTypes) {
            types.add(t);
        }
        failures.put(path, new Fail(code, message, types.isEmpty() ? null : types));
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized Account user(String uid) {
        return users.get(uid);
    }

    public synchronized Account userByChannel(int type, String channelUserId) {
        for (Account a : users.values()) {
            if (channelUserId.equals(a.bound.get(type))) {
                return a;
            }
        }
        return null;
    }

    /** How many requests reached paths starting with prefix. */
    public synchronized int hits(String prefix) {
        int n = 0;
        for (Map.Entry<String, Integer> h : hits.entrySet()) {
            n += h.getKey().startsWith(prefix) ? h.getValue() : 0;
        }
        return n;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json";
        int status = 200;
        byte[] body;
        synchronized (this) {
            hits.merge(path, 1, Integer::sum);
            Map<String, String> p = params(ex);
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                type = "image/png";
                body = png(path);
            } else if (path.startsWith("/test/echo/")) {
                body = path.getBytes("UTF-8");
            } else if (path.equals("/version")) {
                body = json(map("version", "1", "time", System.currentTimeMillis() + clockOffset));
            } else {
                Map<String, Object> reply;
                try {
                    Fail fail = failures.remove(path);
                    if (fail != null) {
                        throw fail;
                    }
                    Object data = api(path, p);
                    reply = data == null ? null : map("code", 0, "message", "ok", "data", data);
                } catch (Fail f) {
                    reply = map("code", f.code, "message", f.getMessage());
                    if (f.boundTypes != null) {
                        reply.put("bound_types", f.boundTypes);
                    }
                } catch (Exception e) { // unreadable params
                    reply = map("code", 1000, "message", "bad request: " + e);
                }
                status = reply == null ? 404 : 200;
                body = reply == null ? "not found".getBytes("UTF-8") : json(reply);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Object api(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/config":
                return config();
            case "/api/device":
                String deviceId = newId("dev");
                devices.put(deviceId, new Device());
                return map("device_id", deviceId);
            case "/api/login/channel":
            case "/api/login/token":
                return issue(channelLogin(p, path.endsWith("channel")));
            case "/api/login/account":
                return issue(accountLogin(p));
            case "/api/login/refresh":
                return issue(session(p));
            case "/api/unbind":
                return map("bound_types", unbind(session(p), Integer.parseInt(p.get("login_type"))));
            case "/api/events": // a device may report before any login
                if (p.get("uid") == null) {
                    device(p.get("device_id"));
                } else {
                    session(p);
                }
                JSONArray list = new JSONArray(p.get("events"));
                int count = 0;
                for (int i = 0; i < list.length(); i++) {
                    if (list.optJSONObject(i) != null) {
                        events.add(list.getJSONObject(i));
                        count++;
                    }
                }
                return map("result", String.valueOf(count));
            case "/api/inherit_code":
                Device device = device(p.get("account"));
                if (device.inheritCode == null) {
                    device.inheritCode = Integer.toString(100000 + random.nextInt(900000)) + (char) ('A' + random.nextInt(26));
                }
                return map("code", device.inheritCode);
            case "/api/auth":
                return map("result", session(p).authAllowed ? "allowed" : "refused");
            default:
                return null;
        }
    }

    private Object config() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Object[]> c : channels.entrySet()) {
            String label = (String) c.getValue()[0];
            String image = url() + "/images/" + label.toLowerCase().replace(' ', '_');
            list.add(map("type", c.getKey(), "label", label, "enabled", c.getValue()[1], "group", c.getValue()[2],
                    "button", map("icon_enabled", true, "button_enabled", true, "icon_url", image + "_icon.png",
                            "button_url", image + "_button.png", "url", label, "color_name", label,
                            "color", String.format("#%06x", label.hashCode() & 0xffffff))));
        }
        List<String> hostList = hosts == null ? Arrays.asList(url()) : hosts;
        Map<String, Object> config = new LinkedHashMap<>(flags);
        config.put("channels", list);
        config.put("host_test", map("key", "hosts-" + Integer.toHexString(hostList.hashCode()), "hosts", hostList, "cache_seconds", 86400));
        config.put("base_url", url());
        return config;
    }

    private Device device(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            throw new Fail(1302, "unknown device");
        }
        return device;
    }

    private Account session(Map<String, String> p) {
        device(p.get("device_id"));
        Account a = users.get(p.get("uid"));
        if (a == null || !a.token.equals(p.get("token"))) {
            throw new Fail(1301, "login expired");
        }
        return a;
    }

    private Account newAccount(int type, String channelUserId) {
        Account a = new Account();
        a.uid = newId("u");
        a.nickname = "player" + serial;
        a.type = type;
        a.bound.put(type, channelUserId);
        users.put(a.uid, a);
        return a;
    }

    /** Logs in with a channel token; with uid and token (bind) the channel joins that user. */
    private Account channelLogin(Map<String, String> p, boolean mayBind) {
        device(p.get("device_id"));
        int type = Integer.parseInt(p.get("login_type"));
        String token = p.get("channel_token");
        if (type != DMM && type != AMAZON) {
            throw new Fail(1002, "login type not supported");
        }
        String channelUser = type == DMM ? DmmSignIn.service.userFor(token) : AmazonSignIn.service.userFor(token);
        if (channelUser == null) {
            throw new Fail(1000, "channel token rejected");
        }
        Account owner = userByChannel(type, channelUser);
        if (mayBind && p.get("uid") != null) {
            Account a = session(p);
            if (owner != null && owner != a) {
                throw new Fail(1005, "channel account is bound to another user");
            }
            a.bound.put(type, channelUser);
            owner = a;
        } else if (owner == null) {
            owner = newAccount(type, channelUser);
        }
        owner.type = type;
        return owner;
    }

    /** The stored user logs in again; without a uid the device's guest does, unless it is bound to channels. */
    private Account accountLogin(Map<String, String> p) {
        Device device = device(p.get("device_id"));
        String uid = p.get("uid");
        if (uid != null && !uid.isEmpty()) {
            return session(p);
        }
        Account guest = users.get(device.guestUid);
        if (guest == null) {
            guest = newAccount(GUEST, p.get("device_id"));
            device.guestUid = guest.uid;
        } else if (guest.bound.size() > 1 || !guest.bound.containsKey(GUEST)) {
            throw new Fail(1301, "the guest account is bound, log in with its channel", new ArrayList<>(guest.bound.keySet()));
        }
        guest.type = GUEST;
        return guest;
    }

    private List<Integer> unbind(Account a, int type) {
        if (type == GUEST) {
            throw new Fail(10005, "a guest login can't be unbound");
        }
        if (!a.bound.containsKey(type)) {
            throw new Fail(10002, "login type not bound");
        }
        if (a.bound.size() == 1) {
            throw new Fail(10004, "the only login of the account can't be unbound");
        }
        a.bound.remove(type);
        if (a.type == type) {
            a.type = a.bound.keySet().iterator().next();
        }
        return new ArrayList<>(a.bound.keySet());
    }

    private Object issue(Account a) {
        a.token = newId("tk");
        a.ticket = newId("tc");
        Map<String, Object> bindIds = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> b : a.bound.entrySet()) {
            bindIds.put(String.valueOf(b.getKey()), Arrays.asList(b.getValue()));
        }
        return map("uid", a.uid, "token", a.token, "ticket", a.ticket, "nickname", a.nickname, "type", a.type,
                "bound_types", new ArrayList<>(a.bound.keySet()), "bind_ids", bindIds, "bind_enabled", a.bindEnabled);
    }

    private String newId(String prefix) {
        return prefix + (++serial) + "-" + Integer.toHexString(random.nextInt());
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static byte[] json(Map<?, ?> map) throws IOException {
        return new JSONObject(map).toString().getBytes("UTF-8");
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    /** A small one-colour PNG. */
    private static byte[] png(String path) throws IOException {
        int width = path.contains("_button") ? 96 : 24;
        int[] pixels = new int[width * 24];
        Arrays.fill(pixels, path.hashCode() & 0xffffff);
        BufferedImage image = new BufferedImage(width, 24, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, 24, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
