package com.Welbetix.stockmart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class WebServerTest extends HostTest {

    String token;
    int status;

    HttpResponse<String> http(String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    JsonObject api(String path, String body) throws Exception {
        HttpResponse<String> response = http("/api/" + path, body);
        status = response.statusCode();
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** Requests a code, verifies with it and logs in. */
    void link() throws Exception {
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
        assertTrue(http("/", null).body().contains("id=\"login-form\""));
        link();
        JsonObject trade = api("trade", "{\"symbol\":\"btc\",\"type\":\"buy\",\"amount\":0.1}");
        assertEquals("Successfully bought 0.1 BTC for $5,000.00", trade.get("message").getAsString());

        JsonObject holding = api("portfolio", null).getAsJsonArray("holdings").get(0).getAsJsonObject();
        assertEquals("BTC", holding.get("symbol").getAsString());
        assertEquals(0.1, holding.get("amount").getAsDouble());
        assertEquals(5000, api("portfolio", null).get("totalValue").getAsDouble(), 1e-9);
        assertEquals(5000, api("balance", null).get("balance").getAsDouble(), 1e-9);
    }

    @Test
    void wrongPasswordWrongCodeAndMissingTokenAreRefused() throws Exception {
        start(true);
        JsonObject firstTime = api("login", "{\"username\":\"Steve\",\"password\":\"secret\"}");
        assertFalse(firstTime.get("success").getAsBoolean());
        assertTrue(firstTime.get("firstTime").getAsBoolean());

        assertEquals("Player not online", api("request-code", "{\"username\":\"Alex\"}").get("message").getAsString());
        api("request-code", "{\"username\":\"Steve\"}");
        JsonObject wrongCode = api("verify", "{\"username\":\"Steve\",\"code\":\"1\",\"password\":\"secret\"}");
        assertEquals("Invalid verification code!", wrongCode.get("message").getAsString());

        link();
        JsonObject wrongPassword = api("login", "{\"username\":\"Steve\",\"password\":\"guess\"}");
        assertEquals("Invalid password", wrongPassword.get("message").getAsString());
        assertFalse(wrongPassword.has("token"));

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
        String[][] cases = {
            {"BTC", "buy", "-1", "Invalid amount"},
            {"NOPE", "buy", "1", "Cryptocurrency not found"},
            {"ABC", "buy", "1", "Trading for Test is currently disabled"},
            {"BTC", "buy", "1", "Insufficient funds! You need $50,000.00"},
            {"ETH", "sell", "1", "You don't have enough ETH! You only have 0"},
        };
        for (String[] c : cases) {
            JsonObject trade = api("trade", "{\"symbol\":\"" + c[0] + "\",\"type\":\"" + c[1] + "\",\"amount\":" + c[2] + "}");
            assertEquals(c[3], trade.get("message").getAsString());
        }
    }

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
        server.getScheduler().tick(20);
        for (String symbol : plugin.getCryptoMap().keySet()) {
            tickUntil(() -> history(symbol).size() == 1);
        }
        JsonObject point = api("history?symbol=btc&interval=1h", null).getAsJsonArray("history").get(0).getAsJsonObject();
        assertEquals(50000, point.get("price").getAsDouble());

        List<String> symbols = new ArrayList<>();
        for (JsonElement coin : api("cryptos", null).getAsJsonArray("cryptos")) {
            String symbol = coin.getAsJsonObject().get("symbol").getAsString();
            symbols.add(symbol);
        }
        assertEquals(new ArrayList<>(new TreeSet<>(plugin.getCryptoMap().keySet())), symbols);
    }
}
