/*
 * Backend replacement (stubs/): the chat server that the app talks to, as one small program on
 * this machine. An IM relay over TCP (one JSON object a line, as stubs' ImClient speaks it) and
 * HTTP for friends, groups, profiles, file upload and download. Users, tokens, friends and groups
 * come from stubs/backend-data.json. Run: BackendServer [dataFile] [imPort] [httpPort].
 */
package com.evaserver.chat.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {
    /** Error code sent back for a packet to a uid that is not online. */
    public static final int CODE_OFFLINE = 404;

    static class User {
        String user_uid, nickname, token;
    }

    static class Group {
        String g_id, g_name;
        List<String> members;
    }

    static class Data {
        List<User> users;
        List<List<String>> friends;
        List<Group> groups;
    }

    private static class Conn {
        final Socket socket;
        final PrintWriter out;
        String uid;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        synchronized void send(JsonObject p) {
            out.println(p);
        }
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final Map<String, Conn> online = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private ServerSocket imServer;
    private HttpServer http;

    public BackendServer(String dataFile) throws IOException {
        data = gson.fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), Data.class);
    }

    /** Starts both servers on loopback; port 0 takes a free one. */
    public void start(int imPort, int httpPort) throws IOException {
        imServer = new ServerSocket(imPort, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!imServer.isClosed()) {
                try {
                    Socket s = imServer.accept();
                    new Thread(() -> serve(s), "backend-im").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "backend-accept");
        acceptor.start();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/friends", ex -> reply(ex, 200, friendsOf(query(ex).get("uid"))));
        http.createContext("/groups", ex -> reply(ex, 200, groupsOf(query(ex).get("uid"))));
        http.createContext("/user", ex -> reply(ex, 200, profile(user(query(ex).get("uid")), false)));
        http.createContext("/file/upload", ex -> {
            files.put(query(ex).get("file_md5"), ex.getRequestBody().readAllBytes());
            reply(ex, 200, "ok");
        });
        http.createContext("/file/download", ex -> {
            Map<String, String> q = query(ex);
            byte[] file = files.get(q.get("file_md5"));
            int skip = q.containsKey("skip_length") ? Integer.parseInt(q.get("skip_length")) : 0;
            if (file == null || skip > file.length) {
                reply(ex, 404, "no such file");
                return;
            }
            ex.sendResponseHeaders(200, file.length - skip);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(file, skip, file.length - skip);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int getImPort() {
        return imServer.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public void stop() throws IOException {
        imServer.close();
        for (Conn c : online.values())
            c.socket.close();
        online.clear();
        http.stop(0);
    }

    private void serve(Socket s) {
        Conn me = null;
        try (Socket socket = s) {
            me = new Conn(socket);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                JsonObject p = JsonParser.parseString(line).getAsJsonObject();
                String type = p.get("type").getAsString();
                if ("login".equals(type)) {
                    String uid = p.get("uid").getAsString();
                    User u = user(uid);
                    if (u == null || !u.token.equals(p.get("token").getAsString())) {
                        me.send(packet("login", "code", 1025));
                        return;
                    }
                    me.uid = uid;
                    Conn old = online.put(uid, me);
                    if (old != null) {
                        JsonObject kick = packet("kickout", "code", 1);
                        kick.addProperty("reason", "duplicate login");
                        old.send(kick);
                        old.socket.close();
                    }
                    me.send(packet("login", "code", 0));
                } else if ("data".equals(type) && me.uid != null) {
                    relay(me, p);
                }
            }
        } catch (IOException e) {
            // the link ended
        } finally {
            if (me != null && me.uid != null)
                online.remove(me.uid, me);
        }
    }

    private void relay(Conn from, JsonObject p) {
        String to = p.get("to").getAsString();
        int typeu = p.get("typeu").getAsInt();
        if (!"0".equals(to)) {
            deliver(from, to, p, typeu, true);
            return;
        }
        // Guest and group messages to "0" name their real target in the body's "t".
        String target = typeu == 42 || typeu == 44
                ? JsonParser.parseString(p.get("data").getAsString()).getAsJsonObject().get("t").getAsString() : null;
        if (typeu == 42) {
            deliver(from, target, p, 43, true);
        } else if (typeu == 44) {
            for (Group g : data.groups)
                if (g.g_id.equals(target))
                    for (String member : g.members)
                        if (!member.equals(from.uid))
                            deliver(from, member, p, 45, false);
        } else {
            System.out.println("backend: from " + from.uid + " typeu=" + typeu + " " + p.get("data").getAsString());
        }
    }

    private void deliver(Conn from, String to, JsonObject p, int typeu, boolean errorWhenOffline) {
        Conn c = online.get(to);
        if (c != null) {
            JsonObject out = packet("data", "typeu", typeu);
            out.addProperty("from", from.uid);
            if (p.has("fp"))
                out.add("fp", p.get("fp"));
            out.add("data", p.get("data"));
            c.send(out);
        } else if (errorWhenOffline) {
            JsonObject err = packet("error", "code", CODE_OFFLINE);
            err.addProperty("msg", to + " is offline");
            from.send(err);
        }
    }

    private static JsonObject packet(String type, String key, int value) {
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty(key, value);
        return p;
    }

    private User user(String uid) {
        for (User u : data.users)
            if (u.user_uid.equals(uid))
                return u;
        return null;
    }

    private Map<String, Object> profile(User u, boolean withOnline) {
        Map<String, Object> m = new HashMap<>();
        m.put("user_uid", u.user_uid);
        m.put("nickname", u.nickname);
        if (withOnline)
            m.put("online", online.containsKey(u.user_uid));
        return m;
    }

    private List<Object> friendsOf(String uid) {
        List<Object> list = new ArrayList<>();
        for (List<String> pair : data.friends)
            if (pair.contains(uid))
                list.add(profile(user(pair.get(pair.get(0).equals(uid) ? 1 : 0)), true));
        return list;
    }

    private List<Object> groupsOf(String uid) {
        List<Object> list = new ArrayList<>();
        for (Group g : data.groups)
            if (g.members.contains(uid)) {
                Map<String, Object> m = new HashMap<>();
                m.put("g_id", g.g_id);
                m.put("g_name", g.g_name);
                list.add(m);
            }
        return list;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = (body instanceof String ? (String) body : gson.toJson(body)).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(args.length > 0 ? args[0] : "stubs/backend-data.json");
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 7901, args.length > 2 ? Integer.parseInt(args[2]) : 7902);
        System.out.println("backend: IM on " + server.getImPort() + ", HTTP on " + server.getHttpPort());
        Thread.currentThread().join();
    }
}
