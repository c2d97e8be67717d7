/*
 * Stand-in for the game server: one small program on 127.0.0.1 that the app talks to instead of
 * its real hosts. The app is run with http.proxyHost/https.proxyHost=127.0.0.1 and
 * http.proxyPort/https.proxyPort=<httpPort>, and trusts the stand-in's certificate
 * (javax.net.ssl.trustStore=<trustStore()>, password "standin"). Plain requests arrive in proxy form;
 * https ones as CONNECT, answered with TLS under a certificate for the app's hosts made by keytool at
 * start-up, and the requests inside it are relayed to the same handler. Both are answered by the host
 * and path they name:
 * api.example/service.do and server.example/api.do (every action, dispatched on "action", in the
 * {"head": ..., "body": ...} envelope, computed by GameState from the request and its state),
 * 203.0.113.10/dortetix_sdk_pay_start.jsp (opens an unpaid pay order) and
 * img.clawgame.example/game/17/toydetails/toydetails-tv.html (a doll's detail page). It also
 * serves the pictures (/img/...png, solid-colour PNGs made here) and pages (/faq, /page) whose
 * addresses it hands out, and on a second port the WebSockets: /control (sub-protocol "wwj",
 * the claw of a round from Room.join) and /video (the rooms' videoUrl: after "hello", binary
 * frames in the layout WwjVideoView reads). One line per request goes to stderr.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class GameServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Player.sign is read as raw text for "\"result\": true" (with the space), so it is pretty-printed. */
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final String API_HOST = "api.example";
    private static final String API_HOST_B = "server.example";
    private static final String PAY_HOST = "203.0.113.10";
    private static final String TOY_PAGE_HOST = "img.clawgame.example";
    private static final String TOY_PAGE_PATH = "/game/17/toydetails/toydetails-tv.html";
    /** Video frames per second sent on a video socket after "hello". */
    private static final int VIDEO_FPS = 5;

    private static volatile GameServer current;

    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private final HttpServer http;
    /** The port the app's proxy settings name: plain requests and CONNECT, relayed to http. */
    private final ServerSocket proxy;
    private final File keyStore;
    private final SSLContext tls;
    private final Sockets sockets;
    private final ExecutorService httpThreads;
    private final ScheduledExecutorService videoTimer;
    private final GameState state;
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    private GameServer() throws IOException, InterruptedException {
        httpThreads = Executors.newCachedThreadPool(daemon("standin-http"));
        videoTimer = Executors.newSingleThreadScheduledExecutor(daemon("standin-video"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(httpThreads);
        keyStore = keyStore();
        tls = tls(keyStore);
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        sockets = new Sockets();
        sockets.setReuseAddr(true);
        sockets.start();
        if (!sockets.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("WebSocket server did not start");
        }
        state = new GameState(http.getAddress().getPort(), sockets.getPort());
        http.start();
        httpThreads.execute(this::acceptProxy);
    }

    /** Starts a server on free ports of 127.0.0.1. */
    public static GameServer start() {
        try {
            GameServer s = new GameServer();
            current = s;
            GameState.log("listening: http and https proxy 127.0.0.1:" + s.httpPort() + ", websocket 127.0.0.1:"
                    + s.wsPort() + ", trust store " + s.trustStore());
            return s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the game server stand-in", e);
        }
    }

    /** The state of the server started last (for tests). */
    public static GameState state() {
        return current.state;
    }

    public GameState getState() {
        return state;
    }

    public int httpPort() {
        return proxy.getLocalPort();
    }

    /** The PKCS12 store (password "standin") holding the certificate the https answers carry. */
    public String trustStore() {
        return keyStore.getPath();
    }

    public int wsPort() {
        return sockets.getPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        try {
            sockets.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        videoTimer.shutdownNow();
        httpThreads.shutdownNow();
        state.shutdown();
    }

    public static void main(String[] args) throws InterruptedException {
        GameServer s = start();
        System.out.println(s.httpPort());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ proxy and TLS

    /** A key pair and certificate for the app's hosts, made by the JDK's keytool in a temporary PKCS12 store. */
    private static File keyStore() throws IOException, InterruptedException {
        File file = new File(Files.createTempDirectory("standin").toFile(), "standin.p12");
        file.getParentFile().deleteOnExit();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(STORE_PASSWORD), "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=" + API_HOST,
                "-ext", "san=dns:" + API_HOST + ",dns:" + API_HOST_B + ",ip:" + PAY_HOST)
                .redirectErrorStream(true).start();
        byte[] out = readAll(keytool.getInputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + new String(out, StandardCharsets.UTF_8));
        }
        return file;
    }

    private static SSLContext tls(File keyStore) throws IOException {
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, STORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, STORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void acceptProxy() {
        while (!proxy.isClosed()) {
            try {
                Socket app = proxy.accept();
                httpThreads.execute(() -> relay(app));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /**
     * One connection on the proxy port: a CONNECT is answered "200 Connection established" and the
     * connection then speaks TLS as the named host; the plain requests (inside the TLS or sent as they
     * are) go to the HTTP handler and its answers come back.
     */
    private void relay(Socket socket) {
        try (Socket app = socket; Socket server = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort())) {
            app.setTcpNoDelay(true);
            server.setTcpNoDelay(true);
            InputStream in = app.getInputStream();
            OutputStream out = app.getOutputStream();
            String first = line(in);
            if (first.startsWith("CONNECT ")) {
                while (!line(in).isEmpty()) {
                    // the CONNECT's headers
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(app, null, app.getPort(), true);
                secure.setUseClientMode(false);
                // TLS 1.2: the server answers the client's last handshake flight, so the request
                // after it is not held back (Nagle) until a delayed ACK, as with TLS 1.3.
                secure.setEnabledProtocols(new String[]{"TLSv1.2"});
                in = secure.getInputStream();
                out = secure.getOutputStream();
            } else {
                server.getOutputStream().write((first + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            OutputStream toApp = out;
            httpThreads.execute(() -> copy(server, toApp));
            copy(in, server.getOutputStream());
        } catch (IOException e) {
            // the app or the handler closed the connection
        }
    }

    private static void copy(Socket from, OutputStream to) {
        try {
            copy(from.getInputStream(), to);
            to.close();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = from.read(buf)) > 0; ) {
            to.write(buf, 0, n);
            to.flush();
        }
    }

    /** One line of the request head, read byte by byte so nothing after it is taken from the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
                if (host != null && host.contains(":")) {
                    host = host.substring(0, host.lastIndexOf(':'));
                }
            }
            host = host == null ? "" : host.toLowerCase();
            boolean local = host.equals("127.0.0.1") || host.equals("localhost");
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            Map<String, String> params = new LinkedHashMap<>();
            parse(uri.getRawQuery(), true, params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), true, params);
            }
            String where = host + path;

            if ((path.equals("/service.do") && (host.equals(API_HOST) || local))
                    || (path.equals("/api.do") && (host.equals(API_HOST_B) || local))) {
                action(ex, where, params);
            } else if (path.equals("/dortetix_sdk_pay_start.jsp") && (host.equals(PAY_HOST) || local)) {
                JsonObject reply = state.payStart(params);
                GameState.log(where + " account=" + params.get("account") + " itemId=" + params.get("itemId")
                        + " -> " + (reply.has("orderID") ? "order " + reply.get("orderID").getAsString()
                        : reply.get("errcode").getAsString()));
                send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (local && path.startsWith("/img/") && path.endsWith(".png")) {
                GameState.log(where + " -> png");
                send(ex, 200, "image/png", pngs.computeIfAbsent(path, GameServer::png));
            } else if (local && path.startsWith("/faq/") && path.endsWith(".html")) {
                String text = state.faqPage(path.substring(5, path.length() - 5));
                page(ex, where, "帮助", text);
            } else if (local && path.startsWith("/page/") && path.endsWith(".html")) {
                String name = path.substring(6, path.length() - 5);
                page(ex, where, name, pageText(name));
            } else if (host.equals(TOY_PAGE_HOST) && path.equals(TOY_PAGE_PATH)) {
                page(ex, where, "娃娃兑换", state.toyPage(params.get("toyId")));
            } else {
                GameState.log(where + " -> 404");
                send(ex, 404, "text/plain;charset=UTF-8", ("no such page: " + where).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            GameState.log("error: " + e);
            e.printStackTrace();
            JsonObject head = new JsonObject();
            head.addProperty("errcode", "ERR_SERVER_000001");
            head.addProperty("params", String.valueOf(e));
            JsonObject root = new JsonObject();
            root.add("head", head);
            root.add("body", new JsonObject());
            send(ex, 500, "application/json;charset=UTF-8", GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void action(HttpExchange ex, String where, Map<String, String> params) throws IOException {
        String action = params.get("action");
        JsonObject head = new JsonObject();
        JsonObject root = new JsonObject();
        root.add("head", head);
        String outcome;
        if (action == null || !GameState.knows(action)) {
            head.addProperty("errcode", "ERR_ACTION_000001");
            head.addProperty("params", "unknown action " + action);
            root.add("body", new JsonObject());
            outcome = "unknown action";
        } else {
            JsonObject body = state.call(action, params);
            head.addProperty("errcode", "0");
            root.add("body", body);
            outcome = body.has("errcode") ? body.get("errcode").getAsString() : "0";
        }
        GameState.log(where + " " + action + " -> " + outcome);
        String text = ("Player.sign".equals(action) ? PRETTY : GSON).toJson(root);
        send(ex, 200, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void page(HttpExchange ex, String where, String title, String text) throws IOException {
        if (text == null) {
            GameState.log(where + " -> 404");
            send(ex, 404, "text/plain;charset=UTF-8", ("no such page: " + where).getBytes(StandardCharsets.UTF_8));
            return;
        }
        GameState.log(where + " -> page");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>";
        send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String pageText(String name) {
        switch (name) {
            case "guide":
                return "新手指南：选择房间，按开始进入游戏，用方向键移动爪子，按确认键下爪。";
            case "notice":
                return "公告：每日签到可领取代币，连续签到奖励更多。";
            case "old-event":
                return "该活动已结束。";
            default:
                return null;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Parses "a=1&b=2" into params (a later value wins). %XX sequences are decoded and a malformed
     * one is kept as it is; in queries and form bodies "+" is also a space (the app encodes its
     * values with URLEncoder), in WebSocket addresses it is kept.
     */
    static void parse(String raw, boolean form, Map<String, String> params) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq), form);
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1), form);
            params.put(name, value);
        }
    }

    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                    b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    // ------------------------------------------------------------------ images

    /** A 32x32 PNG in one colour derived from the path, so each picture id has its own colour. */
    static byte[] png(String path) {
        int h = path.hashCode();
        int rgb = 0x303030 | (h & 0xCFCFCF);
        int size = 32;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteBuffer ihdr = ByteBuffer.allocate(13);
        ihdr.putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        ByteBuffer b = ByteBuffer.allocate(12 + data.length);
        b.putInt(data.length).put(t).put(data).putInt((int) crc.getValue());
        out.write(b.array(), 0, b.capacity());
    }

    // ------------------------------------------------------------------ WebSockets

    /** A video socket's stream: frames go out from the first "hello" until the socket closes. */
    private static final class VideoStream {
        final String room;
        int frame;
        ScheduledFuture<?> task;

        VideoStream(String room) {
            this.room = room;
        }
    }

    private final class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets() {
            // "wwj" is selected when the control client offers it; Protocol("") accepts clients
            // that offer no sub-protocol (the video client).
            super(new InetSocketAddress("127.0.0.1", 0), Collections.<Draft>singletonList(
                    new Draft_6455(Collections.<IExtension>emptyList(),
                            Arrays.<IProtocol>asList(new Protocol("wwj"), new Protocol("")))));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String desc = handshake.getResourceDescriptor();
            int q = desc.indexOf('?');
            String path = q < 0 ? desc : desc.substring(0, q);
            Map<String, String> params = new LinkedHashMap<>();
            parse(q < 0 ? null : desc.substring(q + 1), false, params);
            String protocol = handshake.getFieldValue("Sec-WebSocket-Protocol");
            if (path.equals("/control")) {
                boolean ok = state.controlOpened(conn, params.get("token"));
                GameState.log("ws " + desc + " (protocol " + protocol + ") -> " + (ok ? "round" : "no such round"));
                if (!ok) {
                    conn.close(1008, "no such round");
                }
            } else if (path.equals("/video") && state.hasRoom(params.get("room"))) {
                GameState.log("ws " + desc + " -> video of room " + params.get("room"));
                conn.setAttachment(new VideoStream(params.get("room")));
            } else if (path.equals("/video")) {
                GameState.log("ws " + desc + " -> no such room");
                conn.send("{\"code\":-12,\"msg\":\"no such room\"}");
                conn.close(1008, "no such room");
            } else {
                GameState.log("ws " + desc + " -> 404");
                conn.close(1008, "no such socket");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Object a = conn.getAttachment();
            if (a instanceof GameState.Round) {
                GameState.log("ws control " + message);
                state.controlMessage((GameState.Round) a, message);
            } else if (a instanceof VideoStream && "hello".equals(message)) {
                VideoStream v = (VideoStream) a;
                synchronized (v) {
                    if (v.task == null) {
                        GameState.log("ws video hello: streaming room " + v.room);
                        v.task = videoTimer.scheduleAtFixedRate(() -> sendFrame(conn, v), 0,
                                1000 / VIDEO_FPS, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Object a = conn.getAttachment();
            if (a instanceof GameState.Round) {
                state.controlClosed((GameState.Round) a);
            } else if (a instanceof VideoStream) {
                VideoStream v = (VideoStream) a;
                synchronized (v) {
                    if (v.task != null) {
                        v.task.cancel(false);
                    }
                }
                GameState.log("ws video of room " + v.room + " closed after " + v.frame + " frames");
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            GameState.log("ws error: " + ex);
        }
    }

    private static void sendFrame(WebSocket conn, VideoStream v) {
        if (!conn.isOpen()) {
            return;
        }
        conn.send(H264.frame(v.frame++));
    }

    /**
     * The video frames: byte 0 is the frame header (1 = key frame), then each NAL unit as a 4-byte
     * big-endian length and its bytes, which WwjVideoView turns into Annex-B (00 00 00 01 + NAL).
     * The NAL units are an H.264 Baseline stream of a flat grey 480x640 picture: every 25th frame
     * carries SPS, PPS and an IDR slice (all macroblocks I_16x16 DC prediction without residual),
     * the others a P slice whose macroblocks are all skipped.
     */
    static final class H264 {
        static final int MB_W = 480 / 16;
        static final int MB_H = 640 / 16;
        static final int GOP = 25;

        static byte[] frame(int n) {
            int k = n % GOP;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(k == 0 ? 1 : 0);
            if (k == 0) {
                nal(out, 0x67, sps());
                nal(out, 0x68, pps());
                nal(out, 0x65, idr((n / GOP) % 2));
            } else {
                nal(out, 0x41, pSlice(k % 16));
            }
            return out.toByteArray();
        }

        private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(header);
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros == 2 && (b & 0xFF) <= 3) {
                    nal.write(3); // emulation prevention
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            byte[] data = nal.toByteArray();
            out.write(data.length >>> 24);
            out.write(data.length >>> 16);
            out.write(data.length >>> 8);
            out.write(data.length);
            out.write(data, 0, data.length);
        }

        private static byte[] sps() {
            Bits b = new Bits();
            b.u(66, 8);          // profile_idc: Baseline
            b.u(0xC0, 8);        // constraint_set0/1 flags
            b.u(30, 8);          // level_idc 3.0
            b.ue(0);             // seq_parameter_set_id
            b.ue(0);             // log2_max_frame_num_minus4
            b.ue(2);             // pic_order_cnt_type
            b.ue(1);             // max_num_ref_frames
            b.u(0, 1);           // gaps_in_frame_num_value_allowed_flag
            b.ue(MB_W - 1);      // pic_width_in_mbs_minus1
            b.ue(MB_H - 1);      // pic_height_in_map_units_minus1
            b.u(1, 1);           // frame_mbs_only_flag
            b.u(1, 1);           // direct_8x8_inference_flag
            b.u(0, 1);           // frame_cropping_flag
            b.u(0, 1);           // vui_parameters_present_flag
            return b.trailing();
        }

        private static byte[] pps() {
            Bits b = new Bits();
            b.ue(0);             // pic_parameter_set_id
            b.ue(0);             // seq_parameter_set_id
            b.u(0, 1);           // entropy_coding_mode_flag: CAVLC
            b.u(0, 1);           // bottom_field_pic_order_in_frame_present_flag
            b.ue(0);             // num_slice_groups_minus1
            b.ue(0);             // num_ref_idx_l0_default_active_minus1
            b.ue(0);             // num_ref_idx_l1_default_active_minus1
            b.u(0, 1);           // weighted_pred_flag
            b.u(0, 2);           // weighted_bipred_idc
            b.se(0);             // pic_init_qp_minus26
            b.se(0);             // pic_init_qs_minus26
            b.se(0);             // chroma_qp_index_offset
            b.u(1, 1);           // deblocking_filter_control_present_flag
            b.u(0, 1);           // constrained_intra_pred_flag
            b.u(0, 1);           // redundant_pic_cnt_present_flag
            return b.trailing();
        }

        private static byte[] idr(int idrPicId) {
            Bits b = new Bits();
            b.ue(0);             // first_mb_in_slice
            b.ue(7);             // slice_type: I
            b.ue(0);             // pic_parameter_set_id
            b.u(0, 4);           // frame_num
            b.ue(idrPicId);      // idr_pic_id
            b.u(0, 1);           // no_output_of_prior_pics_flag
            b.u(0, 1);           // long_term_reference_flag
            b.se(0);             // slice_qp_delta
            b.ue(1);             // disable_deblocking_filter_idc
            for (int i = 0; i < MB_W * MB_H; i++) {
                b.ue(3);         // mb_type I_16x16_2_0_0 (DC prediction, no coded blocks)
                b.ue(0);         // intra_chroma_pred_mode: DC
                b.se(0);         // mb_qp_delta
                b.u(1, 1);       // Intra16x16DCLevel coeff_token: no coefficients
            }
            return b.trailing();
        }

        private static byte[] pSlice(int frameNum) {
            Bits b = new Bits();
            b.ue(0);             // first_mb_in_slice
            b.ue(5);             // slice_type: P
            b.ue(0);             // pic_parameter_set_id
            b.u(frameNum, 4);    // frame_num
            b.u(0, 1);           // num_ref_idx_active_override_flag
            b.u(0, 1);           // ref_pic_list_modification_flag_l0
            b.u(0, 1);           // adaptive_ref_pic_marking_mode_flag
            b.se(0);             // slice_qp_delta
            b.ue(1);             // disable_deblocking_filter_idc
            b.ue(MB_W * MB_H);   // mb_skip_run: every macroblock
            return b.trailing();
        }
    }

    /** An H.264 RBSP bit writer. */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        void u(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((value >>> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
        }

        void ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            u(0, len - 1);
            u(v + 1, len);
        }

        void se(int v) {
            ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        byte[] trailing() {
            u(1, 1);
            while (n != 0) {
                u(0, 1);
            }
            return out.toByteArray();
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
