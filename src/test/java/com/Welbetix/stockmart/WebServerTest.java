/*
 * Talks to the running web server over real HTTP, as a browser would. The tests link the account
 * with the chat code, log in, trade, and read the portfolio, balance, coins and price history, as
 * well as the refusals for bad input. token is sent as the Bearer header on each request and
 * status keeps the last API status code. The last test opens the database directly to check that
 * concurrent portfolio syncs do not interleave.
 */
package com.Welbetix.stockmart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.Welbetix.stockmart.database.DatabaseManager;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class WebServerTest extends HostTest {

    String token;
    int status;

    HttpResponse<String> http(String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (token != null) request.header("Authorization", "Bearer " + token);
        // A body makes the request a POST; without one it is a GET, whose body the server ignores.
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        // The server answers account calls at a tick, so the test ticks until the answer is in.
        CompletableFuture<HttpResponse<String>> response =
                HttpClient.newHttpClient().sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
        // Account calls are answered during a tick, so the test ticks until the response has
        // arrived.
        tickUntil(response::isDone);
        return response.join();
    }

    JsonObject api(String path, String body) throws Exception {
        HttpResponse<String> response = http("/api/" + path, body);
        status = response.statusCode();
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** Requests a code, verifies with it and logs in. */
    void link() throws Exception {
        // Cleared first so that the second chat line after request-code is the code line.
        player.getMessages().clear();
        assertTrue(api("request-code", "{\"username\":\"Steve\"}").get("success").getAsBoolean());
        String code = chat().get(1).replace("Your verification code: ", "");
        JsonObject verified = api("verify", "{\"username\":\"Steve\",\"code\":\"" + code + "\",\"password\":\"secret\"}");
        assertEquals("Web account verification successful! You can now login to the web interface.",
                verified.get("message").getAsString());
        token = api("login", "{\"username\":\"Steve\",\"password\":\"secret\"}").get("token").getAsString();
    }

    @Test
    void linkLogInBuyAndSeeThePortfolio() throws Exception {
        start(true);
        // The page at "/" holds the login form.
        assertTrue(http("/", null).body().contains("id=\"login-form\""));
        link();
        // A lower-case symbol is accepted; 0.1 × 50,000 × 1.0005 × 1.005 = 5,025.25125.
        JsonObject trade = api("trade", "{\"symbol\":\"btc\",\"type\":\"buy\",\"amount\":0.1}");
        assertEquals("Successfully bought 0.1 BTC for $5,025.25", trade.get("message").getAsString());

        JsonObject holding = api("portfolio", null).getAsJsonArray("holdings").get(0).getAsJsonObject();
        assertEquals("BTC", holding.get("symbol").getAsString());
        assertEquals(0.1, holding.get("amount").getAsDouble());
        // 0.1 BTC at the raised price of 50,005 is 5,000.5.
        assertEquals(5000.5, api("portfolio", null).get("totalValue").getAsDouble(), 1e-9);
        assertEquals(4974.74875, api("balance", null).get("balance").getAsDouble(), 1e-9);

        // Web trades pay the spread and move the price as in-game trades do: a round trip costs.
        type("/stockmart buy DOGE 100");
        api("trade", "{\"symbol\":\"DOGE\",\"type\":\"sell\",\"amount\":100}");
        assertTrue(balance() < 4974.74875);
        // DOGE goes from 0.25 to 0.275 on the buy of 100, then down 10% to 0.2475 on the sale.
        assertEquals(0.2475, price("DOGE"), 1e-9);
    }

    @Test
    void passwordsAreStoredSaltedAndAnOlderBareHashStillLogsIn() throws Exception {
        start(true);
        link();
        // A stored value in the older unsalted form, which login must still accept for the same
        // password.
        String bareHash = "2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b";
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "stockmart.db"))) {
            ResultSet stored = db.createStatement().executeQuery("SELECT password_hash FROM user_auth");
            assertTrue(stored.next());
            // The hash stored by linking does not contain the unsalted form.
            assertFalse(stored.getString(1).contains(bareHash));
            PreparedStatement older = db.prepareStatement("UPDATE user_auth SET password_hash = ?");
            older.setString(1, bareHash);
            older.executeUpdate();
        }
        assertTrue(api("login", "{\"username\":\"Steve\",\"password\":\"secret\"}").get("success").getAsBoolean());
        assertFalse(api("login", "{\"username\":\"Steve\",\"password\":\"guess\"}").get("success").getAsBoolean());
    }

    @Test
    void wrongPasswordWrongCodeAndMissingTokenAreRefused() throws Exception {
        start(true);
        JsonObject firstTime = api("login", "{\"username\":\"Steve\",\"password\":\"secret\"}");
        assertFalse(firstTime.get("success").getAsBoolean());
        // Before any linking, login fails and tells the client that this is the first time.
        assertTrue(firstTime.get("firstTime").getAsBoolean());

        // Codes are only sent to players who are online.
        assertEquals("Player not online", api("request-code", "{\"username\":\"Alex\"}").get("message").getAsString());
        api("request-code", "{\"username\":\"Steve\"}");
        JsonObject wrongCode = api("verify", "{\"username\":\"Steve\",\"code\":\"1\",\"password\":\"secret\"}");
        assertEquals("Invalid verification code!", wrongCode.get("message").getAsString());

        link();
        JsonObject wrongPassword = api("login", "{\"username\":\"Steve\",\"password\":\"guess\"}");
        assertEquals("Invalid password", wrongPassword.get("message").getAsString());
        assertFalse(wrongPassword.has("token"));

        // Without a token, and then with an unknown one, account calls get 401 and the trade
        // leaves the balance untouched.
        token = null;
        assertEquals("Not logged in", api("portfolio", null).get("message").getAsString());
        assertEquals(401, status);
        token = "made-up";
        api("trade", "{\"symbol\":\"BTC\",\"type\":\"buy\",\"amount\":1}");
        assertEquals(401, status);
        assertEquals(10000, balance());
    }

    @Test
    void tradeErrorsCarryTheTradeMessages() throws Exception {
        start(true);
        link();
        type("console customstock create ABC Test 2");
        type("console customstock toggle ABC");
        // Each case is a symbol, a side, an amount and the exact message the API must return.
        String[][] cases = {
            {"BTC", "buy", "-1", "Invalid amount"},
            {"NOPE", "buy", "1", "Cryptocurrency not found"},
            {"ABC", "buy", "1", "Trading for Test is currently disabled"},
            {"BTC", "buy", "1", "Insufficient funds! You need $50,275.12"},
            {"ETH", "sell", "1", "You don't have enough ETH! You only have 0"},
        };
        for (String[] c : cases) {
            JsonObject trade = api("trade", "{\"symbol\":\"" + c[0] + "\",\"type\":\"" + c[1] + "\",\"amount\":" + c[2] + "}");
            assertEquals(c[3], trade.get("message").getAsString());
        }
    }

    /**
     * Wrapped in an unchecked exception because it is called inside the lambda given to tickUntil.
     */
    JsonArray history(String symbol) {
        try {
            return api("history?symbol=" + symbol + "&interval=1d", null).getAsJsonArray("history");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void coinsAndHistoryComeBackAfterTheSync() throws Exception {
        start(true);
        link();
        // The 20 ticks start a sync to the database; the loop then waits until each coin has one
        // point of history.
        server.getScheduler().tick(20);
        for (String symbol : plugin.getCryptoMap().keySet()) {
            tickUntil(() -> history(symbol).size() == 1);
        }
        // A lower-case symbol works here because the server upper-cases it.
        JsonObject point = api("history?symbol=btc&interval=1h", null).getAsJsonArray("history").get(0).getAsJsonObject();
        assertEquals(50000, point.get("price").getAsDouble());

        List<String> symbols = new ArrayList<>();
        for (JsonElement coin : api("cryptos", null).getAsJsonArray("cryptos")) {
            String symbol = coin.getAsJsonObject().get("symbol").getAsString();
            symbols.add(symbol);
        }
        // The coin list comes back sorted by symbol.
        assertEquals(new ArrayList<>(new TreeSet<>(plugin.getCryptoMap().keySet())), symbols);
    }

    @Test
    void syncsOfOnePortfolioAtOnceLeaveOneWholePortfolio() throws Exception {
        // The web server stays off; the test opens its own DatabaseManager on a file in the
        // temporary folder.
        start();
        YamlConfiguration webConfig = new YamlConfiguration();
        webConfig.set("database.file", new File(dir, "stockmart.db").getPath());
        DatabaseManager database = new DatabaseManager(plugin, webConfig);
        assertTrue(database.initialize().join());
        String uuid = player.getUniqueId().toString();
        database.generateVerificationCode(uuid, "Steve").join();
        List<CompletableFuture<Void>> syncs = new ArrayList<>();
        // 100 syncs are issued without waiting, each writing the same value i for all four coins.
        for (double i = 1; i <= 100; i++) {
            syncs.add(database.syncUserPortfolio(uuid, Map.of("BTC", i, "ETH", i, "DOGE", i, "XRP", i)));
        }
        syncs.forEach(CompletableFuture::join);
        database.disconnect();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "stockmart.db"))) {
            ResultSet rows = db.createStatement().executeQuery("SELECT COUNT(*), COUNT(DISTINCT amount) FROM portfolios");
            rows.next();
            // "4 1" means four rows sharing one amount, so the rows left come from a single sync.
            assertEquals("4 1", rows.getInt(1) + " " + rows.getInt(2));
        }
    }
}
