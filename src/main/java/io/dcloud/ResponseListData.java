package io.dcloud;

import java.util.List;

/**
 * The API's reply whose data is a list: {code, msg, data:[...]}.
 */
public class ResponseListData {
    private int code;
    private String msg;
    private List<Object> data;
}
