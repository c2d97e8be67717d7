package com.dortetix.zww.tv.mitv.pjh.data;

public class ChatDataInfo {

    private String id;
    private String msgType;
    private String msg;
    private long time;
    /**
     * true = the message was sent; read back as text by {@link #getStatus()}.
     */
    private boolean status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * "0" when sent, "1" otherwise: the text form stored in table_chat and checked by
     * FeedBackActivity.
     */
    public String getStatus() {
        return status ? "0" : "1";
    }
}
