/*
 * Runs each forum call on a new thread. soap builds a SOAP 1.1 envelope from a Param, posts it and
 * pulls out the method's Result text. send parses that text as JSON and hands a NetStatus back
 * through the caller's Handler. An exception anywhere, from the connection to a missing info
 * member, ends in a what 2 message.
 */
package com.ralnevio.tengxiantututongcheng.data.helper;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnevio.tengxiantututongcheng.core.http.HttpConfig;
import com.ralnevio.tengxiantututongcheng.core.utils.OLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Calls the forum server off the main thread.
 */
public class HttpHelper {

    /**
     * Sends the call as a SOAP 1.1 request to HttpConfig's server. The method's result is JSON: its info becomes
     * NetStatus.info, its data NetStatus.object as cls. The handler gets what 1 with the NetStatus, or what 2 when
     * the request fails, with arg1 = requestCode. The service's call uses no loading view, url or list.
     */
    public static void send(Object loadingView, Context context, String url, HttpConfig.RequestMode mode,
                            boolean showLoading, final Param params, final Class<?> cls, boolean isList,
                            final int requestCode, final Handler handler) {
        // Starts a fresh thread per call; the answer is handled wherever the handler's looper
        // runs.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The Result text must be a JSON object; anything else throws and ends in what
                    // 2.
                    JsonObject json = JsonParser.parseString(soap(params)).getAsJsonObject();
                    NetStatus status = new NetStatus();
                    // A missing info member gives null from get, so getAsString throws and the
                    // call counts as failed.
                    status.info = json.get("info").getAsString();
                    // Without a data member, object stays null, yet the call still succeeds.
                    if (json.has("data")) {
                        status.object = new Gson().fromJson(json.get("data"), cls);
                    }
                    handler.obtainMessage(1, requestCode, 0, status).sendToTarget();
                } catch (Exception e) {
                    OLog.d("HttpHelper", params.method + " failed: " + e);
                    // The failure message carries no object, only requestCode in arg1.
                    handler.obtainMessage(2, requestCode, 0, null).sendToTarget();
                }
            }
        }.start();
    }

    /** Posts the SOAP envelope and returns the text of the method's Result element. */
    private static String soap(Param params) throws Exception {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><")
                .append(params.method).append(" xmlns=\"").append(HttpConfig.NAMESPACE).append("\">");
        // LinkedHashMap keeps the add order, so the elements follow it. Values are HTML-escaped
        // and null becomes an empty element, while names go in as written. For example, method
        // bbsforumpublish with userid u1 gives <bbsforumpublish
        // xmlns=...><userid>u1</userid></bbsforumpublish>.
        for (Map.Entry<String, Object> e : params.values.entrySet()) {
            body.append('<').append(e.getKey()).append('>')
                    .append(TextUtils.htmlEncode(e.getValue() == null ? "" : e.getValue().toString()))
                    .append("</").append(e.getKey()).append('>');
        }
        body.append("</").append(params.method).append("></soap:Body></soap:Envelope>");

        // SERVER is read at each call, so changing it later redirects every following request.
        HttpURLConnection conn = (HttpURLConnection) new URL(HttpConfig.SERVER + HttpConfig.SOAP_PATH).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // The action is NAMESPACE followed by the method name, in double quotes.
        conn.setRequestProperty("SOAPAction", "\"" + HttpConfig.NAMESPACE + params.method + "\"");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        XmlPullParser parser = Xml.newPullParser();
        // For an HTTP error status getInputStream throws, which send treats as a failure.
        parser.setInput(new StringReader(new String(conn.getInputStream().readAllBytes(), "UTF-8")));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The first start tag named method plus Result wins, for example
            // bbsforumpublishResult.
            if (event == XmlPullParser.START_TAG && parser.getName().equals(params.method + "Result")) {
                return parser.nextText();
            }
        }
        throw new IOException("no " + params.method + "Result in the answer");
    }
}
