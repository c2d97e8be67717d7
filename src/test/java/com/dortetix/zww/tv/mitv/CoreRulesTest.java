/*
 * Checks the core request, parsing and storage classes against the test server through what
 * callers can observe. Most tests send a form through HttpThread or HttpReq and collect the
 * Message that reaches a main-looper handler in the shared replies list. They then read its what
 * (outcome), arg1 (request type) and obj (body or error text). post() clears that list before each
 * request, so each call reads only its own reply. TLS routing is checked by pointing the
 * http.proxyPort system property at a local socket and reading the client's first line. Room-list
 * ordering and chat-row paging are called directly on JsonParse and DataHelper.
 */
package com.dortetix.zww.tv.mitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dortetix.zww.tv.mitv.http.HttpReq;
import com.dortetix.zww.tv.mitv.pjh.data.ChatDataInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.data.RoomInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

/**
 * Rules of the core layer: HttpThread's reply handling and session gate, HttpReq's query values,
 * both over TLS, JsonParse, DataHelper's chat rows.
 */
public class CoreRulesTest extends AppTest {

    /**
     * Filled only by the handler below; the synchronized wrapper guards adds from the handler and
     * reads from the test's wait conditions.
     */
    private final List<Message> replies = Collections.synchronizedList(new ArrayList<>());
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles a Message once handleMessage returns, so a copy is kept rather
            // than the original.
            replies.add(Message.obtain(msg));
        }
    };

    /**
     * fields are name/value pairs after the action, so an odd count throws at fields[i + 1];
     * form("Main.login2", "device", "x") sends action=Main.login2 and device=x.
     */
    private static FormBody.Builder form(String action, String... fields) {
        FormBody.Builder form = new FormBody.Builder().add("action", action);
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return form;
    }

    /** Sends a request through HttpThread and returns what reaches the handler. */
    private Message post(int type, String action, String... fields) {
        // Without clearing, a reply left from an earlier request would end the wait at once and be
        // returned as this one.
        replies.clear();
        HttpThread.startHttpReqPost(handler, type, form(action, fields));
        waitUntil(action + " reply", () -> !replies.isEmpty());
        Message reply = replies.get(0);
        // arg1 carries the request type back, which ties the reply to this request.
        assertEquals(type, reply.arg1);
        return reply;
    }

    /**
     * Covers the three outcomes a caller can get: success with the raw body, a head error as "head
     * Err_" plus the server's text, and the fixed network-error text.
     */
    @Test
    public void replyReachesHandlerAsSuccessHeadErrorOrNetworkError() throws IOException {
        Message ok = post(ReqType.Get_Login_Type, "Main.login2", "device", device());
        assertEquals(ReqType.HTTP_RESPONSE_SUCCESS, ok.what);
        assertTrue("the body is handed on: " + ok.obj, ((String) ok.obj).contains("\"body\":{\"errcode\":\"0\",\"code\":\""));

        Message headErr = post(ReqType.Get_Login_Type, "Main.noSuchAction");
        assertEquals(ReqType.HTTP_RESPONSE_ERROR, headErr.what);
        assertEquals("head Err_unknown action Main.noSuchAction", headErr.obj);

        // Binding port 0 and then closing the socket yields a port nothing listens on, so the
        // connection to the proxy is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The client is routed through the proxy at this port, and the property stays set JVM-wide
        // for every later request in the test.
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        Message failed = post(ReqType.Get_Login_Type, "Main.login2", "device", device());
        assertEquals(ReqType.HTTP_RESPONSE_ERROR, failed.what);
        assertEquals("网络状态不稳定！", failed.obj);
    }

    /** The first line a request sends to the proxy. */
    private static String firstLineToProxy(Runnable request) throws IOException {
        try (ServerSocket proxy = new ServerSocket(0)) {
            // If the client never connects, accept() throws SocketTimeoutException after 15 s
            // instead of blocking the test forever.
            proxy.setSoTimeout(15000);
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            // Each request under test starts work that connects later, so accept() below is what
            // waits for it.
            request.run();
            try (Socket app = proxy.accept()) {
                // ISO-8859-1 maps each byte to one char; readLine() returns only the request line,
                // e.g. "CONNECT api.example:443 HTTP/1.1", which shows the client is opening a
                // tunnel and sends its path only inside TLS.
                return new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            }
        }
    }

    /**
     * Each of the three entry points goes to its own host on port 443: the login post, the pay
     * post and HttpReq's GET.
     */
    @Test
    public void loginSessionAndPayRequestsGoInsideTls() throws IOException {
        assertEquals("CONNECT api.example:443 HTTP/1.1", firstLineToProxy(() ->
                HttpThread.startHttpReqPost(handler, ReqType.Get_Login_Type, form("Main.login2", "device", device()))));
        assertEquals("CONNECT 203.0.113.10:443 HTTP/1.1", firstLineToProxy(() ->
                HttpThread.startPayPostReq(handler, ReqType.dortetix_sdk_pay_start, "dortetix_sdk_pay_start.jsp?itemId=1001", true)));
        Map<String, String> params = new HashMap<>();
        params.put("action", "Main.createPlayer");
        assertEquals("CONNECT server.example:443 HTTP/1.1", firstLineToProxy(() -> HttpReq.httpReqGet(handler, 4, params)));
    }

    @Test
    public void getValuesReachTheServerAsTyped() {
        ReqData code = JsonParse.getLoginType((String) post(ReqType.Get_Login_Type, "Main.login2", "device", device()).obj);
        post(ReqType.Create_Player, "Main.createPlayer", "logincode", code.getMsg());
        // Login and player creation come first so a session exists; HttpThread.Session is then set
        // to it, as the chat request needs one.
        HttpThread.Session = server().session(device());
        Map<String, String> chat = new HashMap<>();
        chat.put("action", "Room.chat");
        chat.put("roomId", "1001");
        // The text mixes &, =, #, a space and a non-ASCII character, each of which would break a
        // query string unless the value is encoded; the read-back below must match it exactly.
        chat.put("content", "a&b=c #1 好");
        replies.clear();
        HttpReq.httpReqGet(handler, HttpReq.REQ_TYPE_SEND_CHAT_MESSAGE, chat);
        waitUntil("chat reply", () -> !replies.isEmpty());
        String messages = (String) post(HttpReq.REQ_TYPE_GET_CHAT_INFO, "Room.getChatMessage", "roomId", "1001").obj;
        assertTrue(messages, messages.contains("\"content\":\"a&b=c #1 好\""));
    }

    /**
     * With no session set, Player.info and Player.getAddress must produce no reply at all, while
     * Main.getRegions and Main.login2 are still answered.
     */
    @Test
    public void requestNeedingSessionIsDroppedWithoutOne() {
        replies.clear();
        HttpThread.startHttpReqPost(handler, ReqType.Player_Info, form("Player.info"));
        HttpThread.startManagePostReq(handler, ReqType.Player_GetAddress, form("Player.getAddress"));
        HttpThread.startManagePostReq(handler, ReqType.Main_GetRegions, form("Main.getRegions"));
        HttpThread.startHttpReqPost(handler, ReqType.Get_Login_Type, form("Main.login2", "device", device()));
        waitUntil("the two replies", () -> replies.size() >= 2);
        // Holding the test 500 ms more lets a late reply to a dropped request arrive and fail the
        // size check.
        long grace = System.currentTimeMillis() + 500;
        waitUntil("grace for stray replies", () -> System.currentTimeMillis() > grace);
        HashSet<Integer> delivered = new HashSet<>();
        for (Message m : replies) {
            assertEquals(ReqType.HTTP_RESPONSE_SUCCESS, m.what);
            delivered.add(m.arg1);
        }
        assertEquals(new HashSet<>(Arrays.asList(ReqType.Main_GetRegions, ReqType.Get_Login_Type)), delivered);
        assertEquals(2, replies.size());
    }

    /**
     * getLoginType turns the body's code into type "1" (create a player) for an unknown device and
     * "0" (log in) for a known one. The same code is kept as the login code in getMsg().
     */
    @Test
    public void loginTypeChoosesCreatePlayerForNewDeviceAndLoginForKnownOne() {
        ReqData fresh = JsonParse.getLoginType((String) post(ReqType.Get_Login_Type, "Main.login2", "device", device()).obj);
        assertEquals("0", fresh.getCode());
        assertEquals("a new device creates a player", "1", fresh.getType());
        post(ReqType.Create_Player, "Main.createPlayer", "logincode", fresh.getMsg());
        assertNotNull(server().playerId(device()));

        ReqData known = JsonParse.getLoginType((String) post(ReqType.Get_Login_Type, "Main.login2", "device", device()).obj);
        assertEquals("0", known.getCode());
        assertEquals("a known device logs in", "0", known.getType());
        String reply = (String) post(ReqType.Login, "Main.login", "logincode", known.getMsg()).obj;
        assertTrue("the code logs the player in", reply.contains(server().session(device())));

        // An empty device makes the body's errcode the reply code; a head error gives "-1"
        // whatever the body says, and an empty body code leaves the type null.
        ReqData refused = JsonParse.getLoginType((String) post(ReqType.Get_Login_Type, "Main.login2", "device", "").obj);
        assertEquals("ERR_PARAM_000001", refused.getCode());
        assertEquals("-1", JsonParse.getLoginType("{\"head\":{\"errcode\":\"E1\"},\"body\":{\"errcode\":\"0\",\"code\":\"c0\"}}").getCode());
        assertNull("an empty code has no type", JsonParse.getLoginType("{\"head\":{\"errcode\":\"0\"},\"body\":{\"errcode\":\"0\",\"code\":\"\"}}").getType());
    }

    /**
     * Takes id/listOrder pairs and builds a reply whose head and body errcode are both "0", with
     * one room per pair; roomReply("a", "0") gives one room a with listOrder 0.
     */
    private static String roomReply(String... idOrder) throws JSONException {
        JSONArray rooms = new JSONArray();
        for (int i = 0; i < idOrder.length; i += 2) {
            rooms.put(new JSONObject().put("id", idOrder[i]).put("listOrder", Integer.parseInt(idOrder[i + 1])));
        }
        JSONObject body = new JSONObject().put("errcode", "0").put("rooms", rooms);
        return new JSONObject().put("head", new JSONObject().put("errcode", "0")).put("body", body).toString();
    }

    private static List<String> ids(List<RoomInfo> rooms) {
        List<String> ids = new ArrayList<>();
        for (RoomInfo room : rooms) {
            ids.add(room.getId());
        }
        return ids;
    }

    /**
     * Expected layout: the same placeholder object twice, then rooms with listOrder above 0 by
     * ascending number (p1, p2, p10, so 10 sorts after 2), then the seven listOrder-0 rooms in one
     * shuffled order.
     */
    @Test
    public void roomListPinsOrderedRoomsAndKeepsOneShuffleOfTheRest() throws JSONException {
        String reply = roomReply("a", "0", "p10", "10", "b", "0", "c", "0", "p1", "1", "d", "0", "e", "0", "f", "0",
                "p2", "2", "g", "0");
        // The same ten rooms in reverse order, to show a later parse ignores the server's order
        // for rooms already placed.
        String reordered = roomReply("g", "0", "f", "0", "p2", "2", "e", "0", "d", "0", "p1", "1", "c", "0", "b", "0",
                "p10", "10", "a", "0");
        List<String> byId = Arrays.asList("a", "b", "c", "d", "e", "f", "g");
        boolean shuffled = false;
        // A shuffle of seven rooms returns the same order with probability 1/5040, so twenty
        // rounds make an all-unchanged run practically impossible.
        for (int process = 0; process < 20; process++) {
            // Setting isResetList asks for a new shuffle; getRoomList clears it, so the second
            // parse in this round must reuse the first one's order.
            MainActivity.isResetList = true;
            List<RoomInfo> first = new ArrayList<>();
            JsonParse.getRoomList(reply, first);
            assertFalse("the shuffle happens once", MainActivity.isResetList);
            assertSame("two placeholders in front", first.get(0), first.get(1));
            assertNull(first.get(0).getId());
            assertEquals(Arrays.asList("p1", "p2", "p10"), ids(first.subList(2, 5)));
            List<String> rest = ids(first.subList(5, first.size()));
            List<String> sorted = new ArrayList<>(rest);
            Collections.sort(sorted);
            assertEquals(byId, sorted);
            shuffled |= !rest.equals(byId);

            List<RoomInfo> later = new ArrayList<>();
            JsonParse.getRoomList(reordered, later);
            assertEquals("later lists keep the shuffled order", ids(first), ids(later));
        }
        assertTrue("the listOrder-0 rooms are shuffled", shuffled);
    }

    /**
     * setStatus(true) reads back as "0" and false as "1", as the test below asserts.
     */
    private static ChatDataInfo chat(String player, String type, String text, long time, boolean sent) {
        ChatDataInfo info = new ChatDataInfo();
        info.setId(player);
        info.setMsgType(type);
        info.setMsg(text);
        info.setTime(time);
        info.setStatus(sent);
        return info;
    }

    @Test
    public void chatRowsReadBackNewestPageFirstAndOlderPagesInFront() {
        DataHelper db = DataHelper.getInstance(RuntimeEnvironment.getApplication());
        // A fresh player id keeps rows written earlier to the shared database out of the query.
        String player = "p" + System.nanoTime();
        List<ChatDataInfo> rows = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            // Row i has time 1000 + i, type "1" when i is even, and is unsent only for i = 25.
            rows.add(chat(player, i % 2 == 0 ? "1" : "0", "msg" + i, 1000L + i, i != 25));
        }
        // Shuffling the insert order shows the read order comes from the stored time; the other
        // player's row has the latest time and must never appear.
        Collections.shuffle(rows);
        rows.add(chat("other" + player, "0", "not mine", 5000L, true));
        db.insertChatData(rows);

        List<ChatDataInfo> shown = new ArrayList<>();
        // The last argument is the number of rows already shown: with 0 the query returns the 20
        // newest rows, msg6 to msg25, oldest first.
        db.queryChatData(player, shown, 20, shown.size());
        assertEquals(20, shown.size());
        ChatDataInfo newest = shown.get(19);
        assertEquals("msg25", newest.getMsg());
        assertEquals(1025L, newest.getTime());
        assertEquals(player, newest.getId());
        assertEquals("0", newest.getMsgType());
        assertEquals("an unsent row reads back unsent", "1", newest.getStatus());
        ChatDataInfo sent = shown.get(18);
        assertEquals("msg24", sent.getMsg());
        assertEquals("1", sent.getMsgType());
        assertEquals("a sent row reads back sent", "0", sent.getStatus());
        assertEquals("the newest page, oldest first", "msg6", shown.get(0).getMsg());

        // With 20 already shown, only msg1 to msg5 remain, and they are inserted before the
        // existing rows, giving msg1 to msg25 in order.
        db.queryChatData(player, shown, 20, shown.size());
        assertEquals(25, shown.size());
        for (int i = 0; i < 25; i++) {
            assertEquals("older rows go in front", "msg" + (i + 1), shown.get(i).getMsg());
        }
    }
}
