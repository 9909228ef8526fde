package io.dcloud;

/**
 * The API's reply: {code, msg, data}; code 1 means success. data stays an untyped JSON value.
 */
public class ResponseData {
    private int code;
    private String msg;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
