/*
 * Checks the /webverify command against the plug-in's stored state. webverify runs the command and
 * takes the eight-digit code from the second chat line. usersRow reads the player's row straight
 * from the SQLite file. The tests compare both with plugin.pendingVerifications, check that
 * verifyWebAccount refuses another code and accepts the shown one, and check that the row is then
 * verified with no code.
 */
package com.Welbetix.stockmart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class WebVerifyTest extends HostTest {

    /** The code /webverify shows in chat. */
    String webverify() {
        type("/webverify");
        // Reading waits until all four chat lines have arrived, because the header comes first and
        // the code second.
        tickUntil(() -> chat().size() == 4);
        assertEquals("=== WEB VERIFICATION ===", chat().get(0));
        String code = chat().get(1).replace("Your verification code: ", "");
        assertTrue(code.matches("\\d{8}"), code);
        return code;
    }

    /** The users row of the player: its verification code and whether it is verified. */
    String usersRow() throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "stockmart.db"));
             PreparedStatement stmt = db.prepareStatement("SELECT verification_code, verified FROM users WHERE minecraft_uuid = ?")) {
            stmt.setString(1, player.getUniqueId().toString());
            ResultSet rs = stmt.executeQuery();
            // Gives "CODE FLAG", for example "12345678 0". A SQL NULL code reads as null and joins
            // as "null", and a missing row gives null.
            return rs.next() ? rs.getString(1) + " " + rs.getInt(2) : null;
        }
    }

    @Test
    void webverifyShowsTheCodeStoredForTheAccount() throws Exception {
        start(true);
        String code = webverify();
        assertEquals(code + " 0", usersRow());
        // The pending code is kept under the lower-case name.
        assertEquals(code, plugin.pendingVerifications.get("steve"));
    }

    @Test
    void theShownCodeVerifiesTheAccountAndAnotherIsRefused() throws Exception {
        start(true);
        String code = webverify();
        // This is any code but the shown one: if the shown code is 12345678, 87654321 is used.
        String other = code.equals("12345678") ? "87654321" : "12345678";
        assertFalse(plugin.verifyWebAccount("Steve", other, "secret"));

        player.getMessages().clear();
        assertTrue(plugin.verifyWebAccount("Steve", code, "secret"));
        tickUntil(() -> !chat().isEmpty());
        assertEquals(List.of("Web account verification successful! You can now login to the web interface."), chat());
        assertEquals("null 1", usersRow());
    }

    @Test
    void webverifyIsForPlayersOnly() throws Exception {
        start();
        type("console webverify");
        assertEquals(List.of("This command can only be used by players!"), console());
    }
}
