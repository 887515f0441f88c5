/*
 * Keeps all its state in static fields, so every Host in one test run shares one server, its open
 * transaction ids and the pay flag.
 */
package tstore;

import com.common.CryptoManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for T store's billing server, on loopback. It answers the four POSTs of TstoreWebKit
 * with the XML that TstoreWebKit reads, in EUC-KR. What it sells is listed in
 * stubs/tstore/products.properties; app and product ids arrive encrypted, so it matches them
 * through CryptoManager.encrypt. buyProductConfirm answers unpaid unless a test sets pay.
 */
public class TstoreServer {
    /** Set only by a test's own call: buyProductConfirm then pays. */
    public static volatile boolean pay;

    private static final Properties SOLD = new Properties();
    private static final Set<String> TIDS = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger NEXT_TID = new AtomicInteger();
    private static HttpServer server;
    private static int port;

    /** Starts the server, once, and points the setting tstore.url at it. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/tstore/products.properties"))) {
            SOLD.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/billing/", TstoreServer::handle);
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("tstore.url", "http://127.0.0.1:" + port + "/billing/");
    }

    /** Stops the server; start() brings it back on the same port. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try {
            body = ("<response><header>" + element("service_id", field(request, "service_id"))
                    + "</header>" + answer(path.substring(path.lastIndexOf('/') + 1), request)
                    + "</response>").getBytes("EUC-KR");
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=EUC-KR");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String answer(String action, String request) throws Exception {
        String mdn = field(request, "mdn");
        String appId = match(field(request, "appid"), "app.");
        String productId = match(field(request, "pid"), "product.");
        // app id, name, price, days of use
        String[] product = (productId == null ? "-,-,0,0" : SOLD.getProperty("product." + productId)).split(",");
        String tid = field(request, "tid");
        String msg = "ok";
        if (mdn.isEmpty() || mdn.equals(CryptoManager.encrypt(""))) {
            msg = "no phone number";
        } else if (appId == null) {
            msg = "unknown app";
        } else if (!action.equals("initCharge.action") && !product[0].equals(appId)) {
            msg = "unknown product";
        } else if (action.equals("buyProductConfirm.action") && !TIDS.contains(tid)) {
            msg = "unknown transaction";
        } else if (action.equals("buyProductConfirm.action") && !pay) {
            msg = "not paid";
        }
        int code = msg.equals("ok") ? 0 : 1;
        String result = "<result>" + element("code", code) + element("status", code) + element("msg", msg);
        switch (action) {
            case "initCharge.action":
                return result + "</result><user_info>" + element("ting", "N")
                        + element("comtype", field(request, "comtype")) + element("idp", "IDP")
                        + element("svcmgtnum", Integer.toHexString(mdn.hashCode())) + "</user_info>";
            case "queryInfo.action":
                return result + element("tstorecash", 0) + element("price", product[2])
                        + element("useperiod", product[3]) + element("productname", product[1])
                        + element("productid", productId) + "</result>";
            case "buyProductCheck.action":
                if (code == 0) {
                    tid = "TID" + NEXT_TID.incrementAndGet();
                    TIDS.add(tid);
                    result += element("tid", tid);
                }
                return result + "</result>";
            default:
                if (code == 0) {
                    TIDS.remove(tid);
                }
                return result + "</result>";
        }
    }

    /** The listed id, after the prefix, whose encryption is the given value; null if none. */
    private static String match(String encrypted, String prefix) throws Exception {
        for (String key : SOLD.stringPropertyNames()) {
            if (key.startsWith(prefix) && CryptoManager.encrypt(key.substring(prefix.length())).equals(encrypted)) {
                return key.substring(prefix.length());
            }
        }
        return null;
    }

    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String element(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }
}
