/*
 * Holds fixed label text for the app, grouped in nested classes such as TypeLable.
 */
package com.ralnevio.tengxiantututongcheng.config;

public class Constant {

    public static class TypeLable {
        public static final String POINTS = "积分";
    }
}
