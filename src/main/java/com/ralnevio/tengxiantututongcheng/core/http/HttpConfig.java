package com.ralnevio.tengxiantututongcheng.core.http;

public class HttpConfig {

    public enum RequestMode {
        SOAP
    }

    /** The forum server's address: the setting forum.server, this machine by default. */
    public static String SERVER = System.getProperty("forum.server", "http://127.0.0.1:8080");
    public static final String SOAP_PATH = "/forum.asmx";
    public static final String UPLOAD_PATH = "/upload";
    public static final String NAMESPACE = "http://tempuri.org/";
}
