/*
 * Stand-in for the app's API server (every URI the app posts to, see TKNetwork) and for its SMS gateway:
 * the JDK's HttpServer plus Gson, listening on 127.0.0.1 on a free port, started in-process by the tests and
 * the start command. Real state in memory (users, SMS codes, tokens, tags, lectures, likes, favourites,
 * follows, resources, the app release); the files it stores are served at the absolute URLs it hands out.
 */
package com.jaldarix.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class StubServer {
    /** The tag catalogue: {tagId (also the label shown), type}. */
    public static final String[][] TAGS = {
            {"一年级", "grade"}, {"二年级", "grade"}, {"三年级", "grade"}, {"四年级", "grade"}, {"五年级", "grade"},
            {"六年级", "grade"}, {"初一", "grade"}, {"初二", "grade"}, {"初三", "grade"}, {"高一", "grade"},
            {"高二", "grade"}, {"高三", "grade"}, {"语文", "subject"}, {"数学", "subject"}, {"英语", "subject"},
            {"物理", "subject"}, {"化学", "subject"}, {"生物", "subject"}, {"历史", "subject"}, {"地理", "subject"}};
    public static final int EC_SERVER = 1000, EC_TOKEN_INVALID = 1004, EC_TOKEN_EXPIRED = 1005;
    static final int PAGE = 20, GROUP = 10;
    static final long TOKEN_LIFE = 30L * 24 * 3600 * 1000, SMS_LIFE = 5 * 60 * 1000;

    static final class User {
        String userId, phone, name, school = "", avatar;
        List<String> followTags = new ArrayList<>();
        Map<String, Long> following = new LinkedHashMap<>();
    }

    static final class Video {
        String videoId, authorId, name, uuid, screenshot;
        List<String> tags = new ArrayList<>();
        boolean isPrivate;
        long length, createTime;
        Set<String> likedBy = new LinkedHashSet<>();
    }

    static final class Res {
        String resourceId, ownerId, parentId, name, exName, file;
        int type;
        long size, createTime, changeTime;
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String base;
    private final Random random = new Random();
    /** Served files by path under /files/. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String[]> sms = new HashMap<>(); // phone -> {code, expiry}
    private final Map<String, Object[]> tokens = new HashMap<>(); // token -> {userId, expiry}
    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, Map<String, Long>> favorites = new HashMap<>(); // userId -> videoId -> time
    private final Map<String, Res> resources = new LinkedHashMap<>();
    private final Map<String, Long> listed = new HashMap<>(); // userId/parentId -> time of the last /resource/list
    private final Map<String, Integer> hits = new HashMap<>(); // API path -> requests so far
    private String[] release; // {ver, minVer, desc, file}
    private String bannerUrl = "";
    private long lastTime;
    private int nextId;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static StubServer start() throws IOException {
        return new StubServer();
    }

    public void stop() {
        http.stop(0);
    }

    /** e.g. http://127.0.0.1:PORT, the value for the app's base URL setting. */
    public String baseUrl() {
        return base;
    }

    /** Forgets everything but the tag catalogue. */
    public synchronized void reset() {
        files.clear();
        users.clear();
        sms.clear();
        tokens.clear();
        videos.clear();
        favorites.clear();
        resources.clear();
        listed.clear();
        hits.clear();
        release = null;
        bannerUrl = "";
    }

    // ---- seeding and inspection, for tests and the start command ----

    public synchronized String addUser(String phone, String name, String school) {
        User u = new User();
        u.userId = "u" + (++nextId);
        u.phone = phone;
        u.name = name;
        u.school = school == null ? "" : school;
        users.put(u.userId, u);
        return u.userId;
    }

    /** A token for the user, as /user/login would hand out. */
    public synchronized String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[]{userId, System.currentTimeMillis() + TOKEN_LIFE});
        return token;
    }

    public synchronized void expireToken(String token) {
        tokens.get(token)[1] = 0L;
    }

    /** How many requests the API path has had since the last reset. */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** The last SMS code sent to the phone and not yet used, or null. */
    public synchronized String smsCode(String phone) {
        String[] c = sms.get(phone);
        return c == null ? null : c[0];
    }

    public synchronized void follow(String userId, String targetId) {
        users.get(userId).following.put(targetId, now());
    }

    public synchronized void followTags(String userId, String... tagIds) {
        Collections.addAll(users.get(userId).followTags, tagIds);
    }

    /** A lecture; zip (the draft folder zipped, may be null) is served as prepare.zip, its sound.aac beside it. */
    public synchronized String addVideo(String authorId, String name, boolean isPrivate, long lengthMs,
                                        byte[] zip, byte[] screenshot, String... tagIds) {
        Video v = new Video();
        v.videoId = "v" + (++nextId);
        v.authorId = authorId;
        Collections.addAll(v.tags, tagIds);
        storeVideo(v, name, isPrivate, lengthMs, zip, screenshot);
        return v.videoId;
    }

    public synchronized void like(String userId, String videoId) {
        videos.get(videoId).likedBy.add(userId);
    }

    public synchronized void favorite(String userId, String videoId) {
        favs(userId).put(videoId, now());
    }

    /** A file (content non-null) or a folder (content null) in the owner's resources; parentId null is the root. */
    public synchronized String addResource(String ownerId, String parentId, String name, String exName, byte[] content) {
        Res r = new Res();
        r.resourceId = "r" + (++nextId);
        r.ownerId = ownerId;
        r.parentId = parentId;
        r.name = name;
        r.changeTime = r.createTime = now();
        r.type = content == null ? 1 : 0;
        if (content != null) {
            r.exName = exName;
            r.size = content.length;
            r.file = put("res/" + r.resourceId + "." + exName, content);
        }
        resources.put(r.resourceId, r);
        return r.resourceId;
    }

    /** The app release: cmd 1 when the app's version is below ver, cmd 2 when below minVer; ver null: none; apk null: its URL answers 404. */
    public synchronized void setRelease(String ver, String minVer, String desc, byte[] apk) {
        String path = "release/ttwk-" + ver + ".apk";
        if (apk != null) put(path, apk);
        release = ver == null ? null : new String[]{ver, minVer, desc, path};
    }

    public synchronized void setBannerUrl(String url) {
        bannerUrl = url;
    }

    /** An absolute URL of a served file (path under /files/). */
    public String fileUrl(String path) {
        return base + "/files/" + path;
    }

    /** Stores a served file (path under /files/), or with null drops it. */
    public void putFile(String path, byte[] content) {
        if (content == null) files.remove(path);
        else files.put(path, content);
    }

    /** A stored file, or null. */
    public byte[] file(String path) {
        return files.get(path);
    }

    /** A solid-colour PNG. */
    public static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A zip of the given entries: name, bytes, name, bytes ... */
    public static byte[] zip(Object... nameThenBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < nameThenBytes.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) nameThenBytes[i]));
                z.write((byte[]) nameThenBytes[i + 1]);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (path.startsWith("/files/")) {
            out = files.get(path.substring(7));
            type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
                    : path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
            if (out == null) {
                System.err.println("[stub-server] 404 " + path);
                status = 404;
                out = new byte[0];
            }
        } else {
            Object reply;
            try {
                Map<String, byte[]> parts = new HashMap<>();
                JsonObject req = parse(ex, parts);
                synchronized (this) {
                    hits.merge(path, 1, Integer::sum);
                    reply = api(path, req, parts);
                }
            } catch (Fail f) {
                reply = m("tk_error", m("code", f.code, "msg", f.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = m("tk_error", m("code", EC_SERVER, "msg", "服务器内部错误"));
            }
            out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The JSON body, or for multipart the "data" part (the file parts go to parts). */
    private JsonObject parse(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String json;
        if (ct != null && ct.startsWith("multipart/")) {
            byte[] boundary = ("--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, boundary, 0);
            while (at >= 0) {
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
                int next = indexOf(body, boundary, at + boundary.length);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, at, headEnd - at, StandardCharsets.UTF_8);
                String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                byte[] content = new byte[next - 2 - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                parts.put(name, content);
                at = next;
            }
            json = parts.containsKey("data") ? new String(parts.remove("data"), StandardCharsets.UTF_8) : "";
        } else {
            json = new String(body, StandardCharsets.UTF_8);
        }
        JsonElement e = json.trim().isEmpty() ? null : JsonParser.parseString(json);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private Object api(String path, JsonObject q, Map<String, byte[]> parts) {
        switch (path) {
            case "/user/sms": {
                String phone = need(str(q, "phone"), "请输入手机号");
                String code = String.format("%06d", random.nextInt(1000000));
                sms.put(phone, new String[]{code, "" + (System.currentTimeMillis() + SMS_LIFE)});
                // The code is only printed to standard output and no message goes out, unlike a
                // real SMS gateway, which delivers it to the phone; smsCode reads it back.
                System.out.println("[stub-sms] " + phone + " " + code);
                return m();
            }
            case "/user/login": {
                String phone = need(str(q, "phone"), "请输入手机号");
                String[] c = sms.get(phone);
                if (c == null || !c[0].equals(str(q, "code")) || Long.parseLong(c[1]) < System.currentTimeMillis())
                    throw new Fail(EC_SERVER, "验证码错误");
                sms.remove(phone);
                User u = null;
                for (User x : users.values()) if (x.phone.equals(phone)) u = x;
                boolean isNew = u == null;
                if (isNew) u = users.get(addUser(phone, "用户" + phone.substring(Math.max(0, phone.length() - 4)), ""));
                String token = issueToken(u.userId);
                return m("token", token, "expireTime", tokens.get(token)[1], "user", user(u), "isNew", isNew);
            }
            case "/user/user/get":
                return m("user", user(me(q)));
            case "/user/user/set": {
                User u = me(q);
                if (q.has("name")) u.name = need(str(q, "name"), "请输入姓名");
                if (q.has("school")) u.school = need(str(q, "school"), "请输入学校名称");
                if (q.has("followTags")) {
                    List<String> tags = new ArrayList<>();
                    for (JsonElement t : q.getAsJsonArray("followTags")) tags.add(tag(str(t.getAsJsonObject(), "tagId"))[0]);
                    u.followTags = tags;
                }
                if (q.has("avatar")) {
                    byte[] img = parts.get(str(q, "avatar"));
                    if (img == null) throw new Fail(EC_SERVER, "缺少头像文件");
                    u.avatar = put("avatar/" + u.userId + "-" + now() + ".jpg", img);
                }
                return m("user", user(u));
            }
            case "/user/follow/add":
            case "/user/follow/del": {
                User u = me(q);
                String target = str(q, "userId");
                if (!users.containsKey(target)) throw new Fail(EC_SERVER, "用户不存在");
                if (path.endsWith("add")) {
                    if (target.equals(u.userId)) throw new Fail(EC_SERVER, "不能关注自己");
                    if (!u.following.containsKey(target)) u.following.put(target, now());
                } else u.following.remove(target);
                return m("followCount", u.following.size());
            }
            case "/user/follow/list": {
                List<Map.Entry<String, Long>> l = new ArrayList<>(me(q).following.entrySet());
                l.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
                List<Object> out = new ArrayList<>();
                for (Map.Entry<String, Long> e : l) out.add(userShort(users.get(e.getKey())));
                return m("list", out);
            }
            case "/user/follow/check":
                return m("followed", me(q).following.containsKey(str(q, "userId")));
            case "/user/delete": {
                User u = me(q);
                users.remove(u.userId);
                tokens.values().removeIf(t -> t[0].equals(u.userId));
                videos.values().removeIf(v -> v.authorId.equals(u.userId));
                favorites.remove(u.userId);
                resources.values().removeIf(r -> r.ownerId.equals(u.userId));
                return m("noRegDuration", 0L);
            }
            case "/tag/search": {
                List<String> types = new ArrayList<>();
                if (str(q, "type") != null) types.add(str(q, "type"));
                if (q.has("types_or")) for (JsonElement t : q.getAsJsonArray("types_or")) types.add(t.getAsString());
                List<Object> out = new ArrayList<>();
                for (String[] t : TAGS) if (types.isEmpty() || types.contains(t[1])) out.add(tagJson(t[0]));
                return m("tags", out);
            }
            case "/video/list": {
                String userId = str(q, "userId"), tagId = str(q, "tagId");
                List<String> and = new ArrayList<>();
                if (q.has("tagIds_and")) for (JsonElement t : q.getAsJsonArray("tagIds_and")) and.add(t.getAsString());
                List<Video> l = new ArrayList<>();
                for (Video v : publicVideos())
                    if ((userId == null || v.authorId.equals(userId)) && (tagId == null || v.tags.contains(tagId))
                            && v.tags.containsAll(and)) l.add(v);
                return m("videos", page(l, q));
            }
            case "/video/dynamic": {
                User u = me(q);
                List<Video> l = new ArrayList<>();
                for (Video v : publicVideos())
                    if (u.following.containsKey(v.authorId) || !Collections.disjoint(u.followTags, v.tags)) l.add(v);
                return m("videos", page(l, q));
            }
            case "/video/detail":
                return m("video", video(video(q)));
            case "/video/detail_ex": {
                User u = me(q);
                Video v = video(q);
                return m("liked", v.likedBy.contains(u.userId), "favorited", favs(u.userId).containsKey(v.videoId),
                        "followed", u.following.containsKey(v.authorId));
            }
            case "/video/like/add":
            case "/video/like/del": {
                User u = me(q);
                Video v = video(q);
                if (path.endsWith("add")) v.likedBy.add(u.userId);
                else v.likedBy.remove(u.userId);
                return m("likeCount", v.likedBy.size());
            }
            case "/video/favorite/add":
            case "/video/favorite/del": {
                User u = me(q);
                Video v = video(q);
                if (path.endsWith("del")) favs(u.userId).remove(v.videoId);
                else if (!favs(u.userId).containsKey(v.videoId)) favs(u.userId).put(v.videoId, now());
                return m();
            }
            case "/video/favorite/list": {
                List<Map.Entry<String, Long>> l = new ArrayList<>(favs(me(q).userId).entrySet());
                l.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
                List<Object> out = new ArrayList<>();
                for (Map.Entry<String, Long> e : l) if (videos.containsKey(e.getKey())) out.add(video(videos.get(e.getKey())));
                return m("videos", out);
            }
            case "/video/mine": {
                User u = me(q);
                List<Object> out = new ArrayList<>();
                for (Video v : newestFirst()) if (v.authorId.equals(u.userId)) out.add(video(v));
                return m("videos", out);
            }
            case "/video/del": {
                User u = me(q);
                Video v = video(q);
                if (!v.authorId.equals(u.userId)) throw new Fail(EC_SERVER, "只能删除自己的微课");
                videos.remove(v.videoId);
                files.keySet().removeIf(k -> k.startsWith("v/" + v.videoId + "/"));
                for (Map<String, Long> f : favorites.values()) f.remove(v.videoId);
                return m();
            }
            case "/video/featured": {
                List<Object> groups = new ArrayList<>();
                for (String[] t : TAGS) {
                    List<Object> vs = new ArrayList<>();
                    for (Video v : publicVideos()) if (v.tags.contains(t[0]) && vs.size() < GROUP) vs.add(video(v));
                    if (!vs.isEmpty()) groups.add(m("tag", tagJson(t[0]), "videos", vs));
                }
                return m("bannerUrl", bannerUrl, "groups", new ArrayList<>(), "videoGroups", groups);
            }
            case "/video/publish": {
                User u = me(q);
                String name = need(str(q, "name"), "请输入名称");
                if (!q.has("tags") || q.getAsJsonArray("tags").size() == 0) throw new Fail(EC_SERVER, "请选择标签");
                byte[] zip = parts.get(str(q, "weike")), shot = parts.get(str(q, "screenshot"));
                if (zip == null) throw new Fail(EC_SERVER, "缺少微课文件");
                String uuid = str(q, "uuid");
                Video v = null;
                for (Video x : videos.values()) if (uuid != null && uuid.equals(x.uuid) && x.authorId.equals(u.userId)) v = x;
                if (v == null) {
                    v = new Video();
                    v.videoId = "v" + (++nextId);
                    v.authorId = u.userId;
                    v.uuid = uuid;
                }
                v.tags.clear();
                for (JsonElement t : q.getAsJsonArray("tags")) v.tags.add(tag(str(t.getAsJsonObject(), "tagId"))[0]);
                JsonElement len = q.get("length");
                storeVideo(v, name, q.has("isPrivate") && q.get("isPrivate").getAsBoolean(),
                        len == null ? 0 : len.getAsLong(), zip, shot);
                return m();
            }
            case "/resource/list": {
                User u = me(q);
                String parent = str(q, "resourceId");
                // onlyChanged: only what was added or renamed since the caller's last list of this folder
                boolean onlyChanged = q.has("onlyChanged") && q.get("onlyChanged").getAsBoolean();
                Long since = listed.put(u.userId + "/" + parent, now());
                List<Res> l = new ArrayList<>();
                for (Res r : resources.values())
                    if (r.ownerId.equals(u.userId) && (parent == null ? r.parentId == null : parent.equals(r.parentId))
                            && (!onlyChanged || since == null || r.changeTime > since)) l.add(r);
                l.sort((a, b) -> b.type - a.type);
                List<Object> out = new ArrayList<>();
                for (Res r : l) out.add(res(r));
                return m("resources", out);
            }
            case "/resource/set": {
                Res r = myRes(q);
                r.name = need(str(q, "name"), "请输入名称");
                r.changeTime = now();
                return m("resource", res(r));
            }
            case "/resource/del": {
                delRes(myRes(q));
                return m();
            }
            case "/system/update/check": {
                JsonObject h = q.getAsJsonObject("tk_headers");
                String appVer = h == null ? null : str(h, "appVer");
                if (release == null || appVer == null || compareVer(appVer, release[0]) >= 0) return m("cmd", 0);
                int cmd = release[1] != null && compareVer(appVer, release[1]) < 0 ? 2 : 1;
                return m("cmd", cmd, "ver", release[0], "desc", release[2], "url", fileUrl(release[3]));
            }
            default:
                throw new Fail(EC_SERVER, "未知接口 " + path);
        }
    }

    // ---- state helpers ----

    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private String put(String path, byte[] content) {
        files.put(path, content);
        return path;
    }

    private Map<String, Long> favs(String userId) {
        return favorites.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    private void storeVideo(Video v, String name, boolean isPrivate, long lengthMs, byte[] zip, byte[] screenshot) {
        v.name = name;
        v.isPrivate = isPrivate;
        v.length = lengthMs;
        v.createTime = now();
        String dir = "v/" + v.videoId + "/";
        files.keySet().removeIf(k -> k.startsWith(dir));
        v.screenshot = screenshot == null ? null : put(dir + "screenshot.jpg", screenshot);
        put(dir + "share.html", ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        if (zip != null) {
            put(dir + "prepare.zip", zip);
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; )
                    if (e.getName().endsWith("sound.aac") || e.getName().endsWith("sound.mp3"))
                        put(dir + e.getName().substring(e.getName().lastIndexOf('/') + 1), readAll(z));
            } catch (IOException e) {
                throw new Fail(EC_SERVER, "微课文件无法解压");
            }
        }
        videos.put(v.videoId, v);
    }

    private void delRes(Res r) {
        for (Res c : new ArrayList<>(resources.values())) if (r.resourceId.equals(c.parentId)) delRes(c);
        resources.remove(r.resourceId);
        if (r.file != null) files.remove(r.file);
    }

    private User me(JsonObject q) {
        JsonObject h = q.getAsJsonObject("tk_headers");
        Object[] t = h == null || str(h, "token") == null ? null : tokens.get(str(h, "token"));
        if (t == null || !users.containsKey((String) t[0])) throw new Fail(EC_TOKEN_INVALID, "请先登录");
        if ((Long) t[1] < System.currentTimeMillis()) throw new Fail(EC_TOKEN_EXPIRED, "登录已过期,请重新登录");
        return users.get((String) t[0]);
    }

    private Video video(JsonObject q) {
        Video v = videos.get(str(q, "videoId"));
        if (v == null) throw new Fail(EC_SERVER, "微课不存在");
        return v;
    }

    private Res myRes(JsonObject q) {
        User u = me(q);
        Res r = resources.get(str(q, "resourceId"));
        if (r == null || !r.ownerId.equals(u.userId)) throw new Fail(EC_SERVER, "资源不存在");
        return r;
    }

    private static String[] tag(String tagId) {
        for (String[] t : TAGS) if (t[0].equals(tagId)) return t;
        throw new Fail(EC_SERVER, "没有这个标签: " + tagId);
    }

    private List<Video> newestFirst() {
        List<Video> l = new ArrayList<>(videos.values());
        l.sort((a, b) -> Long.compare(b.createTime, a.createTime));
        return l;
    }

    private List<Video> publicVideos() {
        List<Video> l = newestFirst();
        l.removeIf(v -> v.isPrivate);
        return l;
    }

    /** Newest first; tsFirst: all newer than it; tsLast: up to PAGE older than it; neither: the newest PAGE. */
    private List<Object> page(List<Video> l, JsonObject q) {
        long first = q.has("tsFirst") ? q.get("tsFirst").getAsLong() : 0, last = q.has("tsLast") ? q.get("tsLast").getAsLong() : 0;
        List<Object> out = new ArrayList<>();
        for (Video v : l) {
            if (first > 0 ? v.createTime <= first : (last > 0 && v.createTime >= last) || out.size() >= PAGE) continue;
            out.add(video(v));
        }
        return out;
    }

    private static int compareVer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    // ---- JSON ----

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String need(String s, String msg) {
        if (s == null || s.isEmpty()) throw new Fail(EC_SERVER, msg);
        return s;
    }

    private static Map<String, Object> tagJson(String tagId) {
        return m("tagId", tagId, "type", tag(tagId)[1]);
    }

    /** {url, thumbnails:[{w, url}]}; the one thumbnail is the file itself at its own width. */
    private Map<String, Object> image(String path) {
        if (path == null) return null;
        int w = 0;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(files.get(path)));
            if (img != null) w = img.getWidth();
        } catch (IOException ignored) {
        }
        return m("url", fileUrl(path), "thumbnails", Collections.singletonList(m("w", w, "url", fileUrl(path))));
    }

    private Map<String, Object> userShort(User u) {
        return m("userId", u.userId, "name", u.name, "avatar", image(u.avatar));
    }

    private Map<String, Object> user(User u) {
        Map<String, Object> o = userShort(u);
        List<Object> tags = new ArrayList<>();
        for (String t : u.followTags) tags.add(tagJson(t));
        o.put("school", u.school);
        o.put("followTags", tags);
        o.put("followUserNum", u.following.size());
        return o;
    }

    private Map<String, Object> video(Video v) {
        List<Object> tags = new ArrayList<>();
        for (String t : v.tags) tags.add(tagJson(t));
        return m("videoId", v.videoId, "name", v.name, "author", userShort(users.get(v.authorId)),
                "createTime", v.createTime, "screenshot", image(v.screenshot), "length", v.length, "tags", tags,
                "like", v.likedBy.size(), "playUrl", fileUrl("v/" + v.videoId), "shareUrl", fileUrl("v/" + v.videoId + "/share.html"));
    }

    private Map<String, Object> res(Res r) {
        boolean img = r.file != null && r.exName != null && r.exName.matches("(?i)jpe?g|png");
        return m("resourceId", r.resourceId, "name", r.name, "type", r.type, "exName", r.exName, "size", r.size,
                "createTime", r.createTime, "preview", img ? m("url", fileUrl(r.file), "thumbnails", new ArrayList<>()) : null,
                "url", r.file == null ? null : fileUrl(r.file));
    }

    // ---- bytes ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = from; i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }
}
