package com.ralnevio.tengxiantututongcheng.config;

public class Constant {

    public static class TypeLable {
        /** 积分 */
        public static final String POINTS = "积分";
    }
}
