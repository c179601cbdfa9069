// Stand-in for the shop's site, which can't be had here. It serves, over HTTP and HTTPS on
// loopback, the files in stubs/site: the catalogue export (create-sqlite.php), product images,
// the help page, and the api.php routes for sign-in and orders. Accepted orders are kept in
// `orders`. The HTTPS key is the self-signed one that the build makes in target/.
package site;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopSite {

    private static final String KEY = "YOUR_API_KEY";
    private static final File DIR = new File("stubs/site");
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** An accepted order: the query parameters and the cart. */
    public static class Order {
        public final Map<String, String> params;
        public final JSONObject cart;

        Order(Map<String, String> params, JSONObject cart) {
            this.params = params;
            this.cart = cart;
        }
    }

    public final List<Order> orders = new CopyOnWriteArrayList<>();
    private final Set<String> models = new HashSet<>();
    private final Map<String, String[]> accounts = new HashMap<>();
    private HttpServer http, https;

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public String secureUrl() {
        return "https://localhost:" + https.getAddress().getPort() + "/";
    }

    public ShopSite start() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(DIR, "catalogue.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT model FROM Products", null);
        while (c.moveToNext()) {
            models.add(c.getString(0));
        }
        c.close();
        db.close();
        for (String line : Files.readAllLines(new File(DIR, "accounts.txt").toPath())) {
            if (!line.startsWith("#")) {
                String[] account = line.split(";");
                accounts.put(account[0], account);
            }
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/site.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(loopback, 0);
        HttpsServer secure = HttpsServer.create(loopback, 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https = secure;
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply = null;
        try {
            if (path.equals("/create-sqlite.php")) {
                reply = Files.readAllBytes(new File(DIR, "catalogue.db").toPath());
            } else if (path.equals("/help.html") || path.startsWith("/image/")) {
                File file = new File(DIR, path.substring(1));
                if (file.isFile()) {
                    reply = Files.readAllBytes(file.toPath());
                }
            } else if (path.equals("/api.php") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject answer = new JSONObject().put("success", false);
                if (!KEY.equals(params.get("key"))) {
                    answer.put("error", "key");
                } else if ("feed/web_api/login".equals(params.get("route"))) {
                    String[] account = accounts.get(body.optString("email"));
                    if (account != null && account[1].equals(body.optString("password"))) {
                        answer.put("success", true).put("email", account[0]).put("name", account[2]).put("phone", account[3]);
                    }
                } else if ("feed/web_api/addorder".equals(params.get("route"))) {
                    answer.put("success", addOrder(params, body));
                }
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    // Every model must be in the catalogue with a positive quantity, and some contact given: with
    // use_site_info=1 the email of a known customer, else an email, a phone or a name.
    private boolean addOrder(Map<String, String> params, JSONObject cart) throws JSONException {
        if (cart.length() == 0) {
            return false;
        }
        for (Iterator<String> i = cart.keys(); i.hasNext(); ) {
            String model = i.next();
            if (!models.contains(model) || cart.getInt(model) <= 0) {
                return false;
            }
        }
        boolean contact = "1".equals(params.get("use_site_info"))
                ? accounts.containsKey(params.get("email"))
                : params.containsKey("email") || params.containsKey("phone") || params.containsKey("name");
        if (contact) {
            orders.add(new Order(params, cart));
        }
        return contact;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }
}
