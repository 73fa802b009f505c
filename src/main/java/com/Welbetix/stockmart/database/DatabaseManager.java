/*
 * Holds one SQLite connection for linked Minecraft accounts, web logins, currency listings, price
 * history and per-user holdings. initialize must complete with true before any other call, because
 * every query uses the connection it opens. Each public operation runs on CompletableFuture's
 * default async pool and shares that single connection. SQL errors are logged and turned into
 * false, null, a partial list or a failure map rather than an exceptional future. disconnect
 * closes the connection and nothing here reopens it.
 */
package com.Welbetix.stockmart.database;

import com.Welbetix.stockmart.StockMart;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;

public class DatabaseManager {

    private final StockMart plugin;
    /**
     * Stays null until initialize has run connect, then is shared by every async task.
     */
    private Connection connection;
    /**
     * Supplies "database.file", the location of the SQLite file.
     */
    private final FileConfiguration webConfig;

    public DatabaseManager(StockMart plugin, FileConfiguration webConfig) {
        this.plugin = plugin;
        this.webConfig = webConfig;
    }

    /**
     * Completes with false, after logging the cause, if either opening the file or creating the
     * tables throws.
     */
    public CompletableFuture<Boolean> initialize() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                connect();
                createTables();
                return true;
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to initialize database: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        });
    }

    private void connect() throws SQLException {
        // A relative path such as the default resolves against the server's working directory.
        String dbPath = webConfig.getString("database.file", "plugins/StockMart/stockmart.db");

        // Create directory if it doesn't exist
        File dbFile = new File(dbPath);
        // A bare file name has no parent directory, so there is nothing to create.
        if (dbFile.getParentFile() != null) {
            dbFile.getParentFile().mkdirs();
        }

        connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        plugin.getLogger().info("Connected to SQLite database successfully!");
    }

    private void createTables() throws SQLException {
        // Because of IF NOT EXISTS, an existing table is left as it is, so a column added here
        // won't appear in an already-created database file.
        String createUsersTable = """
            CREATE TABLE IF NOT EXISTS users (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                minecraft_uuid TEXT UNIQUE NOT NULL,
                minecraft_username TEXT NOT NULL,
                password_hash TEXT,
                verification_code TEXT,
                verified INTEGER DEFAULT 0,
                created_at DATETIME DEFAULT CURRENT_TIMESTAMP
            )
        """;

        // Times here are epoch milliseconds stored as INTEGER, unlike the DATETIME text columns in
        // the other tables.
        String createUserAuthTable = """
        CREATE TABLE IF NOT EXISTS user_auth (
            username TEXT PRIMARY KEY,
            password_hash TEXT NOT NULL,
            created_at INTEGER,
            last_login INTEGER
        )
    """;

        String createCryptosTable = """
            CREATE TABLE IF NOT EXISTS cryptocurrencies (
                symbol TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                price REAL NOT NULL,
                icon TEXT NOT NULL,
                is_custom INTEGER DEFAULT 0,
                enabled INTEGER DEFAULT 1,
                updated_at DATETIME DEFAULT CURRENT_TIMESTAMP
            )
        """;

        String createPriceHistoryTable = """
            CREATE TABLE IF NOT EXISTS price_history (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                symbol TEXT NOT NULL,
                price REAL NOT NULL,
                timestamp DATETIME DEFAULT CURRENT_TIMESTAMP
            )
        """;

        // The composite key allows one row per user and symbol.
        String createPortfoliosTable = """
            CREATE TABLE IF NOT EXISTS portfolios (
                user_id INTEGER,
                symbol TEXT,
                amount REAL DEFAULT 0,
                updated_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                PRIMARY KEY (user_id, symbol)
            )
        """;

        try (Statement stmt = connection.createStatement()) {
            stmt.execute(createUsersTable);
            stmt.execute(createUserAuthTable);
            stmt.execute(createCryptosTable);
            stmt.execute(createPriceHistoryTable);
            stmt.execute(createPortfoliosTable);
        }

        plugin.getLogger().info("Database tables created successfully!");
    }

    // User authentication methods
    public CompletableFuture<Boolean> setUserPassword(String username, String passwordHash) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // INSERT OR REPLACE rewrites the whole row, so created_at is reset to now on every
                // password change, not only the first.
                String sql = "INSERT OR REPLACE INTO user_auth (username, password_hash, created_at, last_login) VALUES (?, ?, ?, ?)";
                try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                    stmt.setString(1, username);
                    stmt.setString(2, passwordHash);
                    stmt.setLong(3, System.currentTimeMillis());
                    stmt.setLong(4, System.currentTimeMillis());
                    return stmt.executeUpdate() > 0;
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to set user password: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * The result map always holds "success" and "message". "firstTime" is added, as true, only
     * when no row exists for the username.
     */
    public CompletableFuture<Map<String, Object>> authenticateUser(String username, String password) {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, Object> result = new HashMap<>();

            try {
                // Check if user exists
                String checkSql = "SELECT password_hash FROM user_auth WHERE username = ?";
                try (PreparedStatement stmt = connection.prepareStatement(checkSql)) {
                    stmt.setString(1, username);
                    ResultSet rs = stmt.executeQuery();

                    if (rs.next()) {
                        // User exists, check password
                        String storedHash = rs.getString("password_hash");
                        // The stored hash holds its own salt, so the password is hashed again with it.
                        if (plugin.checkPassword(password, storedHash)) {
                            // Password correct, update last login
                            String updateSql = "UPDATE user_auth SET last_login = ? WHERE username = ?";
                            // last_login changes only after a correct password.
                            try (PreparedStatement updateStmt = connection.prepareStatement(updateSql)) {
                                updateStmt.setLong(1, System.currentTimeMillis());
                                updateStmt.setString(2, username);
                                updateStmt.executeUpdate();
                            }

                            result.put("success", true);
                            result.put("message", "Login successful");
                        } else {
                            result.put("success", false);
                            result.put("message", "Invalid password");
                        }
                    } else {
                        // User doesn't exist, need password creation
                        result.put("success", false);
                        result.put("message", "First time user - password setup required");
                        result.put("firstTime", true);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to authenticate user: " + e.getMessage());
                result.put("success", false);
                result.put("message", "Database error");
            }

            return result;
        });
    }

    // User management methods
    public CompletableFuture<String> generateVerificationCode(String minecraftUUID, String username) {
        return CompletableFuture.supplyAsync(() -> {
            // nextInt(90000000) yields 0 to 89,999,999, and adding 10,000,000 gives 10,000,000 to
            // 99,999,999, so the code always has eight digits.
            String code = String.valueOf(new SecureRandom().nextInt(90000000) + 10000000);

            try {
                // minecraft_uuid is UNIQUE, so a repeat request replaces the earlier row. The old
                // code stops matching, verified returns to 0, password_hash becomes null, and
                // AUTOINCREMENT assigns a new id.
                try (PreparedStatement stmt = connection.prepareStatement(
                        "INSERT OR REPLACE INTO users (minecraft_uuid, minecraft_username, verification_code, verified) VALUES (?, ?, ?, 0)")) {
                    stmt.setString(1, minecraftUUID);
                    stmt.setString(2, username);
                    stmt.setString(3, code);
                    stmt.executeUpdate();
                    return code;
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to generate verification code: " + e.getMessage());
                return null;
            }
        });
    }

    /**
     * The update matches only when both the UUID and the code agree, and clearing the code makes
     * it single-use. It returns false for a wrong code, an unknown UUID or an SQL error.
     */
    public CompletableFuture<Boolean> verifyAccount(String minecraftUUID, String code, String passwordHash) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                try (PreparedStatement stmt = connection.prepareStatement(
                        "UPDATE users SET verified = 1, password_hash = ?, verification_code = NULL WHERE minecraft_uuid = ? AND verification_code = ?")) {
                    stmt.setString(1, passwordHash);
                    stmt.setString(2, minecraftUUID);
                    stmt.setString(3, code);
                    return stmt.executeUpdate() > 0;
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to verify account: " + e.getMessage());
                return false;
            }
        });
    }

    // Cryptocurrency sync methods
    public CompletableFuture<Void> syncCryptocurrency(String symbol, String name, double price, String icon, boolean isCustom) {
        return CompletableFuture.runAsync(() -> {
            try (PreparedStatement stmt = connection.prepareStatement(
                    "INSERT OR REPLACE INTO cryptocurrencies (symbol, name, price, icon, is_custom, updated_at) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)")) {
                stmt.setString(1, symbol);
                stmt.setString(2, name);
                stmt.setDouble(3, price);
                stmt.setString(4, icon);
                stmt.setInt(5, isCustom ? 1 : 0);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to sync cryptocurrency " + symbol + ": " + e.getMessage());
            }
        });
    }

    public CompletableFuture<Void> addPriceHistory(String symbol, double price) {
        return CompletableFuture.runAsync(() -> {
            try (PreparedStatement stmt = connection.prepareStatement(
                    "INSERT INTO price_history (symbol, price) VALUES (?, ?)")) {
                stmt.setString(1, symbol);
                stmt.setDouble(2, price);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to add price history for " + symbol + ": " + e.getMessage());
            }
        });
    }

    public CompletableFuture<List<Map<String, Object>>> getPriceHistory(String symbol, String interval, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            // The clause comes only from fixed strings, so it is joined into the SQL while symbol
            // and limit are bound as parameters.
            String timeClause = getTimeClause(interval);

            // DESC with LIMIT keeps the newest points, up to limit of them.
            String query = "SELECT price, timestamp FROM price_history WHERE symbol = ? " + timeClause +
                    " ORDER BY timestamp DESC LIMIT ?";

            List<Map<String, Object>> history = new ArrayList<>();

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, symbol);
                stmt.setInt(2, limit);

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> point = new HashMap<>();
                        point.put("price", rs.getDouble("price"));
                        point.put("timestamp", rs.getString("timestamp"));
                        history.add(point);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get price history: " + e.getMessage());
            }

            // The list is reversed to run oldest first, so rows read as t5, t4, t3 are returned as
            // t3, t4, t5. After an SQL error, the list holds whatever rows were read before it.
            Collections.reverse(history);
            return history;
        });
    }

    // Portfolio sync methods
    public CompletableFuture<Void> syncUserPortfolio(String minecraftUUID, Map<String, Double> portfolio) {
        return CompletableFuture.runAsync(() -> {
            // One sync at a time on the shared connection, in one transaction, so a user's rows are
            // replaced whole or not at all.
            synchronized (connection) {
                try {
                    int userId = getUserId(minecraftUUID);
                    // For an unknown UUID, the stored portfolio is left unchanged and the method
                    // returns before the transaction starts. The finally block still restores
                    // auto-commit.
                    if (userId == -1) return;
                    // Turning off auto-commit makes the delete and all the inserts commit
                    // together.
                    connection.setAutoCommit(false);

                    // Clear existing portfolio
                    try (PreparedStatement deleteStmt = connection.prepareStatement(
                            "DELETE FROM portfolios WHERE user_id = ?")) {
                        deleteStmt.setInt(1, userId);
                        deleteStmt.executeUpdate();
                    }

                    // Add new portfolio entries
                    try (PreparedStatement insertStmt = connection.prepareStatement(
                            "INSERT INTO portfolios (user_id, symbol, amount) VALUES (?, ?, ?)")) {

                        for (Map.Entry<String, Double> entry : portfolio.entrySet()) {
                            // Zero and negative amounts are dropped, so after the delete only
                            // positive holdings remain.
                            if (entry.getValue() > 0) {
                                insertStmt.setInt(1, userId);
                                insertStmt.setString(2, entry.getKey());
                                insertStmt.setDouble(3, entry.getValue());
                                insertStmt.executeUpdate();
                            }
                        }
                    }
                    connection.commit();
                } catch (SQLException e) {
                    plugin.getLogger().severe("Failed to sync user portfolio: " + e.getMessage());
                    try {
                        connection.rollback();
                    } catch (SQLException ignored) {
                        // The transaction never began, so there is nothing to undo.
                    }
                } finally {
                    try {
                        connection.setAutoCommit(true);
                    } catch (SQLException ignored) {
                        // The connection is already closed.
                    }
                }
            }
        });
    }

    /**
     * Returns -1 when no row matches. AUTOINCREMENT ids start at 1, so -1 never collides with a
     * real id.
     */
    private int getUserId(String minecraftUUID) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT id FROM users WHERE minecraft_uuid = ?")) {
            stmt.setString(1, minecraftUUID);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("id");
                }
            }
        }
        return -1;
    }

    private String getTimeClause(String interval) {
        // The match ignores case, and "1m" means one month. Any other interval gives an empty
        // clause, meaning no time filter, so history is limited only by the row count.
        switch (interval.toLowerCase()) {
            case "1h": return "AND timestamp >= datetime('now', '-1 hour')";
            case "6h": return "AND timestamp >= datetime('now', '-6 hours')";
            case "12h": return "AND timestamp >= datetime('now', '-12 hours')";
            case "1d": return "AND timestamp >= datetime('now', '-1 day')";
            case "7d": return "AND timestamp >= datetime('now', '-7 days')";
            case "1m": return "AND timestamp >= datetime('now', '-1 month')";
            case "1y": return "AND timestamp >= datetime('now', '-1 year')";
            default: return "";
        }
    }

    /**
     * Does nothing if connect never ran or the connection is already closed, so a second call has
     * no effect.
     */
    public void disconnect() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("Database connection closed.");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error closing database connection: " + e.getMessage());
        }
    }
}
