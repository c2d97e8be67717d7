/*
 * A plain holder for a result: a code, a message and a type, all strings kept as set. The code is
 * compared as text, not as a number.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

public class ReqData {

    private String code;
    private String msg;
    private String type;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
