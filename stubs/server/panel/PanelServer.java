/*
 * Stand-in for the provider's panel server (r_api.php) and for the Firebase Realtime Database that
 * holds the request key, neither of which can be had here. A small HTTP server on 127.0.0.1 with its
 * state in memory, seeded from stubs/panel.json:
 *   GET  /key.json                           the key, as JSON (null when there is none)
 *   POST /r_api.php?user=..&pass=..&method=.. the panel's calls, the other fields form-encoded
 * Every call checks user and pass; any failure answers {"statu":"error","msg":...}. The "check" field
 * is not verified: its salt is the real server's secret. A code's status i is worked out from its
 * expiry e: "not yet" is inactive (i0), a past date expired (i2), else active (i1).
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PanelServer {
    /** The server's state: the key, the offers and the accounts, as panel.json seeds them. */
    public final JSONObject data;
    private final HttpServer server;
    private final Random random = new Random();
    /** Each r_api.php call received: its query and form fields together. */
    public final List<Map<String, String>> requests = new ArrayList<>();

    /**
     * Starts a server seeded from stubs/panel.json on a free port, and points this JVM at it: the
     * standard http.proxyHost/http.proxyPort settings (so the app's own URLs stay) and the database
     * url setting, firebase.database.url.
     */
    public static PanelServer start() throws IOException, JSONException {
        String seed = new String(Files.readAllBytes(Paths.get("stubs", "panel.json")), StandardCharsets.UTF_8);
        PanelServer panel = new PanelServer(new JSONObject(seed));
        String port = String.valueOf(panel.server.getAddress().getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("firebase.database.url", "http://127.0.0.1:" + port);
        return panel;
    }

    PanelServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The account's current state, as the server keeps it. */
    public synchronized JSONObject account(String username) throws JSONException {
        return new JSONObject(find(username).toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/key.json")) {
                answer = data.has("key") ? JSONObject.quote(data.getString("key")) : "null";
            } else if (path.equals("/r_api.php") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
                fields.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                answer = api(fields).toString();
            } else {
                // Any other path gets 404 here, whereas the Firebase REST form answers any path
                // ending in .json, giving null with status 200 where nothing is stored.
                status = 404;
                answer = "null";
            }
        } catch (JSONException e) {
            status = 500;
            answer = "null";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private synchronized JSONObject api(Map<String, String> fields) throws JSONException {
        requests.add(fields);
        try {
            JSONObject account = find(fields.getOrDefault("user", ""));
            if (account == null || !account.getString("password").equals(fields.getOrDefault("pass", ""))) {
                throw new Refused("Invalid username or password");
            }
            String method = fields.getOrDefault("method", "");
            switch (method) {
                case "":
                    return login(account);
                case "UpdateMyAccount":
                    account.put("full_name", fields.getOrDefault("full_name", ""));
                    account.put("phone", fields.getOrDefault("phone", ""));
                    account.put("email", fields.getOrDefault("email", ""));
                    if (!fields.getOrDefault("newpassword", "").isEmpty()) {
                        account.put("password", fields.get("newpassword"));
                    }
                    return success("Your account has been updated!");
                case "GetCodes":
                    return codes(account);
                case "Add":
                    return add(account, offer(fields.get("id")), fields.getOrDefault("note", ""));
                case "Renew":
                    return renew(account, offer(fields.get("id")), code(account, fields.get("code")));
                case "Reset":
                    code(account, fields.get("code")).put("devices", new JSONArray());
                    return success("Account has been reset!");
                case "Remove":
                    JSONArray codes = account.getJSONArray("codes");
                    codes.remove(indexOf(codes, code(account, fields.get("code"))));
                    return success("Account has been removed!");
                case "GetHistory":
                    return balance(account, success(null)).put("history", reversed(account.getJSONArray("history")));
                default:
                    throw new Refused("Unknown method: " + method);
            }
        } catch (Refused e) {
            return new JSONObject().put("statu", "error").put("msg", e.getMessage());
        }
    }

    private JSONObject login(JSONObject account) throws JSONException {
        JSONObject answer = balance(account, success(null));
        for (String name : new String[]{"username", "full_name", "phone", "email"}) {
            answer.put(name, account.getString(name));
        }
        JSONArray offerts = new JSONArray();
        for (int i = 0; i < data.getJSONArray("offerts").length(); i++) {
            JSONObject offer = data.getJSONArray("offerts").getJSONObject(i);
            offerts.put(new JSONObject().put("devices", offer.get("devices")).put("pricing", offer.get("pricing")));
        }
        return answer.put("offerts", offerts);
    }

    private JSONObject codes(JSONObject account) throws JSONException {
        JSONArray codes = reversed(account.getJSONArray("codes"));
        for (int i = 0; i < codes.length(); i++) {
            JSONObject code = codes.getJSONObject(i);
            String expiry = code.getString("e");
            code.put("i", expiry.equals("not yet") ? "i0" : LocalDate.parse(expiry).isBefore(LocalDate.now()) ? "i2" : "i1");
        }
        return balance(account, success(null)).put("codes", codes);
    }

    private JSONObject add(JSONObject account, JSONObject offer, String note) throws JSONException, Refused {
        String number;
        do {
            number = String.valueOf(100000000000L + (long) (random.nextDouble() * 900000000000L));
        } while (taken(number));
        charge(account, offer, "Add " + offer.getString("duration") + ": " + number);
        account.getJSONArray("codes").put(new JSONObject().put("c", number).put("t", "IPTV")
                .put("d", offer.getString("duration")).put("n", note).put("m", offer.getInt("devices"))
                .put("e", "not yet").put("devices", new JSONArray()));
        account.put("orders", account.getInt("orders") + 1);
        account.put("invoices", account.getInt("invoices") + 1);
        return success("New Subscription Added!").put("code", number);
    }

    private JSONObject renew(JSONObject account, JSONObject offer, JSONObject code) throws JSONException, Refused {
        String expiry = code.getString("e");
        if (expiry.equals("not yet")) throw new Refused("This code is not active yet");
        charge(account, offer, "Renew " + offer.getString("duration") + ": " + code.getString("c"));
        LocalDate from = LocalDate.parse(expiry).isAfter(LocalDate.now()) ? LocalDate.parse(expiry) : LocalDate.now();
        code.put("e", from.plusMonths(offer.getInt("months")).toString());
        return success("Renewed Successfully!");
    }

    /** Takes the offer's price from the credit, refused when the credit is short, and notes it. */
    private void charge(JSONObject account, JSONObject offer, String note) throws JSONException, Refused {
        BigDecimal cost = new BigDecimal(offer.getString("pricing"));
        BigDecimal credit = new BigDecimal(account.getString("credit"));
        if (credit.compareTo(cost) < 0) throw new Refused("Not enough credit");
        String balance = credit.subtract(cost).setScale(2).toPlainString();
        account.put("credit", balance);
        account.getJSONArray("history").put(new JSONObject().put("cost", cost.setScale(2).toPlainString())
                .put("balance", balance).put("note", note)
                .put("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
    }

    private JSONObject offer(String id) throws JSONException, Refused {
        JSONArray offerts = data.getJSONArray("offerts");
        try {
            return offerts.getJSONObject(Integer.parseInt(id) - 1);
        } catch (NumberFormatException | JSONException e) {
            throw new Refused("Unknown offer");
        }
    }

    private JSONObject code(JSONObject account, String number) throws JSONException, Refused {
        JSONArray codes = account.getJSONArray("codes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("c").equals(number)) return codes.getJSONObject(i);
        }
        throw new Refused("Unknown code");
    }

    private boolean taken(String number) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            try {
                code(accounts.getJSONObject(i), number);
                return true;
            } catch (Refused ignored) {
            }
        }
        return false;
    }

    private JSONObject find(String username) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equals(username)) return accounts.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject balance(JSONObject account, JSONObject answer) throws JSONException {
        for (String name : new String[]{"currency_sym", "credit", "currency", "orders", "invoices"}) {
            answer.put(name, account.get(name));
        }
        return answer;
    }

    private static JSONObject success(String msg) throws JSONException {
        JSONObject answer = new JSONObject().put("statu", "success");
        return msg == null ? answer : answer.put("msg", msg);
    }

    private static JSONArray reversed(JSONArray items) throws JSONException {
        JSONArray copy = new JSONArray();
        for (int i = items.length() - 1; i >= 0; i--) copy.put(new JSONObject(items.getJSONObject(i).toString()));
        return copy;
    }

    private static int indexOf(JSONArray items, Object item) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.get(i) == item) return i;
        }
        return -1;
    }

    private static class Refused extends Exception {
        Refused(String msg) {
            super(msg);
        }
    }
}
