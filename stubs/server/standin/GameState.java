package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The game server's state and its actions: players and sessions, coins, rooms and rounds, won
 * dolls, regions, addresses, delivery orders, check-in, room chat, records, FAQ, customer
 * messages and pay orders. Every reply body is computed here from the request and this state.
 * All methods run under this object's lock.
 */
public class GameState {

    /** The code the app checks for an unknown or expired session. */
    public static final String ERR_SESSION = "ERR_SESSION_000001";
    /** The code the app checks for too few coins ("金额不足", Player.payOrder and Room.join). */
    public static final String ERR_NO_MONEY = "金额不足";

    public static final String STATUS_FREE = "空闲中";
    public static final String STATUS_BUSY = "游戏中";
    public static final String STATUS_MAINTENANCE = "维护中";

    public static final String ORDER_UNPAID = "待付款";
    public static final String ORDER_PAID = "待发货";
    public static final String ORDER_SHIPPED = "已发货";
    public static final String ORDER_CANCELLED = "已取消";

    public static final String PAY_UNPAID = "unpaid";
    public static final String PAY_PAID = "paid";

    /** Claw grid of every machine; the claw starts each round at (0, 0). */
    public static final int GRID_WIDTH = 5;
    public static final int GRID_HEIGHT = 5;
    /** The app counts down 30 s; the round ends as a miss when no drop came by then plus this. */
    static final long ROUND_MS = 30_000L;
    static final long ROUND_MARGIN_MS = 5_000L;
    /** A joined round whose control socket never opens is ended as a miss after this. */
    static final long CONNECT_MS = 20_000L;

    static final long MINUTE = 60_000L;
    static final long DAY = 24 * 60 * MINUTE;

    // Config values handed out by Main.configInfo and used by the actions below.
    static final int ORDER_LIMIT_NUM = 5;
    static final int MIN_TOY_FOR_ORDER_FREE = 3;
    static final long TOY_EXCHANGE_LIMIT_TIME = 15 * DAY;
    static final long ORDER_CANCEL_LIMIT_TIME = 30 * MINUTE;
    static final String PIC_VERSION = "1";
    static final int NEW_PLAYER_GIFT = 50;

    // Balance types of Main.configInfo (id, description, "1" = expense).
    static final String BAL_RECHARGE = "1";
    static final String BAL_PLAY = "2";
    static final String BAL_SIGN = "3";
    static final String BAL_POSTAGE = "4";
    static final String BAL_NEW_PLAYER = "5";
    static final String BAL_RECHARGE_BONUS = "6";
    static final String[][] BALANCE_TYPES = {
            {BAL_RECHARGE, "充值", "0"},
            {BAL_PLAY, "抓娃娃", "1"},
            {BAL_SIGN, "签到奖励", "0"},
            {BAL_POSTAGE, "支付邮费", "1"},
            {BAL_NEW_PLAYER, "新人赠送", "0"},
            {BAL_RECHARGE_BONUS, "充值赠送", "0"},
    };
    /** Check-in rewards by day id 1..14 (Main.dicInfo). */
    static final int[] SIGN_REWARDS = {5, 5, 10, 10, 15, 15, 30, 10, 10, 15, 15, 20, 20, 50};

    static final String REGION_VERSION = "20240101";

    // ------------------------------------------------------------------ model

    static final class Player {
        String id, key, device, account, name, pic, sex = "1", session, promoCode;
        int gold, goldGiving, totalGold, signCycle;
        long playTimes, succTimes, lastLoginTime, lastOfflineTime, lastSignTime, createTime;
    }

    static final class Toy {
        final String id, name, price, freeMail, itemType, memo;
        final int mailType;

        Toy(String id, String name, String price, String freeMail, int mailType, String memo) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.freeMail = freeMail;
            this.mailType = mailType;
            this.itemType = "0";
            this.memo = memo;
        }
    }

    static final class Room {
        String id, platRoomId, name, price;
        Toy toy;
        int listOrder;
        boolean maintenance;
        int dollX, dollY;
        Round current;
        final List<Player> viewers = new ArrayList<>();
        final List<JsonObject> catches = new ArrayList<>();
        final List<String[]> chat = new ArrayList<>(); // {sender, content}
    }

    static final class Round {
        String token;
        Room room;
        Player player;
        boolean open, done;
        int x, y;
        WebSocket conn;
        ScheduledFuture<?> timeout;
    }

    static final class WonToy {
        String id, playerId, status = "0";
        Toy toy;
        long createTime;
    }

    static final class Address {
        String id, playerId, name, mobile, zipcode, province, city, district, address;
    }

    static final class Order {
        String id, playerId, status, price, gmMsg = "", billno = "", payTime = "", receiveTime = "";
        Address address;
        List<WonToy> toys = new ArrayList<>();
        long createTime;
    }

    static final class PayItem {
        final String id, name, platId;
        final int gold, bonusGold, limitTimes, listOrder;
        final double currency;

        PayItem(String id, String name, String platId, int gold, int bonusGold, double currency, int limitTimes, int listOrder) {
            this.id = id;
            this.name = name;
            this.platId = platId;
            this.gold = gold;
            this.bonusGold = bonusGold;
            this.currency = currency;
            this.limitTimes = limitTimes;
            this.listOrder = listOrder;
        }
    }

    static final class PayOrder {
        String id, playerId, itemId, payType, state = PAY_UNPAID;
        long createTime;
    }

    // ------------------------------------------------------------------ state

    private final String httpBase;
    private final String wsBase;
    private final ScheduledExecutorService timer;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 10000;

    private final Map<String, Player> playersByDevice = new LinkedHashMap<>();
    private final Map<String, Player> sessions = new HashMap<>();
    private final Map<String, String[]> loginCodes = new HashMap<>(); // code -> {device, account}
    private final Map<String, Room> rooms = new LinkedHashMap<>(); // by id
    private final Map<String, Toy> toys = new LinkedHashMap<>();
    private final Map<String, Round> rounds = new HashMap<>(); // by token
    private final List<WonToy> wonToys = new ArrayList<>();
    private final List<JsonObject> playRecords = new ArrayList<>();
    private final List<JsonObject> coinRecords = new ArrayList<>();
    private final Map<String, Address> addresses = new LinkedHashMap<>();
    private final Map<String, String> defaultAddress = new HashMap<>(); // playerId -> address id
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, PayItem> payItems = new LinkedHashMap<>();
    private final Map<String, PayOrder> payOrders = new LinkedHashMap<>();
    private final List<JsonObject> customerMessages = new ArrayList<>();
    private final Set<JsonObject> deliveredMessages = new HashSet<>();
    private final Map<String, Integer> chatCursors = new HashMap<>(); // playerId/roomId -> next index
    private final List<String[]> regions = new ArrayList<>(); // {id, name, parentId, price}

    GameState(int httpPort, int wsPort) {
        this.httpBase = "http://127.0.0.1:" + httpPort;
        this.wsBase = "ws://127.0.0.1:" + wsPort;
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-rounds");
            t.setDaemon(true);
            return t;
        });
        toy(new Toy("T1", "皮卡丘", "10", "0", 1, "黄色电气鼠公仔"));
        toy(new Toy("T2", "小熊", "15", "1", 1, "棕色泰迪熊，包邮"));
        toy(new Toy("T3", "兔子", "20", "0", 1, "长耳朵白兔"));
        toy(new Toy("T4", "小猪", "10", "0", 1, "粉色小猪"));
        room("1", "1001", "皮卡丘一号机", "T1", "10", 1, 2, 2, false);
        room("2", "1002", "小熊一号机", "T2", "15", 0, 3, 1, false);
        room("3", "1003", "小熊二号机", "T2", "15", 0, 1, 3, false);
        room("4", "1004", "兔子一号机", "T3", "20", 0, 4, 4, false);
        room("5", "1005", "小猪一号机", "T4", "10", 0, 2, 0, true);
        room("6", "1006", "皮卡丘二号机", "T1", "10", 0, 0, 2, false);
        region("110000", "北京市", "0", "1");
        region("110100", "北京市", "110000", "");
        region("110101", "东城区", "110100", "");
        region("110105", "朝阳区", "110100", "");
        region("310000", "上海市", "0", "1");
        region("310100", "上海市", "310000", "");
        region("310101", "黄浦区", "310100", "");
        region("310104", "徐汇区", "310100", "");
        region("440000", "广东省", "0", "2");
        region("440100", "广州市", "440000", "");
        region("440103", "荔湾区", "440100", "");
        region("440106", "天河区", "440100", "");
        region("440300", "深圳市", "440000", "3");
        region("440304", "福田区", "440300", "");
        region("440305", "南山区", "440300", "");
        payItem(new PayItem("1001", "60币", "3", 60, 0, 6.0, 0, 2));
        payItem(new PayItem("1002", "300币", "3", 300, 30, 30.0, 0, 3));
        payItem(new PayItem("1003", "680币", "3", 680, 100, 68.0, 0, 4));
        payItem(new PayItem("1004", "首充20币", "3", 20, 10, 1.0, 1, 1));
        payItem(new PayItem("2001", "60币", "2", 60, 0, 6.0, 0, 1));
    }

    private void toy(Toy t) {
        toys.put(t.id, t);
    }

    private void room(String id, String platRoomId, String name, String toyId, String price, int listOrder,
                      int dollX, int dollY, boolean maintenance) {
        Room r = new Room();
        r.id = id;
        r.platRoomId = platRoomId;
        r.name = name;
        r.toy = toys.get(toyId);
        r.price = price;
        r.listOrder = listOrder;
        r.dollX = dollX;
        r.dollY = dollY;
        r.maintenance = maintenance;
        rooms.put(id, r);
    }

    private void region(String id, String name, String parentId, String price) {
        regions.add(new String[]{id, name, parentId, price});
    }

    private void payItem(PayItem item) {
        payItems.put(item.id, item);
    }

    void shutdown() {
        timer.shutdownNow();
    }

    // ------------------------------------------------------------------ accessors for tests

    /** Coins (gold + goldGiving) of the player with this device hash or session; -1 if none. */
    public synchronized int coins(String deviceOrSession) {
        Player p = find(deviceOrSession);
        return p == null ? -1 : p.gold + p.goldGiving;
    }

    /** Paid coins ("金币") of the player with this device hash or session; -1 if none. */
    public synchronized int gold(String deviceOrSession) {
        Player p = find(deviceOrSession);
        return p == null ? -1 : p.gold;
    }

    /** Given coins ("代币") of the player with this device hash or session; -1 if none. */
    public synchronized int goldGiving(String deviceOrSession) {
        Player p = find(deviceOrSession);
        return p == null ? -1 : p.goldGiving;
    }

    /** Sets the coins of the player with this device hash or session. */
    public synchronized void setCoins(String deviceOrSession, int gold, int goldGiving) {
        Player p = need(deviceOrSession);
        p.gold = gold;
        p.goldGiving = goldGiving;
    }

    /** Sets how many days of the 14-day check-in cycle the player has signed. */
    public synchronized void setSignCycle(String deviceOrSession, int days) {
        need(deviceOrSession).signCycle = days;
    }

    /** The current session of the player with this device hash, or null. */
    public synchronized String session(String device) {
        Player p = playersByDevice.get(device);
        return p == null ? null : p.session;
    }

    /** Ends the player's session, as an expired one: its next request gets ERR_SESSION_000001. */
    public synchronized void expireSession(String deviceOrSession) {
        Player p = need(deviceOrSession);
        sessions.remove(p.session);
        p.session = null;
    }

    /** Gives the player the doll of a room (by id or platRoomId) as if caught; returns its id. */
    public synchronized String giveDoll(String deviceOrSession, String roomId) {
        Player p = need(deviceOrSession);
        WonToy t = new WonToy();
        t.id = id();
        t.playerId = p.id;
        t.toy = needRoom(roomId).toy;
        t.createTime = now();
        wonToys.add(t);
        return t.id;
    }

    /**
     * For tests only: plays a round of a room (by id or platRoomId) as Room.join and a drop over
     * the doll (caught) or beside it would; false when the room would not start it.
     */
    public synchronized boolean playRound(String deviceOrSession, String roomId, boolean caught) {
        Room r = needRoom(roomId);
        Map<String, String> p = new HashMap<>();
        p.put("roomId", r.platRoomId);
        if (!join(need(deviceOrSession), p).has("url")) {
            return false;
        }
        Round round = r.current;
        round.x = caught ? r.dollX : (r.dollX + 1) % GRID_WIDTH;
        round.y = r.dollY;
        finish(round, true);
        return true;
    }

    /** The player id for this device hash or session, or null. */
    public synchronized String playerId(String deviceOrSession) {
        Player p = find(deviceOrSession);
        return p == null ? null : p.id;
    }

    /** Names of the won dolls of this player that are not in an order (status "0"). */
    public synchronized List<String> dolls(String deviceOrSession) {
        Player p = need(deviceOrSession);
        List<String> names = new ArrayList<>();
        for (WonToy t : wonToys) {
            if (t.playerId.equals(p.id) && "0".equals(t.status)) {
                names.add(t.toy.name);
            }
        }
        return names;
    }

    /** Doll position {x, y} of a room (by id or platRoomId). */
    public synchronized int[] dollPosition(String roomId) {
        Room r = needRoom(roomId);
        return new int[]{r.dollX, r.dollY};
    }

    public synchronized void setDollPosition(String roomId, int x, int y) {
        Room r = needRoom(roomId);
        if (x < 0 || y < 0 || x >= GRID_WIDTH || y >= GRID_HEIGHT) {
            throw new IllegalArgumentException("outside the grid: " + x + "," + y);
        }
        r.dollX = x;
        r.dollY = y;
    }

    /** Claw position {x, y} of the room's round in progress, or null when none. */
    public synchronized int[] clawPosition(String roomId) {
        Room r = needRoom(roomId);
        return r.current == null ? null : new int[]{r.current.x, r.current.y};
    }

    /**
     * Closes the control socket of the room's round in progress, as a lost connection would: the
     * round ends as a miss and no result is sent.
     */
    public synchronized void dropControl(String roomId) {
        Round round = needRoom(roomId).current;
        if (round != null && round.conn != null) {
            round.conn.close(1001, "connection lost");
        }
    }

    /** Status text of a room as Room.list shows it. */
    public synchronized String roomStatus(String roomId) {
        return statusOf(needRoom(roomId));
    }

    /** State of a pay order ("unpaid" or "paid"), or null if unknown. */
    public synchronized String payOrderState(String orderId) {
        PayOrder o = payOrders.get(orderId);
        return o == null ? null : o.state;
    }

    /** Ids of the pay orders of a player, oldest first. */
    public synchronized List<String> payOrders(String deviceOrSession) {
        Player p = need(deviceOrSession);
        List<String> ids = new ArrayList<>();
        for (PayOrder o : payOrders.values()) {
            if (o.playerId.equals(p.id)) {
                ids.add(o.id);
            }
        }
        return ids;
    }

    /**
     * For tests only (the server itself never does this): marks a pay order paid and credits its
     * item's coins and bonus coins to the player.
     */
    public synchronized void markPayOrderPaid(String orderId) {
        PayOrder o = payOrders.get(orderId);
        if (o == null) {
            throw new IllegalArgumentException("no pay order " + orderId);
        }
        if (PAY_PAID.equals(o.state)) {
            return;
        }
        o.state = PAY_PAID;
        Player p = playerById(o.playerId);
        PayItem item = payItems.get(o.itemId);
        p.gold += item.gold;
        p.totalGold += item.gold;
        coinRecord(p, BAL_RECHARGE, "0", item.gold);
        if (item.bonusGold > 0) {
            p.goldGiving += item.bonusGold;
            coinRecord(p, BAL_RECHARGE_BONUS, "1", item.bonusGold);
        }
        log("pay order " + orderId + " marked paid (+" + item.gold + "/+" + item.bonusGold + ")");
    }

    /** For tests only: customer service answers the player later; Customer.record delivers it. */
    public synchronized void customerReply(String deviceOrSession, String text) {
        customerMessages.add(customerMessage(need(deviceOrSession), "1", text, now()));
    }

    /** Status text of a delivery order, or null if unknown. */
    public synchronized String orderStatus(String orderId) {
        expireOrders();
        Order o = orders.get(orderId);
        return o == null ? null : o.status;
    }

    /** For tests only: ships a paid delivery order (status "已发货", with a waybill number). */
    public synchronized void markOrderShipped(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || !ORDER_PAID.equals(o.status)) {
            throw new IllegalStateException("order " + orderId + " is not waiting for delivery");
        }
        o.status = ORDER_SHIPPED;
        o.billno = "SF" + (1000000000L + Long.parseLong(o.id));
        o.gmMsg = "已发货，顺丰快递 " + o.billno;
    }

    private Player find(String deviceOrSession) {
        Player p = playersByDevice.get(deviceOrSession);
        return p != null ? p : sessions.get(deviceOrSession);
    }

    private Player need(String deviceOrSession) {
        Player p = find(deviceOrSession);
        if (p == null) {
            throw new IllegalArgumentException("no player for " + deviceOrSession);
        }
        return p;
    }

    private Room needRoom(String roomId) {
        Room r = roomOf(roomId);
        if (r == null) {
            throw new IllegalArgumentException("no room " + roomId);
        }
        return r;
    }

    // ------------------------------------------------------------------ actions

    private static final Set<String> SESSION_ACTIONS = new HashSet<>(Arrays.asList(
            "Player.videoCode", "Main.billboard", "Player.info", "Main.configInfo", "Room.list",
            "Player.balance", "Player.playRecords", "Main.logout", "Main.dicInfo", "Player.sign",
            "Player.toyList", "Player.getAddress", "Player.addAddress", "Player.modifyAddress",
            "Player.createOrder", "Player.payOrder", "Player.cancelOrder", "Player.getOrders",
            "Main.serviceInfo", "Main.payInfo", "Player.buyTimes", "Customer.getQuestion",
            "Customer.record", "Customer.chat", "Customer.getMessageCount", "Main.getInfo",
            "Room.join", "Room.playerManual", "Room.sameList", "Room.info", "Room.chat",
            "Room.getChatMessage", "Room.roomRecords"));

    /** True if the action is one this server answers. */
    public static boolean knows(String action) {
        return SESSION_ACTIONS.contains(action) || "Main.login2".equals(action)
                || "Main.login".equals(action) || "Main.createPlayer".equals(action)
                || "Main.getRegions".equals(action);
    }

    /** Answers one action; returns the reply body (business errors in body.errcode). */
    public synchronized JsonObject call(String action, Map<String, String> p) {
        expireOrders();
        switch (action) {
            case "Main.login2":
                return login2(p);
            case "Main.login":
                return login(p);
            case "Main.createPlayer":
                return createPlayer(p);
            case "Main.getRegions":
                return getRegions(p);
            default:
                break;
        }
        Player pl = sessions.get(p.get("session"));
        if (pl == null) {
            JsonObject b = err(ERR_SESSION);
            if ("Player.sign".equals(action)) {
                b.addProperty("result", false);
            }
            return b;
        }
        switch (action) {
            case "Player.videoCode": return videoCode(pl);
            case "Main.billboard": return billboard();
            case "Player.info": return playerInfo(pl);
            case "Main.configInfo": return configInfo();
            case "Room.list": return roomList();
            case "Player.balance": return balance(pl);
            case "Player.playRecords": return playRecords(pl);
            case "Main.logout": return logout(pl);
            case "Main.dicInfo": return dicInfo();
            case "Player.sign": return sign(pl);
            case "Player.toyList": return toyList(pl);
            case "Player.getAddress": return getAddress(pl);
            case "Player.addAddress": return saveAddress(pl, p, false);
            case "Player.modifyAddress": return saveAddress(pl, p, true);
            case "Player.createOrder": return createOrder(pl, p);
            case "Player.payOrder": return payOrder(pl, p);
            case "Player.cancelOrder": return cancelOrder(pl, p);
            case "Player.getOrders": return getOrders(pl);
            case "Main.serviceInfo": return serviceInfo();
            case "Main.payInfo": return payInfo();
            case "Player.buyTimes": return buyTimes(pl, p);
            case "Customer.getQuestion": return questions();
            case "Customer.record": return customerRecord(pl);
            case "Customer.chat": return customerChat(pl, p);
            case "Customer.getMessageCount": return messageCount(pl);
            case "Main.getInfo": return getInfo(pl);
            case "Room.join": return join(pl, p);
            case "Room.playerManual": return playerManual(pl, p);
            case "Room.sameList": return sameList(p);
            case "Room.info": return roomInfo(p);
            case "Room.chat": return roomChat(pl, p);
            case "Room.getChatMessage": return chatMessages(pl, p);
            case "Room.roomRecords": return roomRecords(p);
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    // --- login

    private JsonObject login2(Map<String, String> p) {
        String device = p.get("device");
        if (empty(device)) {
            return err("ERR_PARAM_000001");
        }
        Player known = playersByDevice.get(device);
        String code = token(12) + (known != null ? "0" : "1");
        loginCodes.put(code, new String[]{device, empty(p.get("account")) ? device : p.get("account")});
        JsonObject b = ok();
        b.addProperty("code", code);
        return b;
    }

    private JsonObject login(Map<String, String> p) {
        String code = p.get("logincode");
        String[] login = code == null || !code.endsWith("0") ? null : loginCodes.remove(code);
        Player pl = login == null ? null : playersByDevice.get(login[0]);
        if (pl == null) {
            return err("ERR_LOGIN_000001");
        }
        return startSession(pl);
    }

    private JsonObject createPlayer(Map<String, String> p) {
        String code = p.get("logincode");
        String[] login = code == null || !code.endsWith("1") ? null : loginCodes.remove(code);
        if (login == null) {
            return err("ERR_LOGIN_000001");
        }
        String device = login[0];
        Player pl = playersByDevice.get(device);
        if (pl == null) {
            pl = new Player();
            pl.id = id();
            pl.key = "k" + pl.id;
            pl.device = device;
            pl.account = login[1];
            pl.name = "玩家" + pl.id;
            pl.pic = empty(p.get("pic")) ? img("avatar", pl.id) : p.get("pic");
            if ("0".equals(p.get("sex")) || "1".equals(p.get("sex"))) {
                pl.sex = p.get("sex");
            }
            pl.promoCode = "P" + pl.id;
            pl.createTime = now();
            playersByDevice.put(device, pl);
            pl.goldGiving = NEW_PLAYER_GIFT;
            coinRecord(pl, BAL_NEW_PLAYER, "1", NEW_PLAYER_GIFT);
        }
        return startSession(pl);
    }

    private JsonObject startSession(Player pl) {
        if (pl.session != null) {
            sessions.remove(pl.session);
        }
        pl.session = token(16);
        sessions.put(pl.session, pl);
        pl.lastLoginTime = now();
        JsonObject b = ok();
        b.addProperty("session", pl.session);
        b.add("player", playerJson(pl));
        return b;
    }

    private JsonObject logout(Player pl) {
        sessions.remove(pl.session);
        pl.session = null;
        pl.lastOfflineTime = now();
        for (Room r : rooms.values()) {
            r.viewers.remove(pl);
        }
        return ok();
    }

    private JsonObject playerInfo(Player pl) {
        JsonObject b = ok();
        b.add("player", playerJson(pl));
        return b;
    }

    private JsonObject playerJson(Player pl) {
        JsonObject o = new JsonObject();
        o.addProperty("id", pl.id);
        o.addProperty("key", pl.key);
        o.addProperty("account", pl.account);
        o.addProperty("name", pl.name);
        o.addProperty("phone", "");
        o.addProperty("address", "");
        o.addProperty("platPlayerAccount", pl.account);
        o.addProperty("platPlayerId", pl.id);
        o.addProperty("pic", pl.pic);
        o.addProperty("sex", pl.sex);
        o.addProperty("status", "0");
        o.addProperty("playTimes", pl.playTimes);
        o.addProperty("banTime", 0);
        o.addProperty("lastLoginTime", pl.lastLoginTime);
        o.addProperty("lastOfflineTime", pl.lastOfflineTime);
        o.addProperty("succTimes", pl.succTimes);
        o.addProperty("gold", pl.gold);
        o.addProperty("goldGiving", pl.goldGiving);
        o.addProperty("totalGold", pl.totalGold);
        o.addProperty("totalOnlineTime", 0);
        o.addProperty("lastSignTime", pl.lastSignTime);
        o.addProperty("signCycle", pl.signCycle);
        o.addProperty("promoCode", pl.promoCode);
        return o;
    }

    private JsonObject videoCode(Player pl) {
        JsonObject b = ok();
        b.addProperty("userId", pl.id);
        b.addProperty("code", Integer.toHexString(pl.session.hashCode()));
        return b;
    }

    private JsonObject getInfo(Player pl) {
        JsonObject b = ok();
        b.addProperty("code", img("qr", pl.id));
        return b;
    }

    // --- lobby data

    private JsonObject billboard() {
        long now = now();
        JsonArray items = new JsonArray();
        items.add(banner("1", "1", page("guide"), "新手指南", "0", 5, now - DAY, now + 30 * DAY));
        items.add(banner("2", "2", "charge", "充值优惠", "0", 4, now - DAY, now + 30 * DAY));
        items.add(banner("3", "3", "jionRoom", "随机进入房间", "0", 3, now - DAY, now + 30 * DAY));
        items.add(banner("4", "3", "1002", "小熊专场", "0", 2, now - DAY, now + 30 * DAY));
        items.add(banner("5", "1", page("old-event"), "已结束的活动", "0", 1, now - 30 * DAY, now - DAY));
        items.add(banner("6", "2", "charge", "限时充值", "2", 0, now - DAY, now + 7 * DAY));
        items.add(banner("7", "1", page("notice"), "公告", "1", 0, now - DAY, now + 7 * DAY));
        JsonObject b = ok();
        b.add("items", items);
        return b;
    }

    private JsonObject banner(String id, String type, String data, String title, String showType, int listOrder,
                              long start, long end) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("key", "b" + id);
        o.addProperty("type", type);
        o.addProperty("picUrl", img("banner", id));
        o.addProperty("data", data);
        o.addProperty("startTime", start);
        o.addProperty("endTime", end);
        o.addProperty("listOrder", listOrder);
        o.addProperty("title", title);
        o.addProperty("showType", showType);
        return o;
    }

    private JsonObject configInfo() {
        JsonObject b = ok();
        JsonArray balances = new JsonArray();
        for (String[] t : BALANCE_TYPES) {
            JsonObject o = new JsonObject();
            o.addProperty("balanceDesc", t[1]);
            o.addProperty("id", t[0]);
            o.addProperty("key", "bt" + t[0]);
            o.addProperty("type", t[2]);
            balances.add(o);
        }
        b.add("balances", balances);
        b.addProperty("customerUrl", img("avatar", "service"));
        b.addProperty("forceUpdate", "0");
        b.addProperty("h5Enable", "0");
        b.addProperty("picVersion", PIC_VERSION);
        b.addProperty("version", "1.0.0");
        b.addProperty("promoBonusValue", 0);
        b.addProperty("promoLimitTimes", 0);
        b.addProperty("toyExchangeLimitTime", TOY_EXCHANGE_LIMIT_TIME);
        b.addProperty("orderCancelLimitTime", ORDER_CANCEL_LIMIT_TIME);
        b.addProperty("catchBonusValue", 0);
        b.addProperty("orderLimitNum", ORDER_LIMIT_NUM);
        b.addProperty("minToyForOrderFree", MIN_TOY_FOR_ORDER_FREE);
        JsonArray share = new JsonArray();
        share.add(img("share", "1"));
        b.add("sharePictures", share);
        return b;
    }

    private JsonObject dicInfo() {
        JsonArray list = new JsonArray();
        for (int i = 0; i < SIGN_REWARDS.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", i + 1);
            o.addProperty("goldReward", SIGN_REWARDS[i]);
            list.add(o);
        }
        JsonObject b = ok();
        b.add("signRewardList", list);
        return b;
    }

    /**
     * Check-in: once per calendar day. The reward is the one the app shows for the player's
     * current cycle day (ids 1..7 while fewer than 7 days are signed, else 8..14); the cycle
     * restarts after 14 days.
     */
    private JsonObject sign(Player pl) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        long now = now();
        if (pl.lastSignTime > 0 && day.format(new Date(pl.lastSignTime)).equals(day.format(new Date(now)))) {
            JsonObject b = err("今日已签到");
            b.addProperty("result", false);
            return b;
        }
        int s = pl.signCycle;
        int reward = SIGN_REWARDS[(s < 7 ? 0 : 7) + s % 7];
        pl.goldGiving += reward;
        coinRecord(pl, BAL_SIGN, "1", reward);
        pl.lastSignTime = now;
        pl.signCycle = (s + 1) % 14;
        JsonObject b = ok();
        b.addProperty("result", true);
        b.addProperty("reward", reward);
        b.addProperty("signCycle", pl.signCycle);
        return b;
    }

    private JsonObject serviceInfo() {
        JsonObject b = ok();
        b.addProperty("qq", "800012345");
        return b;
    }

    private JsonObject questions() {
        String[] qs = {"如何抓娃娃？", "抓中的娃娃怎么发货？", "邮费怎么算？", "如何充值？", "签到有什么奖励？"};
        JsonArray list = new JsonArray();
        for (int i = 0; i < qs.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(i + 1));
            o.addProperty("key", "q" + (i + 1));
            o.addProperty("question", qs[i]);
            o.addProperty("answerUrl", httpBase + "/faq/" + (i + 1) + ".html");
            list.add(o);
        }
        JsonObject b = ok();
        b.add("questions", list);
        return b;
    }

    /** The answer page of FAQ entry {@code id}, or null. */
    public String faqPage(String id) {
        switch (id) {
            case "1":
                return "进入房间后按“开始”，用方向键移动爪子，按确认键下爪。一局30秒，时间到未下爪算作未抓中。";
            case "2":
                return "在“我的娃娃”里选择要发货的娃娃，填写收货地址并支付邮费即可下单。";
            case "3":
                return "邮费按收货地所在城市（或省份）计算；一次发货" + MIN_TOY_FOR_ORDER_FREE
                        + "个及以上或含包邮娃娃时免邮费。未付款的订单" + (ORDER_CANCEL_LIMIT_TIME / MINUTE)
                        + "分钟后自动取消。";
            case "4":
                return "在充值页面选择金额完成支付，金币到账后即可使用。";
            case "5":
                return "每天签到一次可领取代币，连续签到奖励递增，14天为一个周期。";
            default:
                return null;
        }
    }

    // --- rooms

    private JsonObject roomList() {
        JsonArray list = new JsonArray();
        for (Room r : rooms.values()) {
            list.add(roomJson(r, false));
        }
        JsonObject b = ok();
        b.add("rooms", list);
        return b;
    }

    private JsonObject roomInfo(Map<String, String> p) {
        Room r = roomOf(p.get("roomId"));
        if (r == null) {
            return err("ERR_ROOM_000001");
        }
        JsonObject b = ok();
        b.add("room", roomJson(r, true));
        return b;
    }

    private JsonObject sameList(Map<String, String> p) {
        Room r = roomOf(p.get("roomId"));
        if (r == null) {
            return err("ERR_ROOM_000001");
        }
        JsonArray list = new JsonArray();
        for (Room o : rooms.values()) {
            if (o != r && o.toy == r.toy) {
                list.add(roomJson(o, true));
            }
        }
        JsonObject b = ok();
        b.add("rooms", list);
        return b;
    }

    private JsonObject roomRecords(Map<String, String> p) {
        Room r = roomOf(p.get("roomId"));
        if (r == null) {
            return err("ERR_ROOM_000001");
        }
        JsonArray list = new JsonArray();
        for (int i = r.catches.size() - 1; i >= 0 && list.size() < 20; i--) {
            list.add(r.catches.get(i));
        }
        JsonObject b = ok();
        b.add("records", list);
        return b;
    }

    private String statusOf(Room r) {
        return r.maintenance ? STATUS_MAINTENANCE : r.current != null ? STATUS_BUSY : STATUS_FREE;
    }

    private JsonObject roomJson(Room r, boolean withPlayers) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("key", "r" + r.id);
        o.addProperty("name", r.name);
        o.addProperty("videoUrl", wsBase + "/video?room=" + r.platRoomId);
        o.addProperty("platRoomId", r.platRoomId);
        o.addProperty("price", r.price);
        o.addProperty("status", statusOf(r));
        o.addProperty("toyId", r.toy.id);
        o.addProperty("listOrder", r.listOrder);
        o.addProperty("playerCount", String.valueOf(r.viewers.size()));
        JsonObject t = new JsonObject();
        t.addProperty("createTime", "0");
        t.addProperty("id", r.toy.id);
        t.addProperty("key", "t" + r.toy.id);
        t.addProperty("lastModifyTime", "0");
        t.addProperty("memo", r.toy.memo);
        t.addProperty("name", r.toy.name);
        t.addProperty("platToyId", r.toy.id);
        t.addProperty("price", r.toy.price);
        t.addProperty("url", img("toy", r.toy.id));
        t.addProperty("advUrl", img("toyadv", r.toy.id));
        o.add("platToy", t);
        if (withPlayers) {
            if (r.current != null) {
                o.add("curPlayer", playerBrief(r.current.player));
            }
            JsonArray players = new JsonArray();
            for (Player v : r.viewers) {
                players.add(playerBrief(v));
            }
            o.add("players", players);
        }
        return o;
    }

    private JsonObject playerBrief(Player pl) {
        JsonObject o = new JsonObject();
        o.addProperty("name", pl.name);
        o.addProperty("pic", pl.pic);
        o.addProperty("account", pl.account);
        return o;
    }

    private JsonObject playerManual(Player pl, Map<String, String> p) {
        Room r = roomOf(p.get("roomId"));
        if (r == null) {
            return err("ERR_ROOM_000001");
        }
        String type = p.get("type");
        if ("1".equals(type)) {
            if (!r.viewers.contains(pl)) {
                r.viewers.add(pl);
            }
        } else if ("4".equals(type)) {
            r.viewers.remove(pl);
        } else if (!"2".equals(type) && !"3".equals(type)) {
            return err("ERR_PARAM_000001");
        }
        return ok();
    }

    private JsonObject roomChat(Player pl, Map<String, String> p) {
        Room r = roomOf(p.get("roomId"));
        if (r == null) {
            return err("ERR_ROOM_000001");
        }
        String content = p.get("content");
        if (empty(content)) {
            return err("ERR_PARAM_000001");
        }
        r.chat.add(new String[]{pl.name, content});
        return ok();
    }

    /**
     * The room's chat messages this player has not fetched yet (the last 12 on the first fetch).
     * The reply carries no body.errcode on success: the app drops every message when one is there.
     */
    private JsonObject chatMessages(Player pl, Map<String, String> p) {
        Room r = roomOf(p.get("roomId"));
        if (r == null) {
            return err("ERR_ROOM_000001");
        }
        String key = pl.id + "/" + r.id;
        Integer from = chatCursors.get(key);
        int start = from != null ? from : Math.max(0, r.chat.size() - 12);
        JsonArray list = new JsonArray();
        for (int i = start; i < r.chat.size(); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("sender", r.chat.get(i)[0]);
            o.addProperty("content", r.chat.get(i)[1]);
            list.add(o);
        }
        chatCursors.put(key, r.chat.size());
        JsonObject b = new JsonObject();
        b.add("messages", list);
        return b;
    }

    // --- rounds

    /**
     * Room.join: takes the room's price and hands out the control socket of a new round, or
     * answers without a url when the room is in maintenance, taken by another player, or the
     * player is short of coins.
     */
    private JsonObject join(Player pl, Map<String, String> p) {
        Room r = roomOf(p.get("roomId"));
        if (r == null) {
            return err("ERR_ROOM_000001");
        }
        if (r.maintenance) {
            return err("ERR_ROOM_000002");
        }
        if (r.current != null) {
            if (r.current.player == pl && !r.current.open) {
                JsonObject b = ok();
                b.addProperty("url", controlUrl(r.current));
                return b;
            }
            return err("ERR_ROOM_000003");
        }
        int price = Integer.parseInt(r.price);
        if (pl.gold + pl.goldGiving < price) {
            return err(ERR_NO_MONEY);
        }
        int fromGold = Math.min(pl.gold, price);
        int fromGiving = price - fromGold;
        pl.gold -= fromGold;
        pl.goldGiving -= fromGiving;
        if (fromGold > 0) {
            coinRecord(pl, BAL_PLAY, "0", fromGold);
        }
        if (fromGiving > 0) {
            coinRecord(pl, BAL_PLAY, "1", fromGiving);
        }
        pl.playTimes++;
        final Round round = new Round();
        round.token = token(12);
        round.room = r;
        round.player = pl;
        r.current = round;
        rounds.put(round.token, round);
        round.timeout = timer.schedule(() -> timeUp(round), CONNECT_MS, TimeUnit.MILLISECONDS);
        JsonObject b = ok();
        b.addProperty("url", controlUrl(round));
        return b;
    }

    private String controlUrl(Round round) {
        return wsBase + "/control?room=" + round.room.platRoomId + "&token=" + round.token;
    }

    /** Binds an opened control socket to its round; false if there is no such round to play. */
    synchronized boolean controlOpened(WebSocket conn, String token) {
        Round round = token == null ? null : rounds.get(token);
        if (round == null || round.open || round.done) {
            return false;
        }
        round.open = true;
        round.conn = conn;
        conn.setAttachment(round);
        round.timeout.cancel(false);
        round.timeout = timer.schedule(() -> timeUp(round), ROUND_MS + ROUND_MARGIN_MS, TimeUnit.MILLISECONDS);
        log("round " + round.token + " started: room " + round.room.platRoomId + ", player " + round.player.id);
        return true;
    }

    /** A command on the control socket: w/a/s/d move the claw one step, c drops it. */
    synchronized void controlMessage(Round round, String msg) {
        if (round.done) {
            return;
        }
        switch (msg) {
            case "w": round.y = Math.max(0, round.y - 1); break;
            case "s": round.y = Math.min(GRID_HEIGHT - 1, round.y + 1); break;
            case "a": round.x = Math.max(0, round.x - 1); break;
            case "d": round.x = Math.min(GRID_WIDTH - 1, round.x + 1); break;
            case "c": finish(round, true); return;
            default: return;
        }
    }

    synchronized void controlClosed(Round round) {
        if (!round.done) {
            finish(round, false);
        }
    }

    private synchronized void timeUp(Round round) {
        if (!round.done) {
            log("round " + round.token + " timed out");
            finish(round, false);
        }
    }

    private void finish(Round round, boolean dropped) {
        round.done = true;
        round.timeout.cancel(false);
        rounds.remove(round.token);
        Room r = round.room;
        Player pl = round.player;
        boolean win = dropped && round.x == r.dollX && round.y == r.dollY;
        long now = now();
        r.current = null;
        JsonObject rec = new JsonObject();
        rec.addProperty("createTime", now);
        rec.addProperty("id", id());
        rec.addProperty("key", "pr" + round.token);
        rec.addProperty("playerId", pl.id);
        rec.addProperty("billno", round.token);
        rec.addProperty("data", win);
        rec.addProperty("extra", 0);
        rec.addProperty("msgType", "catch");
        rec.addProperty("roomId", r.platRoomId);
        rec.addProperty("toyId", r.toy.id);
        rec.addProperty("url", img("toy", r.toy.id));
        rec.addProperty("name", r.toy.name);
        playRecords.add(rec);
        if (win) {
            pl.succTimes++;
            WonToy t = new WonToy();
            t.id = id();
            t.playerId = pl.id;
            t.toy = r.toy;
            t.createTime = now;
            wonToys.add(t);
            JsonObject c = new JsonObject();
            c.addProperty("playerName", pl.name);
            c.addProperty("playerHeadPic", pl.pic);
            c.addProperty("createTime", now);
            r.catches.add(c);
        }
        log("round " + round.token + " over: claw " + round.x + "," + round.y + ", doll " + r.dollX + ","
                + r.dollY + (win ? " -> caught" : " -> missed"));
        if (round.conn != null && round.conn.isOpen()) {
            round.conn.send(win ? "result:1" : "result:0");
            round.conn.close(1000, "round over");
        }
    }

    /** True if the room (by id or platRoomId) exists. */
    synchronized boolean hasRoom(String roomId) {
        return roomOf(roomId) != null;
    }

    private Room roomOf(String roomId) {
        if (roomId == null) {
            return null;
        }
        for (Room r : rooms.values()) {
            if (roomId.equals(r.platRoomId) || roomId.equals(r.id)) {
                return r;
            }
        }
        return null;
    }

    // --- records

    private JsonObject balance(Player pl) {
        JsonObject b = ok();
        b.add("records", newestFirst(coinRecords, pl));
        return b;
    }

    private JsonObject playRecords(Player pl) {
        JsonObject b = ok();
        b.add("records", newestFirst(playRecords, pl));
        return b;
    }

    private JsonArray newestFirst(List<JsonObject> records, Player pl) {
        JsonArray list = new JsonArray();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (pl.id.equals(records.get(i).get("playerId").getAsString())) {
                list.add(records.get(i));
            }
        }
        return list;
    }

    private void coinRecord(Player pl, String type, String coinType, int amount) {
        JsonObject o = new JsonObject();
        o.addProperty("createTime", now());
        o.addProperty("id", id());
        o.addProperty("key", "cr" + nextId);
        o.addProperty("playerId", pl.id);
        o.addProperty("type", type);
        o.addProperty("coinType", coinType);
        o.addProperty("amount", String.valueOf(amount));
        coinRecords.add(o);
    }

    // --- dolls, regions, addresses, orders

    private JsonObject toyList(Player pl) {
        JsonArray list = new JsonArray();
        for (int i = wonToys.size() - 1; i >= 0; i--) {
            WonToy t = wonToys.get(i);
            if (t.playerId.equals(pl.id)) {
                list.add(toyJson(t));
            }
        }
        JsonObject b = ok();
        b.addProperty("nowTime", now());
        b.add("toys", list);
        return b;
    }

    private JsonObject toyJson(WonToy t) {
        JsonObject o = new JsonObject();
        o.addProperty("createTime", t.createTime);
        o.addProperty("id", t.id);
        o.addProperty("key", "w" + t.id);
        o.addProperty("playerId", t.playerId);
        o.addProperty("name", t.toy.name);
        o.addProperty("toyId", t.toy.id);
        o.addProperty("memo", t.toy.memo);
        o.addProperty("itemType", t.toy.itemType);
        o.addProperty("price", t.toy.price);
        o.addProperty("url", img("toy", t.toy.id));
        o.addProperty("status", t.status);
        o.addProperty("freeMail", t.toy.freeMail);
        o.addProperty("mailType", t.toy.mailType);
        return o;
    }

    /** The toy-detail page ("娃娃兑换") of a won doll, or null. */
    public synchronized String toyPage(String wonToyId) {
        for (WonToy t : wonToys) {
            if (t.id.equals(wonToyId)) {
                return t.toy.name + "：" + t.toy.memo + "。价值" + t.toy.price + "币，"
                        + ("0".equals(t.status) ? "可下单发货。" : "已下单。");
            }
        }
        return null;
    }

    private JsonObject getRegions(Map<String, String> p) {
        JsonArray list = new JsonArray();
        if (!REGION_VERSION.equals(p.get("version"))) {
            for (String[] r : regions) {
                JsonObject o = new JsonObject();
                o.addProperty("id", r[0]);
                o.addProperty("key", "rg" + r[0]);
                o.addProperty("name", r[1]);
                o.addProperty("parentId", r[2]);
                o.addProperty("price", r[3]);
                list.add(o);
            }
        }
        JsonObject b = ok();
        b.addProperty("version", REGION_VERSION);
        b.add("regions", list);
        return b;
    }

    private String[] regionOf(String id) {
        for (String[] r : regions) {
            if (r[0].equals(id)) {
                return r;
            }
        }
        return null;
    }

    private JsonObject getAddress(Player pl) {
        JsonArray list = new JsonArray();
        String def = defaultAddress.get(pl.id);
        Address last = null;
        for (Address a : addresses.values()) {
            if (a.playerId.equals(pl.id)) {
                if (a.id.equals(def)) {
                    last = a;
                } else {
                    list.add(addressJson(a, false));
                }
            }
        }
        // The default address comes last: the app keeps the last one it reads.
        if (last != null) {
            list.add(addressJson(last, true));
        }
        JsonObject b = ok();
        b.add("addresses", list);
        return b;
    }

    private JsonObject saveAddress(Player pl, Map<String, String> p, boolean modify) {
        Address a;
        if (modify) {
            a = addresses.get(p.get("id"));
            if (a == null || !a.playerId.equals(pl.id)) {
                return err("ERR_ADDRESS_000001");
            }
        } else {
            a = new Address();
        }
        String province = p.get("province");
        String city = p.get("city");
        String district = p.get("district");
        String[] pr = regionOf(province);
        String[] ci = regionOf(city);
        String[] di = regionOf(district);
        if (empty(p.get("name")) || empty(p.get("mobile")) || empty(p.get("address"))
                || pr == null || !"0".equals(pr[2]) || ci == null || !province.equals(ci[2])
                || (di != null && !city.equals(di[2])) || (di == null && !"-1".equals(district) && !empty(district))) {
            return err("ERR_ADDRESS_000002");
        }
        a.name = p.get("name");
        a.mobile = p.get("mobile");
        a.zipcode = p.get("zipcode") == null ? "" : p.get("zipcode");
        a.province = province;
        a.city = city;
        a.district = di == null ? "-1" : district;
        a.address = p.get("address");
        if (!modify) {
            a.id = id();
            a.playerId = pl.id;
            addresses.put(a.id, a);
        }
        defaultAddress.put(pl.id, a.id);
        JsonObject b = ok();
        b.add("address", addressJson(a, true));
        return b;
    }

    private JsonObject addressJson(Address a, boolean isDefault) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("address", a.address);
        o.addProperty("province", a.province);
        o.addProperty("city", a.city);
        o.addProperty("district", a.district);
        o.addProperty("country", "中国");
        o.addProperty("isDefault", isDefault ? "1" : "0");
        o.addProperty("key", "a" + a.id);
        o.addProperty("mobile", a.mobile);
        o.addProperty("name", a.name);
        o.addProperty("playerId", a.playerId);
        o.addProperty("zipcode", a.zipcode);
        return o;
    }

    /**
     * Player.createOrder: takes the chosen dolls (status "0" -> "1") into an unpaid order. Postage
     * is free with a free-mail doll or at least minToyForOrderFree dolls, else the freight of the
     * address's city (or its province).
     */
    private JsonObject createOrder(Player pl, Map<String, String> p) {
        Address a = addresses.get(p.get("addressId"));
        if (a == null || !a.playerId.equals(pl.id)) {
            return err("ERR_ADDRESS_000001");
        }
        String ids = p.get("ids");
        if (empty(ids)) {
            return err("ERR_ORDER_000001");
        }
        List<WonToy> chosen = new ArrayList<>();
        for (String id : ids.split(",")) {
            WonToy t = null;
            for (WonToy w : wonToys) {
                if (w.id.equals(id.trim()) && w.playerId.equals(pl.id) && "0".equals(w.status)) {
                    t = w;
                }
            }
            if (t == null || chosen.contains(t)) {
                return err("ERR_ORDER_000002");
            }
            chosen.add(t);
        }
        if (chosen.size() > ORDER_LIMIT_NUM) {
            return err("ERR_ORDER_000003");
        }
        int minMail = Integer.MAX_VALUE;
        boolean freeMail = chosen.size() >= MIN_TOY_FOR_ORDER_FREE;
        for (WonToy t : chosen) {
            minMail = Math.min(minMail, t.toy.mailType);
            freeMail |= "1".equals(t.toy.freeMail);
        }
        if (chosen.size() < minMail) {
            return err("ERR_ORDER_000004");
        }
        Order o = new Order();
        o.id = id();
        o.playerId = pl.id;
        o.status = ORDER_UNPAID;
        o.address = a;
        o.createTime = now();
        o.price = freeMail ? "0" : freight(a);
        o.toys.addAll(chosen);
        for (WonToy t : chosen) {
            t.status = "1";
        }
        orders.put(o.id, o);
        JsonObject b = ok();
        b.add("order", orderJson(o, "pts"));
        return b;
    }

    private String freight(Address a) {
        String[] city = regionOf(a.city);
        if (city != null && !empty(city[3])) {
            return city[3];
        }
        String[] province = regionOf(a.province);
        return province != null && !empty(province[3]) ? province[3] : "0";
    }

    /** Player.payOrder: pays the postage from the player's paid coins. */
    private JsonObject payOrder(Player pl, Map<String, String> p) {
        Order o = orders.get(p.get("orderId"));
        JsonObject b;
        if (o == null || !o.playerId.equals(pl.id)) {
            b = err("ERR_ORDER_000005");
            JsonObject none = new JsonObject();
            none.addProperty("id", p.get("orderId"));
            none.addProperty("status", "");
            b.add("order", none);
        } else if (!ORDER_UNPAID.equals(o.status)) {
            b = err("ERR_ORDER_000006");
            b.add("order", orderJson(o, null));
        } else {
            int price = Integer.parseInt(o.price);
            if (pl.gold < price) {
                b = err(ERR_NO_MONEY);
            } else {
                pl.gold -= price;
                if (price > 0) {
                    coinRecord(pl, BAL_POSTAGE, "0", price);
                }
                o.status = ORDER_PAID;
                o.payTime = String.valueOf(now());
                o.gmMsg = "订单已支付，等待发货";
                b = ok();
            }
            b.add("order", orderJson(o, null));
        }
        b.add("player", playerJson(pl));
        return b;
    }

    private JsonObject cancelOrder(Player pl, Map<String, String> p) {
        Order o = orders.get(p.get("orderId"));
        if (o == null || !o.playerId.equals(pl.id)) {
            return err("ERR_ORDER_000005");
        }
        if (!ORDER_UNPAID.equals(o.status)) {
            return err("ERR_ORDER_000006");
        }
        cancel(o, "订单已取消");
        JsonObject b = ok();
        b.add("order", orderJson(o, null));
        return b;
    }

    private void cancel(Order o, String msg) {
        o.status = ORDER_CANCELLED;
        o.gmMsg = msg;
        for (WonToy t : o.toys) {
            t.status = "0";
        }
    }

    /** Unpaid orders older than orderCancelLimitTime are cancelled and give their dolls back. */
    private void expireOrders() {
        long now = now();
        for (Order o : orders.values()) {
            if (ORDER_UNPAID.equals(o.status) && now - o.createTime >= ORDER_CANCEL_LIMIT_TIME) {
                cancel(o, "超时未支付，订单已自动取消");
            }
        }
    }

    private JsonObject getOrders(Player pl) {
        JsonArray list = new JsonArray();
        for (Order o : orders.values()) {
            if (o.playerId.equals(pl.id)) {
                list.add(orderJson(o, "details"));
            }
        }
        JsonObject b = ok();
        b.addProperty("nowTime", now());
        b.add("orders", list);
        return b;
    }

    private JsonObject orderJson(Order o, String toysKey) {
        JsonObject j = new JsonObject();
        j.addProperty("id", o.id);
        j.addProperty("key", "o" + o.id);
        j.addProperty("status", o.status);
        j.addProperty("price", o.price);
        j.addProperty("gmMsg", o.gmMsg);
        j.addProperty("createTime", o.createTime);
        j.addProperty("address", o.address.address);
        j.addProperty("billno", o.billno);
        j.addProperty("city", o.address.city);
        j.addProperty("country", "中国");
        j.addProperty("district", o.address.district);
        j.addProperty("name", o.address.name);
        j.addProperty("mobile", o.address.mobile);
        j.addProperty("payTime", o.payTime);
        j.addProperty("playerId", o.playerId);
        j.addProperty("province", o.address.province);
        j.addProperty("receiveTime", o.receiveTime);
        j.addProperty("zipcode", o.address.zipcode);
        if (toysKey != null) {
            JsonArray list = new JsonArray();
            for (WonToy t : o.toys) {
                JsonObject d = new JsonObject();
                d.addProperty("createTime", t.createTime);
                d.addProperty("id", t.id);
                d.addProperty("key", "w" + t.id);
                d.addProperty("playerId", t.playerId);
                d.addProperty("status", t.status);
                d.addProperty("toyId", t.toy.id);
                list.add(d);
            }
            j.add(toysKey, list);
        }
        return j;
    }

    // --- customer service

    private JsonObject customerChat(Player pl, Map<String, String> p) {
        String text = p.get("message");
        if (empty(text) || text.trim().isEmpty()) {
            JsonObject b = err("ERR_PARAM_000001");
            b.addProperty("status", false);
            return b;
        }
        long now = now();
        customerMessages.add(customerMessage(pl, "0", text, now));
        customerMessages.add(customerMessage(pl, "1", "您好，已收到您的留言“" + text + "”，客服会在24小时内回复您。", now + 1));
        JsonObject b = ok();
        b.addProperty("status", true);
        b.addProperty("message", text);
        b.addProperty("createTime", now);
        return b;
    }

    private JsonObject customerMessage(Player pl, String type, String text, long time) {
        JsonObject o = new JsonObject();
        o.addProperty("playerId", pl.id);
        o.addProperty("type", type);
        o.addProperty("message", text);
        o.addProperty("createTime", time);
        return o;
    }

    /** Customer.record: the player's messages and the service's replies not yet delivered. */
    private JsonObject customerRecord(Player pl) {
        JsonArray list = new JsonArray();
        for (JsonObject m : customerMessages) {
            if (pl.id.equals(m.get("playerId").getAsString()) && deliveredMessages.add(m)) {
                list.add(m);
            }
        }
        JsonObject b = ok();
        b.add("messages", list);
        return b;
    }

    /** Customer.getMessageCount: service replies not yet delivered by Customer.record. */
    private JsonObject messageCount(Player pl) {
        int n = 0;
        for (JsonObject m : customerMessages) {
            if (pl.id.equals(m.get("playerId").getAsString()) && "1".equals(m.get("type").getAsString())
                    && !deliveredMessages.contains(m)) {
                n++;
            }
        }
        JsonObject b = ok();
        b.addProperty("count", String.valueOf(n));
        return b;
    }

    // --- pay

    private JsonObject payInfo() {
        JsonArray list = new JsonArray();
        for (PayItem i : payItems.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", i.id);
            o.addProperty("key", "pi" + i.id);
            o.addProperty("gold", i.gold);
            o.addProperty("currency", i.currency);
            o.addProperty("memo", i.bonusGold > 0 ? "送" + i.bonusGold + "币" : "");
            o.addProperty("name", i.name);
            o.addProperty("platId", i.platId);
            o.addProperty("rate", "10");
            o.addProperty("url", img("pay", i.id));
            o.addProperty("listOrder", i.listOrder);
            o.addProperty("limitTimes", i.limitTimes);
            o.addProperty("bonusGold", i.bonusGold);
            list.add(o);
        }
        JsonObject b = ok();
        b.add("items", list);
        return b;
    }

    private JsonObject buyTimes(Player pl, Map<String, String> p) {
        PayItem item = payItems.get(p.get("id"));
        if (item == null) {
            return err("ERR_PAY_000001");
        }
        JsonObject b = ok();
        b.addProperty("times", paidTimes(pl, item));
        return b;
    }

    private int paidTimes(Player pl, PayItem item) {
        int n = 0;
        for (PayOrder o : payOrders.values()) {
            if (o.playerId.equals(pl.id) && o.itemId.equals(item.id) && PAY_PAID.equals(o.state)) {
                n++;
            }
        }
        return n;
    }

    /**
     * dortetix_sdk_pay_start.jsp: opens an unpaid pay order for the account's player. The reply
     * is the top-level {"orderID": ...} the app reads (no envelope).
     */
    synchronized JsonObject payStart(Map<String, String> p) {
        Player pl = playerById(p.get("accountId"));
        JsonObject r = new JsonObject();
        if (pl == null || !pl.account.equals(p.get("account"))) {
            r.addProperty("errcode", "ERR_PAY_000002");
            return r;
        }
        PayItem item = payItems.get(p.get("itemId"));
        if (item == null || !"3".equals(item.platId)) {
            r.addProperty("errcode", "ERR_PAY_000001");
            return r;
        }
        if (item.limitTimes > 0 && paidTimes(pl, item) >= item.limitTimes) {
            r.addProperty("errcode", "ERR_PAY_000003");
            return r;
        }
        PayOrder o = new PayOrder();
        o.id = "P" + id();
        o.playerId = pl.id;
        o.itemId = item.id;
        o.payType = p.get("payType");
        o.createTime = now();
        payOrders.put(o.id, o);
        r.addProperty("orderID", o.id);
        r.addProperty("itemId", item.id);
        r.addProperty("currency", item.currency);
        r.addProperty("status", o.state);
        return r;
    }

    private Player playerById(String id) {
        for (Player p : playersByDevice.values()) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject ok() {
        JsonObject b = new JsonObject();
        b.addProperty("errcode", "0");
        return b;
    }

    private static JsonObject err(String code) {
        JsonObject b = new JsonObject();
        b.addProperty("errcode", code);
        return b;
    }

    private String img(String kind, String id) {
        return httpBase + "/img/" + kind + "/" + id + ".png";
    }

    private String page(String name) {
        return httpBase + "/page/" + name + ".html";
    }

    private String id() {
        return String.valueOf(++nextId);
    }

    private String token(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty() || "null".equals(s);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    static void log(String line) {
        System.err.println("[standin] " + line);
    }
}
