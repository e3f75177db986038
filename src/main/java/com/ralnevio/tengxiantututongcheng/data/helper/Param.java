package com.ralnevio.tengxiantututongcheng.data.helper;

import java.util.LinkedHashMap;

/**
 * A server call: the method name and its parameters, in order.
 */
public class Param {

    final String method;
    final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public Param(String method) {
        this.method = method;
    }

    public void add(String name, Object value) {
        values.put(name, value);
    }

    public Param getParams() {
        return this;
    }
}
