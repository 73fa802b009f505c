/*
 * Serves the trading web page and a JSON API over the JDK's built-in HTTP server, which start
 * binds to the host and port from the web configuration. Every request passes through handle,
 * which serves the page or hands "/api/" paths to route, and then closes the exchange. Route
 * answers the three account-linking calls without a token and requires a session token for
 * everything else. Login puts each new token into the sessions map, which later requests read from
 * HTTP threads. Game state is read and traded on the server's main thread through onMainThread,
 * while database futures are awaited with join on the HTTP thread itself.
 */
package com.Welbetix.stockmart.web;

import com.Welbetix.stockmart.StockMart;
import com.Welbetix.stockmart.database.DatabaseManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * The web interface: the page at "/" and a JSON API under "/api/" on the JDK's HTTP server. A player links the
 * account with a code shown in chat, logs in with a password and then trades with the session token the login
 * gives, sent as "Authorization: Bearer TOKEN".
 */
public class WebServer {

    private final StockMart plugin;
    private final DatabaseManager databaseManager;
    private final FileConfiguration webConfig;
    private final Gson gson = new Gson();
    /** Session token to username, for as long as the server runs. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /**
     * Stays null until start succeeds, which is why stop checks it.
     */
    private HttpServer server;

    public WebServer(StockMart plugin, DatabaseManager databaseManager, FileConfiguration webConfig) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.webConfig = webConfig;
    }

    public void start() {
        // Without a configured host it binds to loopback only, so only the same machine can reach
        // it.
        String host = webConfig.getString("web-server.host", "127.0.0.1");
        int port = webConfig.getInt("web-server.port", 8080);
        try {
            // A backlog of 0 leaves the queue length to the system default.
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
            // Contexts match by path prefix, so this one context receives every path and handle
            // does the routing.
            server.createContext("/", this::handle);
            server.start();
            plugin.getLogger().info("Web interface running on http://" + host + ":" + port + "/");
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to start web server: " + e.getMessage());
        }
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/")) {
                // The page is read from the plug-in's own classpath on every request to "/".
                try (InputStream page = getClass().getResourceAsStream("/web/index.html")) {
                    send(exchange, 200, "text/html; charset=utf-8", page.readAllBytes());
                }
            } else if (path.startsWith("/api/")) {
                // Strips the five characters of "/api/", so "/api/trade" is routed as "trade".
                route(exchange, path.substring(5));
            } else {
                sendJson(exchange, 404, error("Not found"));
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error("Bad request"));
        } finally {
            // Runs on every path, so each exchange is closed exactly once here and not by the
            // senders.
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String action) throws IOException {
        // Only POST bodies are parsed; any other method gets an empty object, so an action that
        // reads body fields fails with a 400 when sent as GET.
        JsonObject body = "POST".equals(exchange.getRequestMethod())
                ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        // The three linking actions need no token; every other action name falls to the default
        // branch and needs a session.
        switch (action) {
            case "request-code" -> sendJson(exchange, 200, requestCode(body.get("username").getAsString()));
            case "verify" -> sendJson(exchange, 200, verify(body.get("username").getAsString(),
                    body.get("code").getAsString(), body.get("password").getAsString()));
            case "login" -> sendJson(exchange, 200, login(body.get("username").getAsString(), body.get("password").getAsString()));
            default -> {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // The "Bearer " prefix is removed only at the start; a header without it is looked
                // up as it stands.
                String username = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
                if (username == null) sendJson(exchange, 401, error("Not logged in"));
                else if (action.equals("history")) sendJson(exchange, 200, account(exchange, action, body, username));
                else sendJson(exchange, 200, onMainThread(() -> account(exchange, action, body, username)));
            }
        }
    }

    /** The player must be online: the code is stored for the account and shown in chat. */
    private Map<String, Object> requestCode(String username) {
        Player player = plugin.getServer().getPlayer(username);
        if (player == null) return error("Player not online");
        // join blocks this HTTP thread until the database answers; a null code means the insert
        // failed.
        String code = databaseManager.generateVerificationCode(player.getUniqueId().toString(), username).join();
        if (code == null) return error("Database error");
        // The plug-in keeps the code for the name, and verify later checks against it.
        plugin.storeWebVerificationCode(username, code);
        return result(true, "A verification code was sent to you in game");
    }

    /** The code from chat links the account; the same password then logs in. */
    private Map<String, Object> verify(String username, String code, String password) {
        // The failure text is the chat message with its colour codes stripped, since the page
        // shows plain text.
        if (!plugin.verifyWebAccount(username, code, password)) {
            return result(false, ChatColor.stripColor(plugin.getMessage("web-verification-failed")));
        }
        // Only the result of hashPassword is stored, never the password itself; the save is
        // awaited so an immediate login finds it.
        databaseManager.setUserPassword(username, plugin.hashPassword(password)).join();
        return result(true, ChatColor.stripColor(plugin.getMessage("web-verification-success")));
    }

    private Map<String, Object> login(String username, String password) {
        // The database's result map is returned as is, so fields such as "firstTime" reach the
        // client unchanged.
        Map<String, Object> result = databaseManager.authenticateUser(username, password).join();
        if (Boolean.TRUE.equals(result.get("success"))) {
            // A random UUID is the token, and the client sends it back as "Bearer TOKEN".
            String token = UUID.randomUUID().toString();
            sessions.put(token, username);
            result.put("token", token);
        }
        return result;
    }

    private Map<String, Object> account(HttpExchange exchange, String action, JsonObject body, String username) {
        switch (action) {
            case "balance": {
                Map<String, Object> result = result(true, "");
                result.put("balance", plugin.getPlayerBalance(username));
                return result;
            }
            case "portfolio":
                return plugin.getWebPortfolio(username);
            case "cryptos": {
                List<Map<String, Object>> coins = new ArrayList<>();
                // Copying into a TreeMap orders the coins by symbol key, so the list comes back
                // sorted whatever order the plug-in's map holds.
                for (StockMart.CryptoCurrency crypto : new TreeMap<>(plugin.getCryptoMap()).values()) {
                    Map<String, Object> coin = new HashMap<>();
                    coin.put("symbol", crypto.getSymbol());
                    coin.put("name", crypto.getName());
                    coin.put("price", crypto.getPrice());
                    coins.add(coin);
                }
                Map<String, Object> result = result(true, "");
                result.put("cryptos", coins);
                return result;
            }
            case "trade":
                // The symbol is upper-cased so "btc" trades BTC; type and amount are passed
                // through unchecked to the plug-in.
                return plugin.executeWebTrade(username, body.get("symbol").getAsString().toUpperCase(),
                        body.get("type").getAsString(), body.get("amount").getAsDouble());
            case "history": {
                Map<String, String> query = query(exchange);
                // A missing symbol becomes the empty string rather than null.
                String symbol = query.getOrDefault("symbol", "").toUpperCase();
                Map<String, Object> result = result(true, "");
                result.put("symbol", symbol);
                // Interval defaults to "1d" and limit to 100; a limit that is not an integer
                // throws and handle answers 400.
                result.put("history", databaseManager.getPriceHistory(symbol, query.getOrDefault("interval", "1d"),
                        Integer.parseInt(query.getOrDefault("limit", "100"))).join());
                return result;
            }
            default:
                return error("Not found");
        }
    }

    /**
     * Trades, balances and coins belong to the server's main thread (history is only the database's, so it stays
     * off it): the call waits for its next tick there, and is dropped if that takes ten seconds, as when the server
     * is stopping.
     */
    private <T> T onMainThread(Callable<T> call) {
        // callSyncMethod queues the call for the next tick and returns a future this HTTP thread
        // can wait on.
        Future<T> result = plugin.getServer().getScheduler().callSyncMethod(plugin, call);
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // cancel(false) drops a call that has not started yet but does not interrupt one
            // already running.
            result.cancel(false);
            // Wrapping in an unchecked exception lets handle turn every failure here into a 400.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits the raw query on "&" and each pair on the first "=" only, decoding both sides. For
     * example "a=b=c&flag" gives a to "b=c" and flag to "", and a repeated key keeps its last
     * value.
     */
    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /**
     * Every JSON answer carries at least "success" and "message"; callers add their own fields to
     * the map returned.
     */
    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    private static Map<String, Object> error(String message) {
        return result(false, message);
    }

    private void sendJson(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is known in advance, so the response is sent with a fixed Content-Length.
        exchange.sendResponseHeaders(status, body.length);
        // The stream is not closed here; exchange.close in handle finishes the response.
        exchange.getResponseBody().write(body);
    }
}
