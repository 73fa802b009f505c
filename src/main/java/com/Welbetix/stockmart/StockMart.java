/*
 * Runs a simulated currency exchange inside a Bukkit server. Tradable entries live in an in-memory
 * map keyed by symbol, while prices, price histories and each player's holdings live in a YAML
 * data file that is saved after trades and price changes. Players trade through chest-style menus,
 * whose clicks are routed by inventory title, or through the public web methods; both paths use
 * one pricing rule in which larger orders get a worse average price and move the price. Money
 * moves through the Vault economy service, which must be found during enable or the plugin
 * disables itself. Timed tasks drift prices and, when the web expansion is on, push prices and
 * holdings to the database.
 */
package com.Welbetix.stockmart;

import com.Welbetix.stockmart.database.DatabaseManager;
import com.Welbetix.stockmart.web.WebServer;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts both as the plugin entry point and as the listener for its own menus. The same instance
 * therefore owns all the state below and is handed to the command executors, the placeholder
 * expansion and the web server.
 */
public class StockMart extends JavaPlugin implements Listener {

    /**
     * Set only by setupEconomy; it stays null if enable stopped early, which getPlayerBalance
     * checks for.
     */
    private Economy economy = null;
    /**
     * The main config.yml, holding messages, menu titles, the filler material, the number format
     * and the web-expansion switches and intervals.
     */
    private FileConfiguration config;
    /**
     * Contents of data.yml, the store for prices and histories (crypto.<symbol>), custom entry
     * metadata (custom_crypto.<symbol>), holdings (players.<uuid>.<symbol>) and the initialized
     * flag.
     */
    private FileConfiguration dataConfig;
    /**
     * Loaded from web-config.yml and handed to the database manager and the web server.
     */
    private FileConfiguration webConfig;
    private File dataFile;
    private File webConfigFile;

    /**
     * Shows coin amounts with up to eight decimals and no trailing zeros, e.g. 2.5 as "2.5"; it
     * uses the default locale's symbols, unlike df2.
     */
    private final DecimalFormat df = new DecimalFormat("#.########");
    /**
     * Two-decimal format with US symbols, used for compact balances and fractional tier labels,
     * e.g. 1.5 prints as "1.5".
     */
    private final DecimalFormat df2 = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Grouped US number format; onEnable fixes it to exactly two decimals, so 1234.5 prints as
     * "1,234.50".
     */
    private final NumberFormat currencyFormat = NumberFormat.getNumberInstance(Locale.US);

    /**
     * Holds every tradable entry, built-in and custom, keyed by its exact symbol; lookups are
     * case-sensitive, so a symbol must match the key as stored.
     */
    private final HashMap<String, CryptoCurrency> cryptoMap = new HashMap<>();

    /**
     * Entries per market page: the first five rows of the 54-slot menu, which leaves slots 45 to
     * 53 for the arrows and the portfolio button.
     */
    private final int MAX_PER_PAGE = 45;

    /**
     * Both stay null unless the web expansion is enabled; webServer additionally needs database
     * initialization to succeed first.
     */
    private DatabaseManager databaseManager;
    private WebServer webServer;
    /**
     * Maps a lower-cased player name to the code that player must enter on the web; it is
     * concurrent because initiateWebVerification writes to it from an async task.
     */
    public final Map<String, String> pendingVerifications = new ConcurrentHashMap<>();

    /**
     * Set once the placeholder hook is registered; while it is false, applyPapi skips placeholder
     * expansion.
     */
    private boolean papiEnabled = false;

    private static final double[] AMOUNT_TIERS = {0.01, 0.1, 1, 10, 100, 1000, 10000};
    /**
     * Marks a buy/sell menu once colors are stripped from its title. Configured buy-menu titles
     * must start with it, as the default title does, for their clicks to be recognized.
     */
    private static final String BUY_SELL_TITLE_PREFIX = "/SHOP";
    /**
     * Price impact grows by 0.1 percent per unit traded and is capped at 25 percent, which is
     * reached at 250 units; see priceImpact.
     */
    private static final double IMPACT_PER_UNIT = 0.001;
    private static final double MAX_IMPACT      = 0.25;
    /**
     * A half-percent fee that is added to buy costs and taken from sell proceeds.
     */
    private static final double TRADE_SPREAD    = 0.005;

    @Override
    public void onEnable() {
        // The main config must load before anything reads it. The data and web files are loaded
        // next so that the loaders below can use them.
        saveDefaultConfig();
        config = getConfig();
        setupDataConfig();
        setupWebConfig();

        // Fixes currency output to two decimals before any balance is formatted.
        currencyFormat.setMinimumFractionDigits(2);
        currencyFormat.setMaximumFractionDigits(2);

        // Without an economy provider no trade could charge or pay. The plugin therefore stops
        // here, before it loads entries or registers listeners and commands.
        if (!setupEconomy()) {
            getLogger().severe("Vault/Economy not found! Disabling StockMart");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Built-in entries load first; custom ones load afterwards and replace any entry that has
        // the same symbol.
        loadCryptoCurrencies();
        loadCustomCryptoCurrencies();

        // Registers this instance so that onInventoryClick receives menu clicks.
        getServer().getPluginManager().registerEvents(this, this);

        getCommand("stockmart").setExecutor(new StockMartCommand(this));
        getCommand("crypto").setExecutor(new CryptoCommand(this));
        getCommand("customstock").setExecutor(new CustomStockCommand(this));
        getCommand("webverify").setExecutor(new WebVerifyCommand(this));

        // The web expansion is on unless the config turns it off. Its setup is asynchronous and
        // finishes after enable returns.
        if (config.getBoolean("web-expansion.enabled", true)) {
            initializeWebExpansion();
        }

        // Placeholder support is optional and is hooked only when that plugin is present.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new StockMartExpansion(this).register();
            papiEnabled = true;
            getLogger().info("Hooked into PlaceholderAPI!");
        }

        // Started last, so prices only drift once every entry has been loaded.
        startPriceUpdateTask();
        getLogger().info("StockMart has been enabled!");
    }

    // ═════════════════ PAPI + Messages ═════════════════

    public String applyPapi(Player player, String text) {
        // Expands placeholders only when the hook is active and a player is given, then always
        // translates & color codes. With a null player it therefore works as a plain colorizer.
        if (papiEnabled && player != null) {
            text = PlaceholderAPI.setPlaceholders(player, text);
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Looks up messages.<key> in the config and falls back to the built-in text. It then
     * translates colors and applies the placeholder pairs in order: even indexes are tokens and
     * odd indexes their values, and an unpaired last argument is ignored. Colors are translated
     * before substitution, so & codes inside substituted values stay literal. Example: key
     * crypto-not-found with "%symbol%", "ABC" yields "Crypto not found: ABC" in red.
     */
    public String getMessage(String key, String... placeholders) {
        String raw = config.getString("messages." + key, null);
        if (raw == null) raw = getDefaultMessage(key);

        String result = ChatColor.translateAlternateColorCodes('&', raw);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            result = result.replace(placeholders[i], placeholders[i + 1]);
        }
        return result;
    }

    /**
     * Holds the built-in message texts used when config.yml lacks a key. An unknown key returns a
     * visible notice that names the key, never null.
     */
    private String getDefaultMessage(String key) {
        switch (key) {
            case "buy-success": return "&aSuccessfully bought %amount% %symbol% for $%cost%";
            case "sell-success": return "&aSuccessfully sold %amount% %symbol% for $%value%";
            case "not-enough-money": return "&cYou don't have enough money! You need $%cost%";
            case "not-enough-crypto": return "&cYou don't have enough %symbol%! You only have %amount%";
            case "crypto-not-found": return "&cCrypto not found: %symbol%";
            case "trading-disabled": return "&cTrading for %name% is currently disabled!";
            case "invalid-amount": return "&cInvalid amount!";
            case "minimum-amount": return "&cMinimum amount is %min%!";
            case "price-update": return "&6Crypto prices have been updated!";
            case "no-crypto-owned": return "&cYou don't own any cryptocurrency!";
            case "portfolio-header": return "&6===== Your Crypto Portfolio =====";
            case "portfolio-entry": return "&e%name% (%symbol%): &b%amount% %symbol% &a($%value%)";
            case "portfolio-total": return "&6Total Portfolio Value: &a$%total%";
            case "portfolio-hint": return "&eUse /stockmart to open the trading interface";
            case "players-only": return "&cThis command can only be used by players!";
            case "no-permission": return "&cYou don't have permission to use this command!";
            case "unknown-command": return "&cUnknown command. Use /stockmart help for commands.";
            case "usage-buy": return "&cUsage: /stockmart buy <symbol> <amount>";
            case "usage-sell": return "&cUsage: /stockmart sell <symbol> <amount>";
            case "usage-price": return "&cUsage: /stockmart price <symbol>";
            case "price-check": return "&6%name% (%symbol%): &a$%price%";
            case "web-verification-header": return "&a=== WEB VERIFICATION ===";
            case "web-verification-code": return "&eYour verification code: &f&l%code%";
            case "web-verification-instructions": return "&7Copy this code and paste it into the web login form.";
            case "web-verification-expiry": return "&cThis code expires in 5 minutes.";
            case "web-verification-success": return "&aWeb account verification successful! You can now login to the web interface.";
            case "web-verification-failed": return "&cInvalid verification code!";
            case "web-account-linked": return "&aYour account has been linked to the web platform!";
            case "web-already-linked": return "&cYour account is already linked to the web platform!";
            default: return "&cMessage not configured: " + key;
        }
    }

    /**
     * Uses the full form unless compact format is enabled, e.g. 1234.5 prints as "$1,234.50".
     */
    public String formatBalance(double amount) {
        if (config.getBoolean("economy.compact-format", false)) {
            return formatCompact(amount);
        }
        return "$" + currencyFormat.format(amount);
    }

    /**
     * Picks the largest suffix the amount reaches and divides by it, e.g. 1,500,000 gives "$1.5M"
     * while 999 stays "$999.00". Negative amounts fall through to the full form.
     */
    private String formatCompact(double amount) {
        if (amount >= 1_000_000_000_000d) return "$" + df2.format(amount / 1_000_000_000_000d) + "T";
        if (amount >= 1_000_000_000d)     return "$" + df2.format(amount / 1_000_000_000d) + "B";
        if (amount >= 1_000_000d)         return "$" + df2.format(amount / 1_000_000d) + "M";
        if (amount >= 1_000d)             return "$" + df2.format(amount / 1_000d) + "K";
        return "$" + currencyFormat.format(amount);
    }

    // ═════════════════ Lifecycle ═══════════════════════

    private void initializeWebExpansion() {
        // The database connects asynchronously. The web server and the sync task start only in the
        // completion callback, and only on success. The try catches only errors thrown while
        // constructing the manager or calling initialize.
        try {
            databaseManager = new DatabaseManager(this, webConfig);
            databaseManager.initialize().thenAccept(success -> {
                if (success) {
                    getLogger().info("Database initialized successfully!");
                    if (webConfig.getBoolean("web-server.enabled", true)) {
                        webServer = new WebServer(this, databaseManager, webConfig);
                        webServer.start();
                        startDataSyncTask();
                    }
                } else {
                    getLogger().severe("Failed to initialize database!");
                }
            });
        } catch (Exception e) {
            getLogger().severe("Failed to initialize web expansion: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Saves data.yml first, so holdings are written before the web side stops. Each web part is
     * stopped only if it was created.
     */
    @Override
    public void onDisable() {
        saveDataConfig();
        if (webServer != null) webServer.stop();
        if (databaseManager != null) databaseManager.disconnect();
        getLogger().info("StockMart has been disabled!");
    }

    /**
     * Requires both the Vault plugin and a registered Economy provider; if either is missing, this
     * returns false and onEnable disables the plugin.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) return false;
        economy = rsp.getProvider();
        return economy != null;
    }

    /**
     * Creates an empty data.yml if it is absent. A creation failure is only logged, and loading
     * continues.
     */
    private void setupDataConfig() {
        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try { dataFile.createNewFile(); }
            catch (IOException e) { getLogger().severe("Could not create data.yml!"); e.printStackTrace(); }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Copies the bundled default on first run without overwriting a file that already exists.
     */
    private void setupWebConfig() {
        webConfigFile = new File(getDataFolder(), "web-config.yml");
        if (!webConfigFile.exists()) {
            saveResource("web-config.yml", false);
        }
        webConfig = YamlConfiguration.loadConfiguration(webConfigFile);
    }

    /**
     * Writes the whole data file. An IO failure is logged and the in-memory state is kept.
     */
    public void saveDataConfig() {
        try { dataConfig.save(dataFile); }
        catch (IOException e) { getLogger().severe("Could not save data.yml!"); e.printStackTrace(); }
    }

    // ═════════════════ WEB VERIFICATION ════════════════

    public void storeWebVerificationCode(String username, String code) {
        // Works only for an online player. The code is stored under the lower-cased name, shown in
        // chat, and removed after 6000 ticks, which is five minutes at 20 ticks per second. The
        // two-argument remove drops the entry only if it still holds this code, so a newer code
        // for the same player survives an older timer.
        Player player = getServer().getPlayer(username);
        if (player != null) {
            pendingVerifications.put(username.toLowerCase(), code);
            player.sendMessage(getMessage("web-verification-header"));
            player.sendMessage(getMessage("web-verification-code", "%code%", code));
            player.sendMessage(getMessage("web-verification-instructions"));
            player.sendMessage(getMessage("web-verification-expiry"));
            getServer().getScheduler().runTaskLater(this,
                    () -> pendingVerifications.remove(username.toLowerCase(), code), 6000L);
        }
    }

    // ═════════════════ WEB METHODS ═════════════════════

    public void initiateWebVerification(String username) {
        // Runs off the main thread because join below waits for the database. The code comes from
        // the database manager when one exists. If there is no manager, or the call fails or
        // returns null, a random eight-digit code is used instead.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            Player player = getServer().getPlayer(username);
            if (player == null) return;

            String stored = databaseManager == null ? null : databaseManager
                    .generateVerificationCode(player.getUniqueId().toString(), username).exceptionally(e -> null).join();
            // nextInt(90000000) gives 0 to 89999999, and adding 10000000 keeps every fallback code
            // at exactly eight digits, from 10000000 to 99999999.
            String code = stored != null ? stored : String.valueOf(new SecureRandom().nextInt(90000000) + 10000000);
            pendingVerifications.put(username.toLowerCase(), code);

            // Chat messages are sent back on the main thread.
            getServer().getScheduler().runTask(this, () -> {
                player.sendMessage(getMessage("web-verification-header"));
                player.sendMessage(getMessage("web-verification-code", "%code%", code));
                player.sendMessage(getMessage("web-verification-instructions"));
                player.sendMessage(getMessage("web-verification-expiry"));
            });

            // Applies the same five-minute expiry as storeWebVerificationCode and removes only
            // this code.
            getServer().getScheduler().runTaskLater(this,
                    () -> pendingVerifications.remove(username.toLowerCase(), code), 6000L);
        });
    }

    /**
     * Returns true as soon as the code matches and the player is online, before the database
     * answers. The database result only decides which chat message the player gets and whether the
     * pending code is cleared. A false return means a wrong or expired code, or an offline player.
     * The password is stored as a freshly salted hash from hashPassword.
     */
    public boolean verifyWebAccount(String playerName, String code, String password) {
        String storedCode = pendingVerifications.get(playerName.toLowerCase());
        if (storedCode != null && storedCode.equals(code)) {
            Player player = getServer().getPlayer(playerName);
            if (player == null) return false;
            String passwordHash = hashPassword(password);
            databaseManager.verifyAccount(player.getUniqueId().toString(), code, passwordHash)
                    .thenAccept(success -> getServer().getScheduler().runTask(this, () -> {
                        if (success) {
                            pendingVerifications.remove(playerName.toLowerCase());
                            player.sendMessage(getMessage("web-verification-success"));
                        } else {
                            player.sendMessage(getMessage("web-verification-failed"));
                        }
                    }));
            return true;
        }
        return false;
    }

    /**
     * Builds the data the web side shows for any player, online or not. An unknown player gets the
     * same three keys with an empty list and a zero total. Only positive holdings of symbols still
     * in cryptoMap are listed, each valued at the current price; for example, 2 units at 150 add
     * 300 to totalValue.
     */
    public Map<String, Object> getWebPortfolio(String username) {
        Map<String, Object> portfolio = new HashMap<>();
        OfflinePlayer player = getServer().getOfflinePlayer(username);
        if (!player.hasPlayedBefore()) {
            portfolio.put("holdings", new ArrayList<>());
            portfolio.put("totalValue", 0.0);
            portfolio.put("username", username);
            return portfolio;
        }

        String playerUUID = player.getUniqueId().toString();
        double totalValue = 0;
        List<Map<String, Object>> holdings = new ArrayList<>();

        // A player with no trades yet has no section, so contains is checked before
        // getConfigurationSection is called.
        if (dataConfig.contains("players." + playerUUID)) {
            for (String symbol : dataConfig.getConfigurationSection("players." + playerUUID).getKeys(false)) {
                double amount = dataConfig.getDouble("players." + playerUUID + "." + symbol);
                if (amount > 0) {
                    CryptoCurrency crypto = cryptoMap.get(symbol);
                    if (crypto != null) {
                        double value = amount * crypto.getPrice();
                        totalValue += value;
                        Map<String, Object> holding = new HashMap<>();
                        holding.put("symbol", symbol);
                        holding.put("name", crypto.getName());
                        holding.put("amount", amount);
                        holding.put("price", crypto.getPrice());
                        holding.put("value", value);
                        holding.put("icon", crypto.getIcon().name());
                        holdings.add(holding);
                    }
                }
            }
        }

        portfolio.put("holdings", holdings);
        portfolio.put("totalValue", totalValue);
        portfolio.put("username", username);
        return portfolio;
    }

    /**
     * Web counterpart of buyCrypto and sellCrypto, with the same checks and pricing. It reports
     * through a success/message map instead of chat, and it needs the player online for the
     * economy calls. type is matched ignoring case; anything other than buy or sell fails without
     * changes.
     */
    public Map<String, Object> executeWebTrade(String username, String symbol, String type, double amount) {
        Map<String, Object> result = new HashMap<>();
        Player player = getServer().getPlayer(username);
        if (player == null) {
            result.put("success", false);
            result.put("message", "Player not online");
            return result;
        }
        if (!isValidTradeAmount(amount)) {
            result.put("success", false);
            result.put("message", "Invalid amount");
            return result;
        }
        CryptoCurrency crypto = cryptoMap.get(symbol);
        if (crypto == null) {
            result.put("success", false);
            result.put("message", "Cryptocurrency not found");
            return result;
        }
        // Custom entries can be switched off; built-in entries have no such flag and stay
        // tradable.
        if (dataConfig.contains("custom_crypto." + symbol) && !dataConfig.getBoolean("custom_crypto." + symbol + ".enabled", true)) {
            result.put("success", false);
            result.put("message", "Trading for " + crypto.getName() + " is currently disabled");
            return result;
        }
        double oldPrice = crypto.getPrice();
        double impact = priceImpact(amount);
        if ("buy".equalsIgnoreCase(type)) {
            // Buyers pay the average of the old and new price plus the spread. For example, 10
            // units at 100 give impact 0.01 and a cost of 10 × 100 × 1.005 × 1.005 = 1010.025,
            // after which the price rises to 101.
            double cost = amount * oldPrice * (1.0 + impact / 2.0) * (1.0 + TRADE_SPREAD);
            if (economy.getBalance(player) < cost) {
                result.put("success", false);
                result.put("message", "Insufficient funds! You need " + formatBalance(cost));
                return result;
            }
            // Money is taken before holdings and price change, and all of it happens after the
            // balance check.
            economy.withdrawPlayer(player, cost);
            String path = "players." + player.getUniqueId() + "." + symbol;
            dataConfig.set(path, dataConfig.getDouble(path, 0) + amount);
            crypto.setPrice(oldPrice * (1.0 + impact));
            dataConfig.set("crypto." + symbol + ".price", crypto.getPrice());
            saveDataConfig();
            result.put("success", true);
            result.put("message", "Successfully bought " + df.format(amount) + " " + symbol + " for " + formatBalance(cost));
        } else if ("sell".equalsIgnoreCase(type)) {
            String path = "players." + player.getUniqueId() + "." + symbol;
            double current = dataConfig.getDouble(path, 0);
            if (current < amount) {
                result.put("success", false);
                result.put("message", "You don't have enough " + symbol + "! You only have " + df.format(current));
                return result;
            }
            // Mirrors the buy formula: 10 units at 100 return 10 × 100 × 0.995 × 0.995 = 990.025,
            // and the price drops to 99.
            double value = amount * oldPrice * (1.0 - impact / 2.0) * (1.0 - TRADE_SPREAD);
            double remaining = current - amount;
            // Setting null removes the key, so a fully sold position leaves no zero entry behind.
            dataConfig.set(path, remaining <= 0 ? null : remaining);
            // The price never goes below 0.001, however large the sale.
            crypto.setPrice(Math.max(0.001, oldPrice * (1.0 - impact)));
            dataConfig.set("crypto." + symbol + ".price", crypto.getPrice());
            saveDataConfig();
            // Holdings are cut and saved before the payout.
            economy.depositPlayer(player, value);
            result.put("success", true);
            result.put("message", "Successfully sold " + df.format(amount) + " " + symbol + " for " + formatBalance(value));
        } else {
            result.put("success", false);
            result.put("message", "Invalid trade type");
        }
        return result;
    }

    /**
     * Returns 0 for players who never joined and when no economy was found.
     */
    public double getPlayerBalance(String username) {
        OfflinePlayer player = getServer().getOfflinePlayer(username);
        if (player.hasPlayedBefore() && economy != null) {
            return economy.getBalance(player);
        }
        return 0;
    }

    // ═════════════════ Data Sync ═══════════════════════

    private void startDataSyncTask() {
        // Auto-sync is on by default. The interval is given in minutes and converted to ticks: the
        // default of 1 gives 1 × 20 × 60 = 1200 ticks, and the first run comes one second after
        // start.
        if (!config.getBoolean("web-expansion.auto-sync", true)) return;
        int syncInterval = config.getInt("web-expansion.sync-interval", 1) * 20 * 60;
        new BukkitRunnable() {
            @Override public void run() { syncDataToWeb(); }
        }.runTaskTimer(this, 20L, syncInterval);
    }

    /**
     * Pushes each entry's current state plus one history point per run, then each player's
     * positive holdings. Players whose holdings are all zero or below are skipped. Returns early
     * if the database was never created.
     */
    private void syncDataToWeb() {
        if (databaseManager == null) return;
        for (CryptoCurrency crypto : cryptoMap.values()) {
            boolean isCustom = dataConfig.contains("custom_crypto." + crypto.getSymbol());
            databaseManager.syncCryptocurrency(crypto.getSymbol(), crypto.getName(),
                    crypto.getPrice(), crypto.getIcon().name(), isCustom);
            databaseManager.addPriceHistory(crypto.getSymbol(), crypto.getPrice());
        }
        if (dataConfig.contains("players")) {
            for (String playerUUID : dataConfig.getConfigurationSection("players").getKeys(false)) {
                Map<String, Double> portfolio = new HashMap<>();
                for (String symbol : dataConfig.getConfigurationSection("players." + playerUUID).getKeys(false)) {
                    double amount = dataConfig.getDouble("players." + playerUUID + "." + symbol);
                    if (amount > 0) portfolio.put(symbol, amount);
                }
                if (!portfolio.isEmpty()) {
                    databaseManager.syncUserPortfolio(playerUUID, portfolio);
                }
            }
        }
    }

    // ═════════════════ Crypto Management ═══════════════

    private void loadCryptoCurrencies() {
        // The initialized flag separates a first start from later ones. Later starts rebuild
        // entries from the crypto section, skipping symbols that also have a custom_crypto section
        // because loadCustomCryptoCurrencies loads those. A first start seeds the built-in list
        // through createCrypto and saves once at the end.
        if (dataConfig.getBoolean("initialized", false)) {
            if (dataConfig.contains("crypto")) {
                for (String symbol : dataConfig.getConfigurationSection("crypto").getKeys(false)) {
                    if (dataConfig.contains("custom_crypto." + symbol)) continue;
                    String path = "crypto." + symbol;
                    String name = dataConfig.getString(path + ".name", symbol);
                    Material icon;
                    try {
                        // A stored icon name that is not a Material falls back to a gold ingot
                        // instead of stopping the load.
                        icon = Material.valueOf(dataConfig.getString(path + ".icon", "GOLD_INGOT"));
                    } catch (IllegalArgumentException e) {
                        icon = Material.GOLD_INGOT;
                    }
                    // A missing price defaults to 1.
                    double price = dataConfig.getDouble(path + ".price", 1);
                    CryptoCurrency crypto = new CryptoCurrency(name, symbol, price, icon);
                    if (dataConfig.contains(path + ".history"))
                        crypto.setHistory(new ArrayList<>(dataConfig.getDoubleList(path + ".history")));
                    cryptoMap.put(symbol, crypto);
                }
            }
        } else {
            // Each seed gives a name, symbol, starting price and menu icon; createCrypto keeps any
            // price already stored for that symbol.
            createCrypto("Bitcoin", "BTC", 50000, Material.GOLD_INGOT);
            createCrypto("Ethereum", "ETH", 3000, Material.DIAMOND);
            createCrypto("Binance Coin", "BNB", 400, Material.GOLD_NUGGET);
            createCrypto("Cardano", "ADA", 2.5, Material.EMERALD);
            createCrypto("Solana", "SOL", 150, Material.SUNFLOWER);
            createCrypto("XRP", "XRP", 1.2, Material.INK_SAC);
            createCrypto("Polkadot", "DOT", 30, Material.PINK_DYE);
            createCrypto("Dogecoin", "DOGE", 0.25, Material.BONE);
            createCrypto("Avalanche", "AVAX", 70, Material.REDSTONE);
            createCrypto("Terra", "LUNA", 40, Material.ENDER_PEARL);
            createCrypto("Chainlink", "LINK", 25, Material.IRON_TRAPDOOR);
            createCrypto("Litecoin", "LTC", 180, Material.IRON_INGOT);
            createCrypto("Bitcoin Cash", "BCH", 550, Material.GOLD_BLOCK);
            createCrypto("Algorand", "ALGO", 1.8, Material.COMPASS);
            createCrypto("Stellar", "XLM", 0.35, Material.NETHER_STAR);
            createCrypto("Internet Computer", "ICP", 45, Material.OBSERVER);
            createCrypto("VeChain", "VET", 0.12, Material.MINECART);
            createCrypto("Filecoin", "FIL", 70, Material.BOOK);
            createCrypto("Tron", "TRX", 0.09, Material.REDSTONE_TORCH);
            createCrypto("Ethereum Classic", "ETC", 55, Material.EMERALD_BLOCK);
            createCrypto("Theta", "THETA", 6.5, Material.ENDER_EYE);
            createCrypto("Monero", "XMR", 250, Material.REDSTONE_BLOCK);
            createCrypto("Cosmos", "ATOM", 20, Material.END_CRYSTAL);
            createCrypto("Tezos", "XTZ", 6, Material.CLOCK);
            createCrypto("Aave", "AAVE", 300, Material.GHAST_TEAR);
            createCrypto("Neo", "NEO", 45, Material.EMERALD);
            createCrypto("Maker", "MKR", 3000, Material.ANVIL);
            createCrypto("Elrond", "EGLD", 250, Material.GOLD_BLOCK);
            createCrypto("Kusama", "KSM", 350, Material.MAGMA_CREAM);
            createCrypto("Dash", "DASH", 200, Material.FEATHER);
            createCrypto("Compound", "COMP", 400, Material.BREWING_STAND);
            createCrypto("Zcash", "ZEC", 150, Material.QUARTZ);
            createCrypto("Decred", "DCR", 130, Material.DIAMOND_BLOCK);
            createCrypto("Waves", "WAVES", 25, Material.WATER_BUCKET);
            createCrypto("Enjin Coin", "ENJ", 1.8, Material.SHIELD);
            createCrypto("Stacks", "STX", 2, Material.LADDER);
            createCrypto("Chiliz", "CHZ", 0.3, Material.MAGMA_BLOCK);
            createCrypto("Zilliqa", "ZIL", 0.1, Material.PRISMARINE_SHARD);
            createCrypto("Flow", "FLOW", 20, Material.NAUTILUS_SHELL);
            createCrypto("Harmony", "ONE", 0.15, Material.NOTE_BLOCK);
            createCrypto("NEM", "XEM", 0.18, Material.SLIME_BALL);
            createCrypto("IoTeX", "IOTX", 0.06, Material.REPEATER);
            createCrypto("Qtum", "QTUM", 13, Material.COMPARATOR);
            createCrypto("Ontology", "ONT", 1, Material.DISPENSER);
            createCrypto("Helium", "HNT", 20, Material.FIRE_CHARGE);
            createCrypto("NEAR Protocol", "NEAR", 8, Material.CONDUIT);
            createCrypto("Ravencoin", "RVN", 0.12, Material.COAL);
            createCrypto("Bitcoin SV", "BSV", 150, Material.GOLD_ORE);
            createCrypto("Holo", "HOT", 0.01, Material.GRAY_STAINED_GLASS_PANE);
            createCrypto("Basic Attention", "BAT", 0.75, Material.SPECTRAL_ARROW);
            // Marks the data file so that the seed list is not applied again on the next start.
            dataConfig.set("initialized", true);
            saveDataConfig();
        }
    }

    /**
     * Builds one built-in entry. A stored price and history take precedence over the given
     * starting price; otherwise the price is written and the history starts as five copies of it.
     * Name and icon are always rewritten. It does not save; the caller does.
     */
    private void createCrypto(String name, String symbol, double price, Material icon) {
        CryptoCurrency crypto = new CryptoCurrency(name, symbol, price, icon);
        String path = "crypto." + symbol;
        if (dataConfig.contains(path + ".price")) {
            crypto.setPrice(dataConfig.getDouble(path + ".price"));
            if (dataConfig.contains(path + ".history"))
                crypto.setHistory(new ArrayList<>(dataConfig.getDoubleList(path + ".history")));
        } else {
            dataConfig.set(path + ".price", price);
            List<Double> init = new ArrayList<>(Arrays.asList(price, price, price, price, price));
            dataConfig.set(path + ".history", init);
            crypto.setHistory(init);
        }
        dataConfig.set(path + ".name", name);
        dataConfig.set(path + ".icon", icon.name());
        cryptoMap.put(symbol, crypto);
    }

    /**
     * Adds or replaces a custom entry. Metadata goes under custom_crypto.<symbol>, including the
     * enabled flag and the creation time in milliseconds. The live price and history go under
     * crypto.<symbol>, as for built-in entries, and that is where reloadCustomCrypto and trades
     * read the price. Saves immediately.
     */
    public void createCustomCrypto(String name, String symbol, double price, Material icon) {
        CryptoCurrency crypto = new CryptoCurrency(name, symbol, price, icon);
        String customPath = "custom_crypto." + symbol;
        dataConfig.set(customPath + ".name", name);
        dataConfig.set(customPath + ".price", price);
        dataConfig.set(customPath + ".icon", icon.name());
        dataConfig.set(customPath + ".enabled", true);
        dataConfig.set(customPath + ".created", System.currentTimeMillis());
        String path = "crypto." + symbol;
        dataConfig.set(path + ".price", price);
        List<Double> init = new ArrayList<>(Arrays.asList(price, price, price, price, price));
        dataConfig.set(path + ".history", init);
        crypto.setHistory(init);
        saveDataConfig();
        cryptoMap.put(symbol, crypto);
    }

    /**
     * Rebuilds one custom entry from disk and replaces whatever the map held for that symbol. Name
     * and icon come from custom_crypto, but the price comes from crypto.<symbol>.price, the value
     * that trades and updates keep current; if that key is absent, getDouble gives 0. An unknown
     * icon name falls back to emerald.
     */
    public void reloadCustomCrypto(String symbol) {
        if (!dataConfig.contains("custom_crypto." + symbol)) return;
        String customPath = "custom_crypto." + symbol;
        String name = dataConfig.getString(customPath + ".name");
        double price = dataConfig.getDouble("crypto." + symbol + ".price");
        Material icon;
        try {
            icon = Material.valueOf(dataConfig.getString(customPath + ".icon", "EMERALD"));
        } catch (IllegalArgumentException e) {
            icon = Material.EMERALD;
        }
        CryptoCurrency crypto = new CryptoCurrency(name, symbol, price, icon);
        if (dataConfig.contains("crypto." + symbol + ".history"))
            crypto.setHistory(new ArrayList<>(dataConfig.getDoubleList("crypto." + symbol + ".history")));
        cryptoMap.put(symbol, crypto);
    }

    /**
     * Runs after the built-in load, so a custom entry replaces a built-in one with the same
     * symbol.
     */
    private void loadCustomCryptoCurrencies() {
        if (!dataConfig.contains("custom_crypto")) return;
        for (String symbol : dataConfig.getConfigurationSection("custom_crypto").getKeys(false)) {
            reloadCustomCrypto(symbol);
        }
    }

    // ═════════════════ Price Updates ═══════════════════

    private void startPriceUpdateTask() {
        // Price drift runs every 6000 ticks, which is five minutes at 20 ticks per second; the
        // first run comes after one period.
        new BukkitRunnable() {
            @Override public void run() { updatePrices(); }
        }.runTaskTimer(this, 6000L, 6000L);
    }

    /**
     * Moves each price by a uniform random change in [-3%, +3%) and floors it at 0.001; for
     * example, a price of 100 with a change of 1.5 becomes 101.5. History keeps at most 30 points
     * by dropping the oldest before appending. All changes are saved once, after the loop.
     */
    private void updatePrices() {
        Random rand = new Random();
        for (CryptoCurrency crypto : cryptoMap.values()) {
            double changePercent = (rand.nextDouble() * 6 - 3);
            double newPrice = Math.max(0.001, crypto.getPrice() * (1 + changePercent / 100));
            List<Double> history = crypto.getHistory();
            if (history.size() >= 30) history.remove(0);
            history.add(newPrice);
            crypto.setPrice(newPrice);
            crypto.setHistory(history);
            String path = "crypto." + crypto.getSymbol();
            dataConfig.set(path + ".price", newPrice);
            dataConfig.set(path + ".history", history);
        }
        saveDataConfig();
    }

    // ═════════════════ GUIs (PAPI-aware) ═══════════════

    private String getGUITitle() {
        // Supplies the market title base. onInventoryClick recognizes market menus by this prefix
        // after stripping colors, because a page suffix follows it.
        return ChatColor.translateAlternateColorCodes('&',
                config.getString("gui.market-title", "&6StockMart - Crypto Exchange"));
    }

    /**
     * Supplies the portfolio title, which is recognized by exact match after stripping colors.
     */
    private String getPortfolioTitle() {
        return ChatColor.translateAlternateColorCodes('&',
                config.getString("gui.portfolio-title", "&6StockMart - Your Portfolio"));
    }

    /**
     * A per-symbol title takes precedence over the configured default, which takes precedence over
     * the built-in one. %name% and %symbol% are replaced before placeholders and colors are
     * applied.
     */
    private String getBuySellTitle(Player player, CryptoCurrency crypto) {
        String raw = config.getString(
                "gui.buy-menu-title." + crypto.getSymbol(),
                config.getString("gui.buy-menu-title-default", "&f/SHOP &7- BUYING &6%name%"));
        return applyPapi(player,
                raw.replace("%name%", crypto.getName())
                        .replace("%symbol%", crypto.getSymbol()));
    }

    /**
     * An invalid configured material falls back to gray glass panes.
     */
    private Material getFillerMaterial() {
        try {
            return Material.valueOf(config.getString("gui.filler-material", "GRAY_STAINED_GLASS_PANE"));
        } catch (IllegalArgumentException e) {
            return Material.GRAY_STAINED_GLASS_PANE;
        }
    }

    /**
     * The blank display name gives fillers an empty tooltip, and the click handlers detect fillers
     * by comparing against a fresh copy with isSimilar.
     */
    private ItemStack makeFiller() {
        ItemStack filler = new ItemStack(getFillerMaterial());
        ItemMeta m = filler.getItemMeta();
        m.setDisplayName(" ");
        filler.setItemMeta(m);
        return filler;
    }

    /**
     * Lists enabled entries, meaning all built-ins plus custom entries whose flag is not false, in
     * pages of 45. The requested page is clamped to the valid range, so an out-of-range page lands
     * on the first or last page. The page number is written into the title, where the click
     * handler reads it back.
     */
    public void openStockMarketGUI(Player player, int page) {
        List<CryptoCurrency> enabled = new ArrayList<>();
        for (CryptoCurrency crypto : cryptoMap.values()) {
            if (dataConfig.contains("custom_crypto." + crypto.getSymbol())) {
                if (dataConfig.getBoolean("custom_crypto." + crypto.getSymbol() + ".enabled", true))
                    enabled.add(crypto);
            } else {
                enabled.add(crypto);
            }
        }

        // For example, 50 entries give ceil(50 / 45) = 2 pages, and no entries still give one
        // page.
        int totalPages = Math.max(1, (int) Math.ceil(enabled.size() / (double) MAX_PER_PAGE));
        page = Math.max(1, Math.min(page, totalPages));

        String title = getGUITitle() + " (Page " + page + "/" + totalPages + ")";
        // A 54-slot inventory is six rows. No holder is given, so clicks are matched by title
        // alone.
        Inventory gui = Bukkit.createInventory(null, 54, title);

        ItemStack filler = makeFiller();
        // Fills every slot first, so unused slots show the filler instead of staying empty.
        for (int i = 0; i < 54; i++) gui.setItem(i, filler);

        int start = (page - 1) * MAX_PER_PAGE;
        int end = Math.min(start + MAX_PER_PAGE, enabled.size());
        int slot = 0;
        for (int i = start; i < end; i++) {
            CryptoCurrency crypto = enabled.get(i);
            ItemStack item = new ItemStack(crypto.getIcon());
            ItemMeta meta = item.getItemMeta();

            // The "Name (SYMBOL)" format is how the click handlers recover the symbol, from
            // between the first pair of parentheses.
            String dn = ChatColor.GOLD + crypto.getName() + " (" + crypto.getSymbol() + ")";
            if (dataConfig.contains("custom_crypto." + crypto.getSymbol()))
                dn += ChatColor.GRAY + " [Custom]";
            meta.setDisplayName(dn);

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.WHITE + "Price: " + ChatColor.GREEN + formatBalance(crypto.getPrice()));
            lore.add(" ");
            lore.add(ChatColor.YELLOW + "Click to open trading menu");
            meta.setLore(lore);
            item.setItemMeta(meta);
            gui.setItem(slot++, item);
        }

        // Arrows appear only where a page exists in that direction; the portfolio book sits in the
        // middle of the bottom row.
        if (page > 1) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta m = prev.getItemMeta();
            m.setDisplayName(ChatColor.YELLOW + "Previous Page");
            prev.setItemMeta(m); gui.setItem(45, prev);
        }
        if (page < totalPages) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta m = next.getItemMeta();
            m.setDisplayName(ChatColor.YELLOW + "Next Page");
            next.setItemMeta(m); gui.setItem(53, next);
        }

        ItemStack portfolio = new ItemStack(Material.BOOK);
        ItemMeta pm = portfolio.getItemMeta();
        pm.setDisplayName(ChatColor.GREEN + "View Your Portfolio");
        portfolio.setItemMeta(pm); gui.setItem(49, portfolio);

        player.openInventory(gui);
    }

    /**
     * Shows each positive holding in map order starting at slot 0, with the total value and
     * balance at slot 49 and a back button at slot 45. Entries the player does not hold are
     * skipped.
     */
    public void openPortfolioGUI(Player player) {
        Inventory gui = Bukkit.createInventory(null, 54, getPortfolioTitle());
        ItemStack filler = makeFiller();
        for (int i = 0; i < 54; i++) gui.setItem(i, filler);

        String playerUUID = player.getUniqueId().toString();
        int slot = 0; double totalValue = 0;
        for (CryptoCurrency crypto : cryptoMap.values()) {
            String path = "players." + playerUUID + "." + crypto.getSymbol();
            if (dataConfig.contains(path)) {
                double amount = dataConfig.getDouble(path);
                if (amount > 0) {
                    double value = amount * crypto.getPrice();
                    totalValue += value;
                    ItemStack item = new ItemStack(crypto.getIcon());
                    ItemMeta meta = item.getItemMeta();
                    String dn = ChatColor.GOLD + crypto.getName() + " (" + crypto.getSymbol() + ")";
                    if (dataConfig.contains("custom_crypto." + crypto.getSymbol()))
                        dn += ChatColor.GRAY + " [Custom]";
                    meta.setDisplayName(dn);
                    List<String> lore = new ArrayList<>();
                    lore.add(ChatColor.WHITE + "Amount: " + ChatColor.AQUA + df.format(amount));
                    lore.add(ChatColor.WHITE + "Price:  " + ChatColor.GREEN + formatBalance(crypto.getPrice()));
                    lore.add(ChatColor.WHITE + "Value:  " + ChatColor.YELLOW + formatBalance(value));
                    meta.setLore(lore); item.setItemMeta(meta); gui.setItem(slot++, item);
                }
            }
        }

        ItemStack total = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta tm = total.getItemMeta();
        tm.setDisplayName(ChatColor.GREEN + "Total Portfolio Value");
        List<String> tl = new ArrayList<>();
        tl.add(ChatColor.WHITE + "Value:   " + ChatColor.GOLD + formatBalance(totalValue));
        tl.add(ChatColor.WHITE + "Balance: " + ChatColor.GOLD + formatBalance(economy.getBalance(player)));
        tm.setLore(tl); total.setItemMeta(tm); gui.setItem(49, total);

        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta bm = back.getItemMeta();
        bm.setDisplayName(ChatColor.RED + "Back to Market");
        back.setItemMeta(bm); gui.setItem(45, back);

        player.openInventory(gui);
    }

    // ═════════════════ BUY/SELL GUI (36-slot) ═════════

    public void openBuySellGUI(Player player, String symbol) {
        // An unknown symbol only produces a message, because the menu needs a live entry for its
        // price.
        CryptoCurrency crypto = cryptoMap.get(symbol);
        if (crypto == null) {
            player.sendMessage(getMessage("crypto-not-found", "%symbol%", symbol));
            return;
        }

        String title = getBuySellTitle(player, crypto);
        Inventory gui = Bukkit.createInventory(null, 36, title);

        ItemStack filler = makeFiller();
        for (int i = 0; i < 36; i++) gui.setItem(i, filler);

        String playerUUID = player.getUniqueId().toString();
        // Owned amount and balance are read when the menu opens; trades reopen the menu to refresh
        // them.
        double owned = dataConfig.getDouble("players." + playerUUID + "." + symbol, 0);
        double balance = economy.getBalance(player);

        ItemStack info = new ItemStack(crypto.getIcon());
        ItemMeta im = info.getItemMeta();
        String dn = ChatColor.GOLD + crypto.getName() + ChatColor.GRAY + " (" + symbol + ")";
        if (dataConfig.contains("custom_crypto." + symbol)) dn += ChatColor.DARK_GRAY + " [Custom]";
        im.setDisplayName(dn);
        List<String> il = new ArrayList<>();
        il.add(ChatColor.WHITE + "Price:   " + ChatColor.GREEN + formatBalance(crypto.getPrice()));
        il.add(ChatColor.WHITE + "Owned:   " + ChatColor.AQUA  + df.format(owned));
        il.add(ChatColor.WHITE + "Value:   " + ChatColor.YELLOW + formatBalance(owned * crypto.getPrice()));
        il.add(ChatColor.WHITE + "Balance: " + ChatColor.GOLD  + formatBalance(balance));
        im.setLore(il); info.setItemMeta(im);
        gui.setItem(4, info);

        // First row: info sits at slot 4, sells fan out to the left (0.01 at slot 3 to 10 at slot
        // 0) and buys to the right (0.01 at slot 5 to 10 at slot 8), so the smallest amounts sit
        // next to the info item.
        double[] row0 = {0.01, 0.1, 1, 10};
        for (int i = 0; i < row0.length; i++) {
            gui.setItem(3 - i, makeSellButton(crypto, row0[i]));
            gui.setItem(5 + i, makeBuyButton (crypto, row0[i]));
        }

        // Second row: 100, 1000 and 10000 appear as sells at slots 9 to 11 and as buys at slots 17
        // down to 15; the barrier at slot 22 returns to the market.
        double[] row1 = {100, 1000, 10000};
        for (int i = 0; i < row1.length; i++) {
            gui.setItem(9  + i, makeSellButton(crypto, row1[i]));
            gui.setItem(17 - i, makeBuyButton (crypto, row1[i]));
        }

        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta bm = back.getItemMeta();
        bm.setDisplayName(ChatColor.RED + "Back to Market");
        back.setItemMeta(bm); gui.setItem(22, back);

        player.openInventory(gui);
    }

    /**
     * handleBuySellGUIClick parses the display name "SELL <amount> <symbol>" back, so its three
     * space-separated words must stay in this order. The lore shows the amount times the current
     * price, without impact or spread.
     */
    private ItemStack makeSellButton(CryptoCurrency crypto, double amount) {
        ItemStack item = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "SELL " + formatTierAmount(amount) + " " + crypto.getSymbol());
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY  + "You receive: " + ChatColor.GREEN + formatBalance(amount * crypto.getPrice()));
        lore.add(" ");
        lore.add(ChatColor.YELLOW + "Left-Click to SELL");
        meta.setLore(lore); item.setItemMeta(meta); return item;
    }

    /**
     * Uses the same name layout as the sell button, starting with BUY. The cost in the lore is the
     * amount times the current price, without impact or spread.
     */
    private ItemStack makeBuyButton(CryptoCurrency crypto, double amount) {
        ItemStack item = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "BUY " + formatTierAmount(amount) + " " + crypto.getSymbol());
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY  + "Cost: " + ChatColor.RED + formatBalance(amount * crypto.getPrice()));
        lore.add(" ");
        lore.add(ChatColor.YELLOW + "Left-Click to BUY");
        meta.setLore(lore); item.setItemMeta(meta); return item;
    }

    /**
     * Labels tiers for button names: 10000 gives "10K", 1000 gives "1K", whole numbers such as 100
     * print without decimals, and fractional tiers go through df2 with at most two decimals.
     */
    private String formatTierAmount(double amount) {
        if (amount >= 10000) return "10K";
        if (amount >= 1000)  return "1K";
        if (amount % 1 == 0) return String.valueOf((int) amount);
        return df2.format(amount);
    }

    /**
     * Reverses formatTierAmount: a trailing K or k multiplies by 1000, so "10K" gives 10000.
     * Anything else goes to Double.parseDouble, which throws on text that is not a number.
     */
    private double parseTierAmount(String str) {
        if (str.endsWith("K") || str.endsWith("k"))
            return Double.parseDouble(str.substring(0, str.length() - 1)) * 1000;
        return Double.parseDouble(str);
    }

    /**
     * Impact is linear in the amount and capped: 10 units give 0.01, and 250 or more give 0.25.
     */
    private double priceImpact(double amount) {
        return Math.min(MAX_IMPACT, amount * IMPACT_PER_UNIT);
    }

    /**
     * Rejects zero, negative and infinite amounts; NaN fails too, because NaN > 0 is false.
     */
    private boolean isValidTradeAmount(double amount) {
        return amount > 0 && !Double.isInfinite(amount);
    }

    // ═════════════════ Buy / Sell Logic ════════════════

    public void buyCrypto(Player player, String symbol, double amount) {
        // Checks run in order (amount, symbol, enabled flag, balance), and each failure ends with
        // a message. Holdings are saved before the price moves. The price then rises by the full
        // impact, while the buyer paid only half of it, as in executeWebTrade.
        if (!isValidTradeAmount(amount)) { player.sendMessage(getMessage("invalid-amount")); return; }
        CryptoCurrency crypto = cryptoMap.get(symbol);
        if (crypto == null) { player.sendMessage(getMessage("crypto-not-found", "%symbol%", symbol)); return; }
        if (dataConfig.contains("custom_crypto." + symbol) && !dataConfig.getBoolean("custom_crypto." + symbol + ".enabled", true)) {
            player.sendMessage(getMessage("trading-disabled", "%name%", crypto.getName())); return;
        }

        double oldPrice = crypto.getPrice();
        double impact = priceImpact(amount);
        double cost = amount * oldPrice * (1.0 + impact / 2.0) * (1.0 + TRADE_SPREAD);

        if (economy.getBalance(player) < cost) {
            // substring(1) drops the leading "$" from formatBalance because the message templates
            // print their own dollar sign.
            player.sendMessage(getMessage("not-enough-money", "%cost%", formatBalance(cost).substring(1))); return;
        }

        economy.withdrawPlayer(player, cost);
        String path = "players." + player.getUniqueId() + "." + symbol;
        dataConfig.set(path, dataConfig.getDouble(path, 0) + amount);
        saveDataConfig();

        double newPrice = oldPrice * (1.0 + impact);
        crypto.setPrice(newPrice);
        dataConfig.set("crypto." + symbol + ".price", newPrice);
        saveDataConfig();

        player.sendMessage(getMessage("buy-success", "%amount%", df.format(amount), "%symbol%", symbol, "%cost%", formatBalance(cost).substring(1)));
    }

    /**
     * Follows the same order as buyCrypto, except that a holding check replaces the balance check
     * and the player is paid after the reduced holding is saved.
     */
    public void sellCrypto(Player player, String symbol, double amount) {
        if (!isValidTradeAmount(amount)) { player.sendMessage(getMessage("invalid-amount")); return; }
        CryptoCurrency crypto = cryptoMap.get(symbol);
        if (crypto == null) { player.sendMessage(getMessage("crypto-not-found", "%symbol%", symbol)); return; }
        if (dataConfig.contains("custom_crypto." + symbol) && !dataConfig.getBoolean("custom_crypto." + symbol + ".enabled", true)) {
            player.sendMessage(getMessage("trading-disabled", "%name%", crypto.getName())); return;
        }

        String path = "players." + player.getUniqueId() + "." + symbol;
        double current = dataConfig.getDouble(path, 0);
        if (current < amount) {
            player.sendMessage(getMessage("not-enough-crypto", "%symbol%", symbol, "%amount%", df.format(current))); return;
        }

        double oldPrice = crypto.getPrice();
        double impact = priceImpact(amount);
        double value = amount * oldPrice * (1.0 - impact / 2.0) * (1.0 - TRADE_SPREAD);
        // Clamps proceeds at zero.
        if (value < 0) value = 0;

        double remaining = current - amount;
        dataConfig.set(path, remaining <= 0 ? null : remaining);
        saveDataConfig();

        economy.depositPlayer(player, value);

        double newPrice = Math.max(0.001, oldPrice * (1.0 - impact));
        crypto.setPrice(newPrice);
        dataConfig.set("crypto." + symbol + ".price", newPrice);
        saveDataConfig();

        player.sendMessage(getMessage("sell-success", "%amount%", df.format(amount), "%symbol%", symbol, "%value%", formatBalance(value).substring(1)));
    }

    // ═════════════════ Inventory Click Handler ═════════

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Handles only player clicks in the three plugin menus; other inventories return
        // untouched. Titles are compared after stripping colors.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        String strippedTitle = ChatColor.stripColor(title);
        String guiBase = ChatColor.stripColor(getGUITitle());
        String portfolioBase = ChatColor.stripColor(getPortfolioTitle());

        boolean isMarket    = strippedTitle.startsWith(guiBase);
        boolean isPortfolio = strippedTitle.equals(portfolioBase);
        boolean isBuySell   = strippedTitle.startsWith(BUY_SELL_TITLE_PREFIX);

        if (!isMarket && !isPortfolio && !isBuySell) return;
        // Cancels every click in these menus, so no item can be taken or placed.
        event.setCancelled(true);
        // Clicks on empty slots are cancelled but go no further.
        if (event.getCurrentItem() == null) return;

        if      (isMarket)    handleMarketGUIClick(player, event);
        else if (isPortfolio) handlePortfolioGUIClick(player, event);
        else                  handleBuySellGUIClick(player, event);
    }

    /**
     * Arrows turn pages by reading the current page back out of the title, e.g. "... (Page 2/3)"
     * gives 2; a title that does not parse is ignored. Any other item with a parenthesis in its
     * name opens the buy/sell menu for the symbol between the first "(" and ")".
     */
    private void handleMarketGUIClick(Player player, InventoryClickEvent event) {
        ItemStack item = event.getCurrentItem();
        if (item == null || item.isSimilar(makeFiller())) return;

        if (item.getType() == Material.ARROW) {
            String name = item.getItemMeta().getDisplayName();
            try {
                int cur = Integer.parseInt(event.getView().getTitle().split("\\(Page ")[1].split("/")[0]);
                if      (name.equals(ChatColor.YELLOW + "Previous Page")) openStockMarketGUI(player, cur - 1);
                else if (name.equals(ChatColor.YELLOW + "Next Page"))     openStockMarketGUI(player, cur + 1);
            } catch (Exception ignored) {}
            return;
        }

        if (item.getType() == Material.BOOK
                && item.getItemMeta().getDisplayName().equals(ChatColor.GREEN + "View Your Portfolio")) {
            openPortfolioGUI(player);
            return;
        }

        if (item.getItemMeta() != null && item.getItemMeta().getDisplayName().contains("(")) {
            String symbol = item.getItemMeta().getDisplayName().split("\\(")[1].split("\\)")[0];
            openBuySellGUI(player, symbol);
        }
    }

    /**
     * The barrier returns to page 1 of the market. Holding items open their buy/sell menu, with
     * the symbol read the same way as in the market handler.
     */
    private void handlePortfolioGUIClick(Player player, InventoryClickEvent event) {
        ItemStack item = event.getCurrentItem();
        if (item == null || item.isSimilar(makeFiller())) return;
        if (item.getType() == Material.BARRIER) { openStockMarketGUI(player, 1); return; }
        if (item.getItemMeta() != null && item.getItemMeta().getDisplayName().contains("(")) {
            String symbol = item.getItemMeta().getDisplayName().split("\\(")[1].split("\\)")[0];
            openBuySellGUI(player, symbol);
        }
    }

    /**
     * Buttons are told apart by material. A name such as "BUY 10K ABC" splits into action, amount
     * and symbol, which parse to 10000 units of ABC. After each trade attempt the menu reopens
     * with fresh numbers; parse errors are logged and reported as an invalid amount.
     */
    private void handleBuySellGUIClick(Player player, InventoryClickEvent event) {
        ItemStack item = event.getCurrentItem();
        if (item == null) return;
        Material mat = item.getType();

        if (mat == Material.BARRIER) { openStockMarketGUI(player, 1); return; }
        if (mat == getFillerMaterial()) return;

        String rawName = ChatColor.stripColor(item.getItemMeta().getDisplayName());

        if (mat == Material.GREEN_STAINED_GLASS_PANE) {
            String[] parts = rawName.split(" ");
            if (parts.length >= 3) {
                try {
                    double amount = parseTierAmount(parts[1]);
                    String symbol = parts[2];
                    buyCrypto(player, symbol, amount);
                    openBuySellGUI(player, symbol);
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Could not handle the click on " + rawName, e);
                    player.sendMessage(getMessage("invalid-amount"));
                }
            }
        } else if (mat == Material.RED_STAINED_GLASS_PANE) {
            String[] parts = rawName.split(" ");
            if (parts.length >= 3) {
                try {
                    double amount = parseTierAmount(parts[1]);
                    String symbol = parts[2];
                    sellCrypto(player, symbol, amount);
                    openBuySellGUI(player, symbol);
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Could not handle the click on " + rawName, e);
                    player.sendMessage(getMessage("invalid-amount"));
                }
            }
        }
    }

    // ═════════════════ Getters ═════════════════════════

    public Economy getEconomy() { return economy; }
    /**
     * These getters return the live data file and map, so changes made through them affect trading
     * directly.
     */
    public FileConfiguration getDataConfig() { return dataConfig; }
    public HashMap<String, CryptoCurrency> getCryptoMap() { return cryptoMap; }
    public boolean isPapiEnabled() { return papiEnabled; }

    /**
     * Hashes with a new random 16-byte salt on each call, so the same password gives a different
     * string every time; compare passwords with checkPassword.
     */
    public String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(password, salt);
    }

    /** Whether the password gives the stored hash, salted or, as older accounts hold it, bare SHA-256. */
    public boolean checkPassword(String password, String storedHash) {
        // The salt is the hex text before the first colon, and no colon means a bare hash.
        // Re-hashing with that salt rebuilds the full "salt:hash" string, so the two whole strings
        // can be compared. The salt part must be valid hex, or parseHex throws.
        int colon = storedHash.indexOf(':');
        String hash = hashPassword(password, colon < 0 ? null : HexFormat.of().parseHex(storedHash.substring(0, colon)));
        return MessageDigest.isEqual(hash.getBytes(), storedHash.getBytes());
    }

    /** PBKDF2 with the salt, as "salt:hash" in hex; with no salt, the bare SHA-256 hex. */
    private String hashPassword(String password, byte[] salt) {
        // PBKDF2 runs 600000 iterations for a 256-bit key, so the output is 32 bytes. With a
        // 16-byte salt, the result is 32 hex digits, a colon and 64 hex digits. Missing algorithms
        // surface as an unchecked exception.
        try {
            byte[] hash = salt == null ? MessageDigest.getInstance("SHA-256").digest(password.getBytes())
                    : SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                            .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 600000, 256)).getEncoded();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // toHexString drops a leading zero, so a byte of 0x0a becomes "a" and is padded to
                // "0a" to keep two digits per byte.
                String h = Integer.toHexString(0xff & b);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            // Only salted hashes carry the "salt:" prefix, and checkPassword relies on it to tell
            // the two forms apart.
            return salt == null ? sb.toString() : HexFormat.of().formatHex(salt) + ":" + sb;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Password hashing not available", e);
        }
    }

    // ═════════════════ CryptoCurrency DTO ══════════════

    public static class CryptoCurrency {
        /**
         * Name, symbol and icon are fixed; price and history change through their setters.
         */
        private final String name;
        private final String symbol;
        private double price;
        private final Material icon;
        /**
         * getHistory hands out this list itself, so updatePrices changes it in place, while
         * setHistory replaces the reference.
         */
        private List<Double> history = new ArrayList<>();

        public CryptoCurrency(String name, String symbol, double price, Material icon) {
            this.name = name; this.symbol = symbol; this.price = price; this.icon = icon;
        }
        public String getName() { return name; }
        public String getSymbol() { return symbol; }
        public double getPrice() { return price; }
        public void setPrice(double price) { this.price = price; }
        public Material getIcon() { return icon; }
        public List<Double> getHistory() { return history; }
        public void setHistory(List<Double> history) { this.history = history; }
    }
}
