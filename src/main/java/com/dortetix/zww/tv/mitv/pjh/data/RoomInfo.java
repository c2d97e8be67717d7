/*
 * A serializable description of a room: its own fields, its plaToy, the current player and the
 * list of players. The three nested objects are created with the room and returned by reference,
 * with no setters to replace them, so callers fill or change them in place. Both nested classes
 * are Serializable too, because Java serialization needs every object reachable from a RoomInfo to
 * be serializable.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable so it can travel as the "room_info" Intent extra. The toy, the current player and
 * the player list are created here, so parsers can fill them on a fresh instance.
 */
public class RoomInfo implements Serializable {

    private String id;
    private String key;
    private String name;
    private String videoUrl;
    private String platRoomId;
    /**
     * price, status and playerCount are strings kept as set, and listOrder alone is an int.
     */
    private String price;
    private String status;
    private String toyId;
    private String playerCount;
    private int listOrder;
    /**
     * Nothing in this class reassigns plaToy, curPlayer or playerList, so their getters return the
     * same objects for the life of the instance.
     */
    private PlatToy plaToy = new PlatToy();
    private Player curPlayer = new Player();
    /**
     * Adding players through getPlayerList changes this room's list directly. ArrayList is itself
     * Serializable, which keeps the whole room serializable.
     */
    private List<Player> playerList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getPlatRoomId() {
        return platRoomId;
    }

    public void setPlatRoomId(String platRoomId) {
        this.platRoomId = platRoomId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setToyId(String toyId) {
        this.toyId = toyId;
    }

    public String getPlayerCount() {
        return playerCount;
    }

    public void setPlayerCount(String playerCount) {
        this.playerCount = playerCount;
    }

    public int getListOrder() {
        return listOrder;
    }

    public void setListOrder(int listOrder) {
        this.listOrder = listOrder;
    }

    /**
     * Returns the live object, so setting its name or price changes this room's toy.
     */
    public PlatToy getPlaToy() {
        return plaToy;
    }

    public Player getCurPlayer() {
        return curPlayer;
    }

    public List<Player> getPlayerList() {
        return playerList;
    }

    /**
     * Player is a static nested class, so it holds no hidden reference to a RoomInfo. It must be
     * Serializable because the room serializes its players.
     */
    public static class Player implements Serializable {

        private String pic;
        private String name;
        private String account;

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }
    }

    /**
     * PlatToy keeps its times as strings. name, price and url can be read back, and the other
     * fields are set-only.
     */
    public static class PlatToy implements Serializable {

        private String createTime;
        private String id;
        private String key;
        private String lastModifyTime;
        private String memo;
        private String name;
        private String platToyId;
        private String price;
        private String url;
        private String imageDetail;

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setLastModifyTime(String lastModifyTime) {
            this.lastModifyTime = lastModifyTime;
        }

        public void setMemo(String memo) {
            this.memo = memo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPlatToyId(String platToyId) {
            this.platToyId = platToyId;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageDetail(String imageDetail) {
            this.imageDetail = imageDetail;
        }
    }
}
