// Stand-in for the app's pay server behind CommPay.WEB_HOST, a billing service not rebuilt here.
// Run: java stubs/org/guixian/wxpay/PayServer.java [port]   (8080 by default)
// wx_do.jsp makes an order from the request; miz_login.jsp?Action=getstatus answers 0, unpaid,
// unless the device id is in PAID, which only tests fill.
package org.guixian.wxpay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PayServer {
    public static final Set<String> PAID = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wx_do.jsp", ex -> reply(ex, order(params(ex))));
        server.createContext("/miz_login.jsp", ex -> {
            Map<String, String> p = params(ex);
            reply(ex, "getstatus".equals(p.get("Action")) && PAID.contains(p.get("deviceid")) ? "1" : "0");
        });
        server.start();
        return server;
    }

    static String order(Map<String, String> p) {
        for (String field : new String[] {"totalPrice", "orderNum", "description", "partnerid", "appid"}) {
            if (p.getOrDefault(field, "").isEmpty()) {
                return "{\"desc\":\"missing " + field + "\"}";
            }
        }
        return "{\"stateCode\":\"200\",\"data\":{\"appId\":\"" + p.get("appid") + "\",\"partnerId\":\"" + p.get("partnerid")
                + "\",\"prepayId\":\"wx" + p.get("orderNum").replace("-", "") + "\",\"nonceStr\":\""
                + UUID.randomUUID().toString().replace("-", "") + "\",\"packageValue\":\"Sign=WXPay\"}}";
    }

    /** The fields of the query and of the form body. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        for (String pair : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return p;
    }

    public static void reply(HttpExchange ex, String text) throws IOException {
        byte[] out = text.getBytes("UTF-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
