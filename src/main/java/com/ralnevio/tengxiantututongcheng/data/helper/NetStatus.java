package com.ralnevio.tengxiantututongcheng.data.helper;

/**
 * A server answer: its info code and its data as the requested class.
 */
public class NetStatus {

    public String info;
    public Object object;
}
