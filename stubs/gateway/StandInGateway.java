/*
 * A plain stand-in for the game gateway, which cannot be reached from here. It is not the game's
 * server rebuilt: it keeps plain in-memory state, seeded from stubs/gateway-settings.json, and
 * answers each call the app makes (login, state, action and the room stream) with a reply of the
 * shape the app's code reads, computed from the calls it was given. HTTP and the WebSocket room
 * stream share one port through NanoWSD; it listens on 127.0.0.1 only. Run it alone with
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=gateway.StandInGateway -Dexec.args=8642
 * A wrong password is answered with 403: the JVM's HttpURLConnection drops the body of a 401
 * answer to a streamed POST, so the app would never see the error text of a 401 at login.
 */
package gateway;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocket;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each HTTP call runs under the gateway's monitor in a fixed order. First, tick brings bubbles,
 * flames, battles and speech up to the current time. Then the login, state or action handler reads
 * or changes the shared accounts, tokens, rooms and messages. Finally, flush pushes each room that
 * either step marked dirty to its open streams. A room stream takes the bearer's room once when it
 * opens and answers each input through the same act dispatch. The clock thread's beat repeats tick
 * and flush every 200 ms and resends scenes a stream has not had lately.
 */
public final class StandInGateway {
    private static final String BASE = "/mobile/v1/", JSON = "application/json; charset=UTF-8";
    /** Battle grid size and the cells where seats 1..8 start a battle (column, row). */
    private static final int W = 15, H = 13;
    private static final int[][] START = {{1, 1}, {13, 11}, {13, 1}, {1, 11}, {7, 1}, {7, 11}, {1, 6}, {13, 6}};
    private static final int[] DX = {1, 0, -1, 0}, DY = {0, -1, 0, 1};

    /** A failed call: the HTTP status and the short error text the app shows. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** One account of the settings file and what its player did since the start. */
    static final class Account {
        String name, password, nickname, token = "";
        long sugar, qcoins;
        boolean diamond;
        int role, channel, room;
        List<Integer> maps = new ArrayList<>();
        final Map<Integer, Integer> owned = new TreeMap<>();
        /** Worn items per role: role → {slot: item}. */
        final Map<Integer, JSONObject> loadouts = new HashMap<>();
        JSONObject forge, profile;
        final Map<String, JSONObject> quotes = new HashMap<>();
        /** Lines said while an actor was in the room, per actor, and while both were there. */
        final Map<String, Integer> lines = new HashMap<>();
        int together;

        JSONObject loadout(int forRole) { return loadouts.computeIfAbsent(forRole, r -> new JSONObject()); }
    }

    /** A seat holder: a signed-in player or an invited actor ("l" or "light"). */
    static final class Member {
        Account account;
        String actor, name, epoch;
        int seat, role, direction = 3, team, placed;
        double x, y;
        boolean moving, ready;
        long movedAt, ack, spokeAt, speechId;
        String speech = "";
        JSONArray slots = new JSONArray();
        final Set<Long> taps = new HashSet<>();

        String key() { return actor != null ? "ai:" + actor : account.name; }
    }

    static final class Room {
        int id, channel, owner, background, map;
        String name, password;
        boolean chat, preset;
        final Member[] seats = new Member[9];
        final List<JSONObject> bubbles = new ArrayList<>();
        Battle battle;
        /** The last battle's settlement per account, shown until the next battle starts. */
        final Map<String, JSONObject> settlement = new HashMap<>();
    }

    static final class Battle {
        long game, started, cue;
        int map;
        final List<Integer> pickups = new ArrayList<>(), kinds = new ArrayList<>();
        /** Bursts still burning: {cells, tiles, until}. */
        final List<JSONObject> flames = new ArrayList<>();
        final JSONArray audio = new JSONArray();
    }

    private final Server server;
    private final JSONObject settings;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final TreeMap<Integer, Room> rooms = new TreeMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<Stream> streams = new ArrayList<>();
    private final Set<Room> dirty = new LinkedHashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "stand-in-clock");
        thread.setDaemon(true);
        return thread;
    });
    /** Set by cutStreams: room stream upgrades are refused, so the app keeps to HTTP. */
    private boolean refuseStreams;
    private long nextMessage, nextEpoch, nextGame, nextBubble, nextQuote;
    private int nextRoom = 1;

    private StandInGateway(int port, JSONObject settings) throws JSONException {
        server = new Server(port);
        this.settings = settings;
        JSONArray list = settings.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject from = list.getJSONObject(i);
            Account a = new Account();
            a.name = from.getString("account"); a.password = from.getString("password");
            a.nickname = from.getString("nickname"); a.sugar = from.optLong("sugar"); a.qcoins = from.optLong("qcoins");
            a.diamond = from.optBoolean("purple_diamond"); a.role = from.optInt("role", 1);
            JSONObject owned = from.optJSONObject("owned"), loadouts = from.optJSONObject("loadouts");
            for (String item : owned == null ? Set.<String>of() : owned.keySet()) a.owned.put(Integer.valueOf(item), owned.getInt(item));
            for (String role : loadouts == null ? Set.<String>of() : loadouts.keySet())
                a.loadouts.put(Integer.valueOf(role), new JSONObject(loadouts.getJSONObject(role).toString()));
            a.forge = from.has("forge") ? from.getJSONObject("forge") : new JSONObject();
            accounts.put(a.name, a);
        }
        JSONArray preset = settings.getJSONArray("rooms");
        for (int i = 0; i < preset.length(); i++) {
            JSONObject from = preset.getJSONObject(i);
            Room r = newRoom(from.getInt("channel"), from.getString("name"), from.optBoolean("chat"));
            r.password = from.optString("password", ""); r.background = from.optInt("background"); r.preset = true;
        }
    }

    /** Reads stubs/gateway-settings.json from the working directory and listens on port (0: a free one). */
    public static StandInGateway start(int port) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs", "gateway-settings.json")), StandardCharsets.UTF_8);
        StandInGateway gateway;
        try { gateway = new StandInGateway(port, new JSONObject(text)); }
        catch (JSONException e) { throw new IOException("stubs/gateway-settings.json: " + e.getMessage(), e); }
        gateway.server.start(60_000, true);
        gateway.clock.scheduleWithFixedDelay(gateway::beat, 200, 200, TimeUnit.MILLISECONDS);
        return gateway;
    }

    /** The address the app takes as its launch-intent extra "gateway". */
    public String base() { return "http://127.0.0.1:" + server.getListeningPort() + BASE; }

    public void stop() {
        clock.shutdownNow();
        server.stop();
    }

    /** Closes every room stream and, while refuse holds, refuses new ones (a lost stream). */
    public synchronized void cutStreams(boolean refuse) {
        refuseStreams = refuse;
        for (Stream s : new ArrayList<>(streams)) s.shut();
    }

    public static void main(String[] args) throws Exception {
        StandInGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("Stand-in gateway at " + gateway.base());
        new CountDownLatch(1).await();
    }

    // ---- HTTP ----

    /** HTTP and WebSocket on one port, loopback only; every call is handled under the gateway's lock. */
    private final class Server extends NanoWSD {
        Server(int port) { super("127.0.0.1", port); }

        @Override public Response serve(IHTTPSession session) {
            if (isWebsocketRequested(session)) {
                synchronized (StandInGateway.this) {
                    try {
                        if (refuseStreams) throw new Fail(503, "房间实时通道暂不可用");
                        Account a = bearer(session);
                        int room = Integer.parseInt(session.getParms().getOrDefault("room", "0"));
                        if (!session.getUri().equals(BASE + "room") || room <= 0 || room != a.room)
                            throw new Fail(409, "已不在这个房间");
                    } catch (Fail f) {
                        return reply(f.status, error(f.getMessage()));
                    } catch (NumberFormatException f) {
                        return reply(400, error("房间编号无效"));
                    }
                }
            }
            return super.serve(session);
        }

        @Override protected Response serveHttp(IHTTPSession session) {
            String uri = session.getUri();
            String endpoint = uri.startsWith(BASE) ? uri.substring(BASE.length()) : "";
            try {
                JSONObject body = session.getMethod() == Method.POST ? body(session) : null;
                synchronized (StandInGateway.this) {
                    long now = System.currentTimeMillis();
                    tick(now);
                    try {
                        if (endpoint.equals("login") && body != null) return reply(200, login(session, body));
                        if (endpoint.equals("state") && body == null)
                            return reply(200, state(bearer(session), Long.parseLong(session.getParms().getOrDefault("after", "0")), now));
                        if (endpoint.equals("action") && body != null) return reply(200, act(bearer(session), body, now));
                        return reply(404, error("没有这个接口"));
                    } finally {
                        flush(now);
                    }
                }
            } catch (Fail f) {
                return reply(f.status, error(f.getMessage()));
            } catch (JSONException | NumberFormatException | IOException f) {
                return reply(400, error("请求格式错误"));
            }
        }

        @Override protected WebSocket openWebSocket(IHTTPSession session) { return new Stream(session); }
    }

    private static JSONObject body(IHTTPSession session) throws IOException, JSONException {
        int length = Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"));
        byte[] data = new byte[length];
        InputStream in = session.getInputStream();
        for (int read = 0, count; read < length; read += count)
            if ((count = in.read(data, read, length - read)) < 0) throw new IOException("short body");
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    private static Response reply(int status, JSONObject body) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.lookup(status), JSON, body.toString());
    }

    private static JSONObject error(String text) {
        try { return new JSONObject().put("error", text); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private Account bearer(IHTTPSession session) {
        String header = session.getHeaders().getOrDefault("authorization", "");
        Account a = header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (a == null) throw new Fail(401, "登录状态已过期，请重新登录");
        return a;
    }

    private JSONObject login(IHTTPSession session, JSONObject in) throws JSONException {
        Account a = accounts.get(in.optString("account"));
        if (a == null || !a.password.equals(in.optString("password"))) throw new Fail(403, "账号或密码不正确");
        endSession(a);
        StringBuilder token = new StringBuilder();
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        for (int i = 0; i < 32; i++) token.append(letters.charAt(random.nextInt(letters.length())));
        a.token = token.toString();
        tokens.put(a.token, a);
        a.maps = new ArrayList<>();
        for (String id : session.getHeaders().getOrDefault("x-torletor-battle-maps", "").split(","))
            if (id.trim().matches("\\d+")) a.maps.add(Integer.valueOf(id.trim()));
        JSONObject out = new JSONObject().put("token", a.token).put("nickname", a.nickname)
            .put("channels", settings.getJSONArray("channels")).put("room_stream", 1);
        if (a.channel > 0) out.put("resumed", true);
        return out;
    }

    /** Ends the account's token and closes its room streams (a new login or a logout). */
    private void endSession(Account a) {
        tokens.remove(a.token);
        a.token = "";
        for (Stream s : new ArrayList<>(streams)) if (s.account == a) s.shut();
    }

    // ---- state ----

    private JSONObject state(Account a, long after, long now) throws JSONException {
        JSONObject out = new JSONObject().put("channel", a.channel).put("room", a.room);
        JSONArray lines = new JSONArray();
        long cursor = after;
        for (JSONObject m : messages) {
            if (m.getInt("channel") != a.channel || m.getInt("room") != a.room) continue;
            cursor = Math.max(cursor, m.getLong("id"));
            if (m.getLong("id") > after) lines.put(new JSONObject().put("id", m.getLong("id"))
                .put("from", m.getString("from")).put("text", m.getString("text")));
        }
        while (lines.length() > 100) lines.remove(0);
        out.put("cursor", cursor).put("messages", lines);
        Room r = rooms.get(a.room);
        if (r == null) {
            JSONArray list = new JSONArray(), online = new JSONArray();
            for (Room each : rooms.values()) if (each.channel == a.channel)
                list.put(new JSONObject().put("id", each.id).put("name", each.name).put("locked", !each.password.isEmpty()));
            for (Account each : accounts.values()) if (!each.token.isEmpty() && each.channel == a.channel)
                online.put(player(each.nickname, "", each.diamond));
            out.put("rooms", list).put("online_players", online);
        } else {
            JSONArray members = new JSONArray();
            for (Member m : r.seats) if (m != null)
                members.put(player(m.name, m.actor == null ? "" : m.actor, m.account != null && m.account.diamond));
            out.put("members", members).put("scene", scene(r, seat(r, a), now));
        }
        if (a.channel == 2) out.put(a.profile == null ? "profile_required" : "profile", a.profile == null ? true : a.profile);
        return out;
    }

    /** Whether a settings list of {id, …} rows has a row with this id. */
    private static boolean listed(JSONArray rows, int id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getInt("id") == id) return true;
        return false;
    }

    private static JSONObject player(String name, String badge, boolean diamond) throws JSONException {
        return new JSONObject().put("name", name).put("ai_badge", badge).put("purple_diamond", diamond);
    }

    // ---- actions ----

    private JSONObject act(Account a, JSONObject in, long now) throws JSONException {
        String op = in.optString("op");
        switch (op) {
            case "logout": leave(a, now); a.channel = 0; endSession(a); return new JSONObject();
            case "channel": {
                int channel = in.optInt("channel");
                if (!listed(settings.getJSONArray("channels"), channel)) throw new Fail(404, "没有这个频道");
                leave(a, now); a.channel = channel;
                return state(a, 0, now);
            }
            case "say": return say(a, in.optString("text").trim(), now);
            case "profile": {
                if (in.optString("relation").trim().isEmpty()) throw new Fail(400, "请填写和月、L 的关系");
                a.profile = new JSONObject();
                for (String key : new String[]{"relation", "notes", "l_address", "light_address"})
                    a.profile.put(key, in.optString(key).trim());
                return state(a, 0, now);
            }
            case "actor_profile": {
                String actor = in.optString("actor");
                if (!settings.getJSONObject("actors").has(actor)) throw new Fail(404, "没有这个角色");
                String stage = a.profile == null ? "初识" : a.profile.getString("relation");
                return new JSONObject().put("stage", stage).put("scores", new JSONObject()
                    .put("to_partner", a.together * 2).put("from_partner", a.together * 2)
                    .put("to_viewer", a.lines.getOrDefault(actor, 0) * 3 + (a.profile == null ? 0 : 10)));
            }
            case "shop": case "wardrobe": return catalogue(a, in, op.equals("wardrobe"));
            case "shop_quote": return quote(a, in);
            case "shop_buy": return buy(a, in);
            case "wear": case "unwear": return wear(a, in, op.equals("wear"), now);
            default: break;
        }
        if (a.channel == 0) throw new Fail(409, "请先选择频道");
        switch (op) {
            case "create": {
                leave(a, now);
                String name = in.optString("text").trim();
                Room r = newRoom(a.channel, name.isEmpty() ? "新房间" : name, in.optBoolean("chat"));
                enter(r, a, now);
                return state(a, 0, now);
            }
            case "join": {
                Room r = rooms.get(in.optInt("room"));
                if (r == null || r.channel != a.channel) throw new Fail(404, "房间不存在或已解散");
                if (r.id == a.room) return state(a, 0, now);
                if (!r.password.isEmpty() && !r.password.equals(in.optString("password"))) throw new Fail(403, "房间密码不正确");
                if (r.battle != null) throw new Fail(403, "房间正在对局中");
                if (free(r) == 0) throw new Fail(403, "房间已满");
                leave(a, now);
                enter(r, a, now);
                return state(a, 0, now);
            }
            case "leave": leave(a, now); return state(a, 0, now);
            default: break;
        }
        Room r = rooms.get(a.room);
        Member m = r == null ? null : seat(r, a);
        if (m == null || in.optInt("room", r.id) != r.id) throw new Fail(409, "已不在这个房间");
        if (!in.optString("epoch").isEmpty() && !in.optString("epoch").equals(m.epoch)) throw new Fail(409, "房间状态已更新，请重试");
        dirty.add(r);
        switch (op) {
            case "invite": {
                String actor = in.optString("actor");
                JSONObject who = settings.getJSONObject("actors").optJSONObject(actor);
                if (a.channel != 2 || who == null) throw new Fail(403, "这里不能邀请");
                for (Member each : r.seats) if (each != null && actor.equals(each.actor)) throw new Fail(403, who.getString("name") + " 已在房间里");
                if (free(r) == 0) throw new Fail(403, "房间已满");
                Member ai = new Member();
                ai.actor = actor; ai.name = who.getString("name"); ai.role = who.getInt("role");
                seatMember(r, ai, now);
                return state(a, 0, now);
            }
            case "ready": case "unready":
                if (r.chat) throw new Fail(403, "聊天室不用准备");
                m.ready = op.equals("ready");
                return state(a, 0, now);
            case "team":
                if (in.optInt("team") < 1 || in.optInt("team") > 8) throw new Fail(400, "队伍无效");
                m.team = in.optInt("team");
                return state(a, 0, now);
            case "map":
                if (r.owner != m.seat || r.chat) throw new Fail(403, "只有房主可以选择地图");
                if (!a.maps.contains(in.optInt("map_id"))) throw new Fail(403, "没有这张地图");
                r.map = in.optInt("map_id");
                return state(a, 0, now);
            case "start":
                if (r.owner != m.seat || r.chat) throw new Fail(403, "只有房主可以开始");
                if (r.battle != null) throw new Fail(409, "对局已经开始");
                for (Member each : r.seats)
                    if (each != null && each != m && each.actor == null && !each.ready) throw new Fail(403, "还有玩家没有准备");
                if (!a.maps.contains(r.map)) throw new Fail(403, "请先选择地图");
                startBattle(r, now);
                return state(a, 0, now);
            case "roles": {
                JSONArray roles = settings.getJSONArray("roles");
                return new JSONObject().put("roles", roles).put("current", a.role);
            }
            case "role": {
                if (r.battle != null) throw new Fail(403, "对局中不能换角色");
                if (!listed(settings.getJSONArray("roles"), in.optInt("role"))) throw new Fail(404, "没有这个角色");
                a.role = m.role = in.optInt("role");
                return new JSONObject();
            }
            default: return motion(r, m, op, in, now);
        }
    }

    private JSONObject say(Account a, String text, long now) throws JSONException {
        if (a.channel == 0) throw new Fail(409, "请先选择频道");
        if (text.isEmpty()) throw new Fail(400, "消息不能为空");
        JSONObject line = new JSONObject().put("id", ++nextMessage).put("channel", a.channel).put("room", a.room)
            .put("from", a.nickname).put("text", text);
        messages.add(line);
        Room r = rooms.get(a.room);
        if (r != null) {
            Member m = seat(r, a);
            m.speech = text; m.speechId = nextMessage; m.spokeAt = now;
            int actors = 0;
            for (Member each : r.seats) if (each != null && each.actor != null) {
                a.lines.merge(each.actor, 1, Integer::sum);
                actors++;
            }
            if (actors == 2) a.together++;
            dirty.add(r);
        }
        return state(a, 0, now);
    }

    // ---- shop and wardrobe ----

    private JSONObject catalogue(Account a, JSONObject in, boolean owned) throws JSONException {
        String query = in.optString("query").trim(), category = in.optString("category");
        JSONArray shop = settings.getJSONArray("shop"), roles = settings.getJSONArray("roles");
        JSONArray all = new JSONArray(), categories = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        JSONObject loadout = a.loadout(a.role);
        for (int i = 0; i < shop.length(); i++) {
            JSONObject entry = shop.getJSONObject(i);
            int item = entry.getInt("item"), count = a.owned.getOrDefault(item, 0);
            if (!owned || count > 0) seen.add(entry.getString("category"));
            if (owned && count == 0 || !entry.getString("name").contains(query)
                || !category.isEmpty() && !category.equals(entry.getString("category"))) continue;
            all.put(new JSONObject().put("item", item).put("commodity", entry.getInt("commodity"))
                .put("name", entry.getString("name")).put("description", entry.optString("description"))
                .put("slot", entry.getString("slot")).put("quantity", entry.optInt("quantity", 1))
                .put("sugar", entry.optLong("sugar")).put("qcoins", entry.optLong("qcoins")).put("owned", count)
                .put("compatible", !entry.getString("slot").isEmpty())
                .put("equipped", loadout.optInt(entry.getString("slot")) == item).put("collected", false));
        }
        if (!owned) {
            seen.add("role");
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.getJSONObject(i);
                if (role.getString("name").contains(query) && (category.isEmpty() || category.equals("role")))
                    all.put(new JSONObject().put("preview_role", role.getInt("id")).put("name", role.getString("name")));
            }
        }
        for (String each : seen) categories.put(each);
        int pages = (all.length() + 7) / 8, page = Math.max(0, in.optInt("page"));
        JSONArray items = new JSONArray();
        for (int i = page * 8; i < Math.min(all.length(), page * 8 + 8); i++) items.put(all.get(i));
        return new JSONObject().put("page", page).put("pages", pages).put("sugar", a.sugar).put("qcoins", a.qcoins)
            .put("categories", categories).put("role", a.role).put("loadout", loadout).put("forge", a.forge)
            .put("items", items);
    }

    private JSONObject shopEntry(String key, long value) throws JSONException {
        JSONArray shop = settings.getJSONArray("shop");
        for (int i = 0; i < shop.length(); i++) if (shop.getJSONObject(i).getLong(key) == value) return shop.getJSONObject(i);
        throw new Fail(404, "没有这件商品");
    }

    private JSONObject quote(Account a, JSONObject in) throws JSONException {
        JSONObject entry = shopEntry("commodity", in.optLong("commodity"));
        String payment = in.optString("payment");
        if (!payment.equals("sugar") && !payment.equals("qcoin")) throw new Fail(400, "支付方式无效");
        long price = entry.optLong(payment.equals("sugar") ? "sugar" : "qcoins");
        if (price <= 0) throw new Fail(403, "这件商品不能用这种方式购买");
        String token = "q" + (++nextQuote) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        JSONObject q = new JSONObject().put("quote", token).put("payment", payment).put("name", entry.getString("name"))
            .put("quantity", entry.optInt("quantity", 1)).put("price", price);
        a.quotes.put(token, new JSONObject(q.toString()).put("item", entry.getInt("item")));
        return q;
    }

    private JSONObject buy(Account a, JSONObject in) throws JSONException {
        JSONObject q = a.quotes.get(in.optString("quote"));
        if (q == null) throw new Fail(404, "购买确认单已失效，请重新选购");
        boolean sugar = q.getString("payment").equals("sugar");
        long price = q.getLong("price");
        if ((sugar ? a.sugar : a.qcoins) < price) throw new Fail(403, sugar ? "糖币不足" : "Q币不足");
        if (sugar) a.sugar -= price; else a.qcoins -= price;
        a.owned.merge(q.getInt("item"), q.getInt("quantity"), Integer::sum);
        a.quotes.remove(in.optString("quote"));
        return new JSONObject();
    }

    private JSONObject wear(Account a, JSONObject in, boolean on, long now) throws JSONException {
        int item = in.optInt("item");
        String slot = shopEntry("item", item).getString("slot");
        if (a.owned.getOrDefault(item, 0) <= 0) throw new Fail(403, "还没有这件装扮");
        JSONObject loadout = a.loadout(in.optInt("wear_role", a.role));
        if (on) loadout.put(slot, item);
        else if (loadout.optInt(slot) == item) loadout.remove(slot);
        if (rooms.containsKey(a.room)) dirty.add(rooms.get(a.room));
        return new JSONObject();
    }

    // ---- rooms ----

    private Room newRoom(int channel, String name, boolean chat) {
        Room r = new Room();
        r.id = nextRoom++; r.channel = channel; r.name = name; r.chat = chat; r.password = "";
        rooms.put(r.id, r);
        return r;
    }

    private static int free(Room r) {
        for (int seat = 1; seat <= 8; seat++) if (r.seats[seat] == null) return seat;
        return 0;
    }

    private static Member seat(Room r, Account a) {
        for (Member m : r.seats) if (m != null && m.account == a) return m;
        return null;
    }

    private void enter(Room r, Account a, long now) {
        Member m = new Member();
        m.account = a; m.name = a.nickname; m.role = a.role;
        seatMember(r, m, now);
        a.room = r.id;
        boolean players = false;
        for (Member each : r.seats) players |= each != null && each != m && each.actor == null;
        if (!players) r.owner = m.seat;
        if (r.map == 0 && !a.maps.isEmpty()) r.map = a.maps.get(0);
    }

    private void seatMember(Room r, Member m, long now) {
        m.seat = free(r); m.team = m.seat; m.epoch = epoch(r);
        r.seats[m.seat] = m;
        home(r, m, now);
        dirty.add(r);
    }

    /** Puts a member back at its seat's place in the room. */
    private static void home(Room r, Member m, long now) {
        int column = (m.seat - 1) % 4;
        m.x = r.chat ? 90 + column * 100 : 80 + column * 110;
        m.y = r.chat ? (m.seat <= 4 ? 250 : 380) : (m.seat <= 4 ? 200 : 290);
        m.moving = false; m.direction = 3; m.movedAt = now;
    }

    private String epoch(Room r) { return r.id + "." + (++nextEpoch) + "." + Integer.toString(random.nextInt(1 << 20), 36); }

    private void leave(Account a, long now) {
        Room r = rooms.get(a.room);
        a.room = 0;
        if (r == null) return;
        Member m = seat(r, a);
        if (m != null) r.seats[m.seat] = null;
        r.settlement.remove(a.name);
        dirty.add(r);
        Member heir = null;
        for (Member each : r.seats) if (each != null && each.actor == null && heir == null) heir = each;
        if (heir == null) {
            Arrays.fill(r.seats, null);
            r.battle = null; r.bubbles.clear(); r.settlement.clear();
            if (!r.preset) rooms.remove(r.id);
        } else if (m != null && r.owner == m.seat) r.owner = heir.seat;
    }

    // ---- room motion ----

    private JSONObject motion(Room r, Member m, String op, JSONObject in, long now) throws JSONException {
        long seq = in.optLong("seq");
        JSONObject out = new JSONObject();
        switch (op) {
            case "scene": case "pulse": break;
            case "move": case "bubble": {
                if (seq > m.ack || op.equals("bubble") && !m.taps.contains(seq)) {
                    JSONArray runs = in.optJSONArray("walk");
                    for (int i = 0; runs != null && i < runs.length(); i++)
                        walk(r, m, runs.getJSONObject(i).optInt("d"), runs.getJSONObject(i).optInt("px"));
                    m.direction = Math.max(0, Math.min(3, in.optInt("direction", m.direction)));
                    m.moving = in.optBoolean("moving");
                    m.movedAt = now;
                }
                if (op.equals("bubble")) out.put("tap_status", m.taps.contains(seq) ? "repeated" : "placed");
                if (op.equals("bubble") && m.taps.add(seq)) bubble(r, m, seq, now);
                break;
            }
            case "item": {
                if (r.battle == null) throw new Fail(409, "对局尚未开始");
                JSONObject slot = m.slots.optJSONObject(in.optInt("slot", -1));
                if (slot == null || slot.optInt("count") <= 0 || slot.optInt("action") != in.optInt("item"))
                    throw new Fail(409, "这一格已经没有道具");
                slot.put("count", slot.getInt("count") - 1);
                if (slot.getInt("count") == 0) slot.put("action", 0);
                break;
            }
            case "background":
                if (!r.chat || r.owner != m.seat) throw new Fail(403, "只有聊天室房主可以更换场景");
                if (in.optInt("background", -1) < 0 || in.optInt("background") > 15) throw new Fail(400, "场景无效");
                r.background = in.getInt("background");
                break;
            default: throw new Fail(400, "不支持的操作");
        }
        m.ack = Math.max(m.ack, seq);
        return out.put("scene", scene(r, m, now));
    }

    /** Walk bounds [l, t, r, b]: the battle grid's cell centres, or the room floor. */
    private static int[] bounds(Room r) {
        if (r.battle != null) return new int[]{20, 20, W * 40 - 20, H * 40 - 20};
        return r.chat ? new int[]{30, 110, 470, 470} : new int[]{30, 150, 470, 330};
    }

    /** Moves a member px pixels in direction d, stopped at the bounds; in battle it takes pickups. */
    private void walk(Room r, Member m, int d, int px) throws JSONException {
        if (d < 0 || d > 3) return;
        int[] b = bounds(r);
        for (int i = 0; i < Math.min(px, 2000); i++) {
            double x = m.x + DX[d], y = m.y + DY[d];
            if (x < b[0] || x > b[2] || y < b[1] || y > b[3]) break;
            m.x = x; m.y = y;
            Battle battle = r.battle;
            int at = battle == null ? -1 : battle.pickups.indexOf(cell(m.x, m.y));
            if (at < 0) continue;
            int kind = battle.kinds.remove(at);
            battle.pickups.remove(at);
            JSONObject target = null;
            for (int s = 0; s < m.slots.length() && target == null; s++)
                if (m.slots.getJSONObject(s).getInt("action") == kind) target = m.slots.getJSONObject(s);
            for (int s = 0; s < m.slots.length() && target == null; s++)
                if (m.slots.getJSONObject(s).getInt("count") == 0) target = m.slots.getJSONObject(s).put("action", kind);
            if (target != null) target.put("count", target.getInt("count") + 1);
            cue(battle, "pickup");
        }
    }

    private static int cell(double x, double y) { return (int) (y / 40) * W + (int) (x / 40); }

    private void bubble(Room r, Member m, long seq, long now) throws JSONException {
        long ttl = settings.getJSONObject("battle").getLong("bubble_ttl_ms");
        double x = m.x, y = m.y;
        if (r.battle != null) { int cell = cell(x, y); x = cell % W * 40 + 20; y = cell / W * 40 + 20; }
        JSONObject b = new JSONObject().put("id", "b" + (++nextBubble)).put("seat", m.seat).put("tap_seq", seq)
            .put("x", x).put("y", y).put("born", now).put("ttl_ms", ttl).put("style", 0).put("effect", 0).put("color", -1);
        JSONObject loadout = m.account.loadout(m.role);
        if (loadout.has("bomb")) {
            JSONObject forged = m.account.forge.optJSONObject(String.valueOf(loadout.getInt("bomb")));
            b.put("style", shopEntry("item", loadout.getInt("bomb")).optInt("style"));
            if (forged != null) b.put("effect", forged.optInt("effect")).put("color", forged.optInt("color", -1));
        }
        r.bubbles.add(b);
        m.placed++;
        if (r.battle != null) cue(r.battle, "pop");
    }

    private static void cue(Battle b, String name) throws JSONException { b.audio.put(new JSONObject().put("seq", ++b.cue).put("cue", name)); }

    // ---- battle ----

    private void startBattle(Room r, long now) throws JSONException {
        JSONObject rules = settings.getJSONObject("battle");
        Battle b = new Battle();
        b.game = ++nextGame; b.started = now; b.map = r.map;
        r.battle = b;
        r.bubbles.clear();
        r.settlement.clear();
        Set<Integer> taken = new HashSet<>();
        for (Member m : r.seats) if (m != null) {
            int[] start = START[m.seat - 1];
            m.x = start[0] * 40 + 20; m.y = start[1] * 40 + 20; m.moving = false; m.movedAt = now;
            m.epoch = epoch(r); m.ready = false; m.placed = 0;
            m.slots = new JSONArray();
            for (int s = 0; s < 7; s++) m.slots.put(new JSONObject().put("action", 0).put("count", 0));
            JSONArray given = rules.optJSONArray("start_slots");
            for (int s = 0; given != null && s < Math.min(7, given.length()); s++)
                m.slots.put(s, new JSONObject(given.getJSONObject(s).toString()));
            taken.add(cell(m.x, m.y));
        }
        // Pickups lie two cells beside each start cell, on the side towards the middle of the grid.
        JSONArray kinds = rules.getJSONArray("pickup_kinds");
        for (Member m : r.seats) if (m != null) {
            int column = (int) (m.x / 40) + ((int) (m.x / 40) < W / 2 ? 2 : -2), spot = (int) (m.y / 40) * W + column;
            if (taken.add(spot)) { b.pickups.add(spot); b.kinds.add(kinds.getInt((int) ((b.game + m.seat) % kinds.length()))); }
        }
    }

    private void endBattle(Room r, long now) throws JSONException {
        Battle b = r.battle;
        int best = 0, leaders = 0;
        for (Member m : r.seats) if (m != null && m.actor == null) best = Math.max(best, m.placed);
        for (Member m : r.seats) if (m != null && m.actor == null && m.placed == best) leaders++;
        for (Member m : r.seats) if (m != null) {
            m.epoch = epoch(r);
            home(r, m, now);
            if (m.actor != null) continue;
            int outcome = m.placed < best ? 0 : leaders == 1 && best > 0 ? 2 : 1;
            long points = m.placed * 10L + outcome * 20L, money = m.placed * 5L + outcome * 10L;
            m.account.sugar += money;
            r.settlement.put(m.account.name, new JSONObject().put("room", r.id).put("game", b.game)
                .put("outcome", outcome).put("rewards_saved", true).put("points", points).put("money", money)
                .put("audio", new JSONArray(b.audio.toString())));
        }
        r.battle = null;
        r.bubbles.clear();
    }

    /** Advances time: bubbles burst or go, flames die down, a battle past its length ends. */
    private void tick(long now) throws JSONException {
        long length = settings.getJSONObject("battle").getLong("length_ms");
        for (Room r : rooms.values()) {
            Battle b = r.battle;
            for (Iterator<JSONObject> it = r.bubbles.iterator(); it.hasNext(); ) {
                JSONObject bubble = it.next();
                if (bubble.getLong("born") + bubble.getLong("ttl_ms") > now) continue;
                it.remove();
                dirty.add(r);
                if (b == null) continue;
                int centre = cell(bubble.getDouble("x"), bubble.getDouble("y"));
                JSONArray cells = new JSONArray().put(centre), tiles = new JSONArray().put(1);
                for (int d = 0; d < 4; d++) {
                    int column = centre % W + DX[d], row = centre / W + DY[d];
                    if (column >= 0 && column < W && row >= 0 && row < H) { cells.put(row * W + column); tiles.put(6 + d); }
                }
                b.flames.add(new JSONObject().put("cells", cells).put("tiles", tiles).put("until", now + 500));
                cue(b, "blast");
            }
            if (b != null && b.flames.removeIf(f -> f.optLong("until") <= now)) dirty.add(r);
            if (b != null && now - b.started >= length) { endBattle(r, now); dirty.add(r); }
            for (Member m : r.seats) if (m != null && m.speechId > 0 && now - m.spokeAt > 8000) { m.speechId = 0; dirty.add(r); }
        }
    }

    // ---- the scene ----

    private JSONObject scene(Room r, Member self, long now) throws JSONException {
        Battle b = r.battle;
        int[] walk = bounds(r);
        JSONObject scene = new JSONObject().put("epoch", self.epoch).put("name", r.name).put("chat", r.chat)
            .put("standard", !r.chat).put("self", self.seat).put("owner_seat", r.owner).put("movable", true)
            .put("background", r.background).put("can_change", r.chat && r.owner == self.seat)
            .put("can_select_role", b == null).put("can_bubble", true)
            .put("bubble_ttl_ms", settings.getJSONObject("battle").getLong("bubble_ttl_ms"))
            .put("map_id", r.map).put("ack_seq", self.ack).put("closed_seats", new JSONArray())
            .put("walk", new JSONObject().put("bounds", new JSONArray(walk)).put("blocked", new JSONArray())
                .put("speed", settings.getDouble("walk_speed")).put("max_batch_px", 260));
        JSONArray actors = new JSONArray(), bubbles = new JSONArray();
        int light = 0, l = 0;
        for (Member m : r.seats) if (m != null && m.actor != null) { if (m.actor.equals("l")) l = m.seat; else light = m.seat; }
        for (Member m : r.seats) if (m != null) {
            JSONArray items = new JSONArray();
            JSONObject forge = new JSONObject();
            JSONObject loadout = m.account == null ? new JSONObject() : m.account.loadout(m.role);
            for (String slot : loadout.keySet()) {
                int item = loadout.getInt(slot);
                items.put(item);
                if (m.account.forge.has(String.valueOf(item))) forge.put(String.valueOf(item), m.account.forge.get(String.valueOf(item)));
            }
            JSONObject actor = new JSONObject().put("seat", m.seat).put("name", m.name).put("member_key", m.key())
                .put("role", m.role).put("items", items).put("forge", forge).put("x", m.x).put("y", m.y)
                .put("direction", m.direction).put("moving", m.moving).put("speed", settings.getDouble("walk_speed"))
                .put("age_ms", now - m.movedAt).put("ready", m.ready).put("team", m.team)
                .put("partner_seat", "l".equals(m.actor) ? light : "light".equals(m.actor) ? l : 0)
                .put("ai_badge", m.actor == null ? "" : m.actor).put("purple_diamond", m.account != null && m.account.diamond)
                .put("battle_state", 0);
            if (m.speechId > 0) actor.put("speech", new JSONObject().put("id", m.speechId).put("text", m.speech)
                .put("remaining_ms", Math.max(1, m.spokeAt + 8000 - now)));
            if (b != null) actor.put("clearance", new JSONArray().put(walk[2] - (int) m.x).put((int) m.y - walk[1])
                .put((int) m.x - walk[0]).put(walk[3] - (int) m.y));
            actors.put(actor);
        }
        for (JSONObject bubble : r.bubbles) {
            JSONObject out = new JSONObject(bubble.toString());
            out.remove("born");
            bubbles.put(out.put("remaining_ms", bubble.getLong("born") + bubble.getLong("ttl_ms") - now));
        }
        scene.put("actors", actors).put("bubbles", bubbles);
        if (b != null) {
            JSONArray elements = new JSONArray(), flames = new JSONArray(), tiles = new JSONArray();
            for (int i = 0; i < W * H; i++) elements.put(65535);
            for (JSONObject f : b.flames) for (int i = 0; i < f.getJSONArray("cells").length(); i++) {
                flames.put(f.getJSONArray("cells").get(i)); tiles.put(f.getJSONArray("tiles").get(i));
            }
            scene.put("battle", new JSONObject().put("game", b.game).put("map", b.map).put("w", W).put("h", H)
                .put("elapsed_ms", now - b.started).put("elements", elements).put("pickups", new JSONArray(b.pickups))
                .put("pickup_kinds", new JSONArray(b.kinds)).put("fields", new JSONArray()).put("flames", flames)
                .put("flame_tiles", tiles).put("audio", b.audio).put("slots", self.slots));
        }
        if (self.account != null && r.settlement.containsKey(self.account.name))
            scene.put("settlement", r.settlement.get(self.account.name));
        return scene;
    }

    // ---- the room stream ----

    /** Runs every 200 ms: advances time and sends each stream a scene at least once a second (4 a second in battle). */
    private synchronized void beat() {
        try {
            long now = System.currentTimeMillis();
            tick(now);
            flush(now);
            for (Stream s : new ArrayList<>(streams)) {
                Room r = rooms.get(s.room);
                if (r != null && now - s.sent >= (r.battle != null ? 250 : 900)) s.push(r, now);
            }
        } catch (JSONException | RuntimeException failure) {
            failure.printStackTrace();
        }
    }

    /** Sends the rooms changed by the last call or tick to their streams. */
    private void flush(long now) throws JSONException {
        for (Room r : dirty) for (Stream s : new ArrayList<>(streams)) if (s.room == r.id) s.push(r, now);
        dirty.clear();
    }

    /** One room stream: the socket of one player in one room. */
    final class Stream extends WebSocket {
        final Account account;
        final int room;
        long sent;
        /** Epoch of the last scene sent, and the elements of the last battle frame sent. */
        String epoch = "", tiles;

        Stream(IHTTPSession session) {
            super(session);
            synchronized (StandInGateway.this) {
                account = bearer(session);
                room = account.room;
            }
        }

        @Override protected void onOpen() {
            synchronized (StandInGateway.this) {
                streams.add(this);
                Room r = rooms.get(room);
                try { if (r != null) push(r, System.currentTimeMillis()); } catch (JSONException e) { shut(); }
            }
        }

        @Override protected void onMessage(WebSocketFrame frame) {
            synchronized (StandInGateway.this) {
                long now = System.currentTimeMillis();
                try {
                    send(answer(frame.getTextPayload(), now), now);
                    flush(now);
                } catch (JSONException unreadable) {
                    shut();
                }
            }
        }

        /** The reply to one input {id, input {op, …}}: {id, status: 200, scene} or {id, status, error}. */
        private JSONObject answer(String text, long now) throws JSONException {
            JSONObject message = new JSONObject(text);
            long id = message.optLong("id");
            try {
                if (account.room != room || tokens.get(account.token) != account) throw new Fail(409, "已不在这个房间");
                tick(now);
                JSONObject result = act(account, message.getJSONObject("input"), now);
                Room r = rooms.get(room);
                Member self = r == null ? null : seat(r, account);
                JSONObject out = new JSONObject().put("id", id).put("status", 200);
                if (self != null) out.put("scene", result.has("scene") ? result.getJSONObject("scene") : scene(r, self, now));
                return out;
            } catch (Fail f) {
                return new JSONObject().put("id", id).put("status", f.status).put("error", f.getMessage());
            }
        }

        /** Sends this player's scene of the room, or closes the stream once the player left it. */
        void push(Room r, long now) throws JSONException {
            Member self = seat(r, account);
            if (self == null || account.room != room) { shut(); return; }
            send(new JSONObject().put("scene", scene(r, self, now)), now);
        }

        /** A battle frame whose elements equal the last frame's in the same epoch goes without them. */
        private void send(JSONObject frame, long now) throws JSONException {
            JSONObject scene = frame.optJSONObject("scene");
            if (scene != null) {
                JSONObject battle = scene.optJSONObject("battle");
                String next = scene.getString("epoch");
                if (battle == null) tiles = null;
                else if (next.equals(epoch) && battle.get("elements").toString().equals(tiles)) {
                    frame.put("scene", scene = new JSONObject(scene.toString()));
                    scene.getJSONObject("battle").remove("elements");
                    frame.put("same_tiles", true);
                } else tiles = battle.get("elements").toString();
                epoch = next;
            }
            try {
                send(frame.toString());
                sent = now;
            } catch (IOException failure) {
                shut();
            }
        }

        void shut() {
            streams.remove(this);
            try { if (isOpen()) close(WebSocketFrame.CloseCode.NormalClosure, "", false); } catch (IOException ignored) { }
        }

        @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            synchronized (StandInGateway.this) { streams.remove(this); }
        }

        @Override protected void onPong(WebSocketFrame pong) { }

        @Override protected void onException(IOException failure) {
            synchronized (StandInGateway.this) { streams.remove(this); }
        }
    }
}
