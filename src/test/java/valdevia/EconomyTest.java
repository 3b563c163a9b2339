/*
 * Exercises the Economy plugin through console lines: the money commands, /economy, the updater,
 * the timed save and the public money methods. Balances live in memory and are written into
 * plugins/Economy/config.yml beside the settings, as name: amount lines, which the file checks
 * search for. Tests edit CONFIG with String.replace.
 */
package valdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Start and stop, accounts, the money commands, /economy, updates, the auto-save and the money API. */
public class EconomyTest extends ConsoleTest {
    /**
     * Starting amount 100, symbol $ and one shop item. String.replace swaps every match, so
     * replacing 100 also changes the DIAMOND buy price.
     */
    static final String CONFIG = "Config:\n  starting_amount: 100\n  economy_symbol: '$'\n  save_time: 300\n"
            + "GlobalShop:\n  DIAMOND: {amount: 1, buy: 100, sell: 50}\n";

    @Test
    public void startWritesTheDefaultConfigAndStopSavesEveryBalance() throws Exception {
        start();
        assertTrue(read("plugins/Economy/config.yml").contains("starting_amount"));
        // No config was written, yet Alice ends at 125, so the default config starts players at
        // 100: 100 + 25 = 125.
        console("join Alice", "join Bob", "/gives Alice 25");
        stop();
        assertTrue(read("plugins/Economy/config.yml").contains("Alice: 125"));

        // After a restart the saved 125 is loaded and kept on join, rather than reset to the
        // starting amount.
        assertTrue(start().contains("[Economy] Name: Alice"));
        assertTrue(console("join Alice", "Alice /balance").contains("[Alice] Balance: $125"));
    }

    @Test
    public void aNewPlayerGetsTheStartingAmountAndLeavingSavesTheBalance() throws Exception {
        config(CONFIG.replace("100", "250"));
        start();
        assertTrue(console("join Alice", "Alice /balance").contains("[Alice] Balance: $250"));
        // Starting at 250, Alice pays 50: quitting saves Alice at 200, and kicking saves Bob at
        // 250 + 50 = 300.
        console("join Bob", "Alice /pay Bob 50", "quit Alice");
        assertTrue(read("plugins/Economy/config.yml").contains("Alice: 200"));
        console("kick Bob");
        assertTrue(read("plugins/Economy/config.yml").contains("Bob: 300"));
    }

    @Test
    public void balanceShowsThePlayersMoneyAndTheConsoleItsUsage() throws Exception {
        config(CONFIG);
        start();
        assertTrue(console("join Alice", "Alice /balance").contains("[Alice] Balance: $100"));
        assertTrue(console("/balance").endsWith("[console] /balance\n"));
    }

    @Test
    public void payMovesMoneyOrShowsTheUsage() throws Exception {
        config(CONFIG);
        start();
        // The payee's name is matched without regard to case, and only the payee gets a message.
        assertEquals("[Bob] Alice sent you $30.\n", console("join Alice", "join Bob", "Alice /pay bob 30"));
        console("join Carl", "quit Carl");
        // Refused in turn are an offline player, an unknown name, a non-number, zero, more than
        // the 70 left, a missing amount and an extra argument. Each gives only the usage line, as
        // the final 70 and 130 show.
        for (String wrong : new String[] {"Carl 5", "Nobody 5", "Bob five", "Bob 0", "Bob 71", "Bob", "Bob 5 6"})
            assertEquals("[Alice] /pay <player> <amount>\n", console("Alice /pay " + wrong));
        assertTrue(console("Alice /balance", "Bob /balance").contains("[Alice] Balance: $70\n[Bob] Balance: $130"));
    }

    @Test
    public void givesAddsMoneyFromAPlayerAndFromTheConsole() throws Exception {
        config(CONFIG);
        start();
        assertTrue(console("join Alice", "Alice /gives Alice 5").contains("[Alice] $5 has been added to your account."));
        assertTrue(console("/gives Alice 7").contains("[Alice] $7 has been added to your account."));
        assertTrue(console("Alice /gives Nobody 5").contains("[Alice] /gives <player> <amount>"));
        // Alice is not an operator, yet both her gift and the console's count: 100 + 5 + 7 = 112.
        assertTrue(console("Alice /balance").contains("Balance: $112"));
    }

    @Test
    public void economyConfigReloadsTheConfigAndSaveWritesTheBalances() throws Exception {
        config(CONFIG);
        start();
        console("join Alice", "Alice /gives Alice 5");
        config(CONFIG.replace("'$'", "'#'").replace("DIAMOND", "BREAD"));
        assertTrue(console("Alice /economy config").contains("[Alice] Economy Manager Config file reloaded"));
        // The reload changes the symbol and the shop items but not balances: the rewritten file
        // had no Alice, yet 105 stays.
        assertTrue(console("Alice /balance", "Alice /gshop").contains("Balance: #105"));
        assertTrue(printed().contains("BREAD x1 [Buy: #100, Sell: #50]"));
        assertTrue(console("Alice /economy save").contains("[Alice] Economy Manager Information."));
        assertTrue(read("plugins/Economy/config.yml").contains("Alice: 105"));

        // The file now says 105, yet after a gift of 1 and a reload the balance is 106, so reload
        // does not read balances back.
        console("/gives Alice 1", "/economy config");
        assertTrue(console("Alice /balance").contains("Balance: #106"));
        console("/economy save");
        assertTrue(read("plugins/Economy/config.yml").contains("Alice: 106"));
    }

    @Test
    public void updatesComeFromTheFeed() throws Exception {
        File feed = folder.newFolder("feed");
        Files.write(new File(feed, "Economy-2.0.jar").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        // A local feed: a listing with a version and a URL on each line, the 2.0 line pointing at
        // the jar beside it. The updater.url property points the plugin at this feed.
        Files.write(new File(feed, "economy-manager").toPath(),
                ("1.0 x\n2.0 " + new File(feed, "Economy-2.0.jar").toURI() + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("updater.url", feed.toURI().toString());
        try {
            config(CONFIG.replace("Config:\n", "Config:\n  auto-update: false\n"));
            assertTrue(start().contains("[Economy] Version 2.0 is available"));
            // Downloads land in the server's update folder under the plugin jar's own file name.
            File update = new File(server.getUpdateFolderFile(), new File(economy_main.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).getName());
            assertFalse(update.exists());
            assertTrue(console("join Alice", "Alice /economy update").contains("[Alice] Update found and saved"));
            assertEquals("new", new String(Files.readAllBytes(update.toPath()), StandardCharsets.UTF_8));
            stop();

            update.delete();
            config(CONFIG.replace("Config:\n", "Config:\n  auto-update: true\n"));
            start();
            assertTrue(update.exists());

            Files.write(new File(feed, "economy-manager").toPath(), "1.0 x\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(console("/economy update").contains("Your running the latest version of Economy Manager."));
        } finally {
            System.clearProperty("updater.url");
        }
    }

    @Test
    public void theAutoSaveTellsOnlineOperators() throws Exception {
        // A save_time of 1 must fire within the 2.5-second sleep. printed() then holds the timed
        // output, and only the operator is told.
        config(CONFIG.replace("save_time: 300", "save_time: 1"));
        start();
        console("op Alice", "join Alice", "join Bob", "Alice /gives Bob 9");
        Thread.sleep(2500);
        assertTrue(printed().contains("[Alice] Saving EconomyManager Information."));
        assertFalse(printed().contains("[Bob] Saving"));
        assertTrue(read("plugins/Economy/config.yml").contains("Bob: 109"));
    }

    @Test
    public void theMoneyApiAnswersForKnownAndUnknownNames() throws Exception {
        config(CONFIG);
        start();
        console("join Alice");
        economy_main economy = (economy_main) server.getPluginManager().getPlugin("Economy");
        // hasMoney holds at exactly the balance, removeMoney fails without change when short, and
        // unknown names give false or -1. Alice ends at 100 - 40 + 5 = 65.
        assertTrue(economy.hasMoney("Alice", 100));
        assertFalse(economy.hasMoney("Alice", 101));
        assertFalse(economy.hasMoney("Nobody", 0));
        assertFalse(economy.removeMoney("Alice", 101));
        assertTrue(economy.removeMoney("Alice", 40));
        assertFalse(economy.removeMoney("Nobody", 0));
        assertTrue(economy.addMoney("Alice", 5));
        assertFalse(economy.addMoney("Nobody", 5));
        assertEquals(65, economy.money("Alice"));
        assertEquals(-1, economy.money("Nobody"));
    }
}
