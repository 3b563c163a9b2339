/*
 * Tests /gshop, which prints a window of the GlobalShop items with their prices as lore; a left
 * click in it buys and a right click sells. Slot numbers are read back from the printed window
 * rather than assumed.
 */
package valdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** /gshop and buying and selling in its window. */
public class GlobalShopTest extends ConsoleTest {
    /**
     * BREAD has sell -1, which drops Sell from its lore and makes right-clicking it print nothing.
     */
    static final String CONFIG = "Config:\n  starting_amount: 120\n  economy_symbol: '$'\n  save_time: 300\n"
            + "GlobalShop:\n  DIAMOND: {amount: 1, buy: 100, sell: 50}\n  BREAD: {amount: 4, buy: 10, sell: -1}\n";
    private String window;

    private void openShop(String money) throws Exception {
        config(CONFIG.replace("120", money));
        start();
        window = console("join Alice", "Alice /gshop");
    }

    /** The window's slot that holds this material. */
    private int slot(String material) {
        Matcher slot = Pattern.compile("slot (\\d+): " + material).matcher(window);
        assertTrue(window, slot.find());
        return Integer.parseInt(slot.group(1));
    }

    @Test
    public void gshopOpensTheWindowWithPricesAsLore() throws Exception {
        openShop("120");
        assertTrue(window, window.startsWith("[Alice] opens Global Shop\n"));
        assertTrue(window.contains(": DIAMOND x1 [Buy: $100, Sell: $50]\n"));
        assertTrue(window.contains(": BREAD x4 [Buy: $10]\n"));
        assertFalse(console("/gshop").contains("opens"));
    }

    @Test
    public void leftClickBuys() throws Exception {
        // Starting at 115, two breads cost 20, leaving 95, which is 5 short of a diamond. Once
        // topped up to 100, the diamond is refused for lack of space instead, and the 100 stays.
        openShop("115");
        int bread = slot("BREAD");
        // 35 stacks fill slots 0 to 34 of the 36, so bread can only go to slot 35, where the two
        // buys of 4 stack to 8.
        for (int i = 0; i < 35; i++)
            console("give Alice STONE 64");
        assertEquals("[Alice] You bought bread for $10.\n[Alice] You bought bread for $10.\n",
                console("left Alice " + bread, "left Alice " + bread));
        assertTrue(console("inv Alice").endsWith("  slot 34: STONE x64\n  slot 35: BREAD x8\n"));
        assertEquals("[Alice] You need $5  more.\n", console("left Alice " + slot("DIAMOND")));
        console("/gives Alice 5");
        assertEquals("[Alice] You need more space.\n", console("left Alice " + slot("DIAMOND")));
        assertTrue(console("Alice /balance").contains("$100"));
    }

    @Test
    public void rightClickSells() throws Exception {
        openShop("120");
        // Two diamonds sell for 50 each: 120 + 100 = 220. The third click lacks one diamond, and
        // BREAD and the empty slot 44 print nothing.
        console("give Alice DIAMOND 2", "give Alice BREAD 4");
        assertEquals("[Alice] You sold diamond for $50.\n[Alice] You sold diamond for $50.\n",
                console("right Alice " + slot("DIAMOND"), "right Alice " + slot("DIAMOND")));
        assertEquals("[Alice] You need: 1 more.\n", console("right Alice " + slot("DIAMOND")));
        assertEquals("", console("right Alice " + slot("BREAD"), "right Alice 44"));
        assertEquals("[server] Inventory\n  slot 1: BREAD x4\n", console("inv Alice"));
        assertTrue(console("Alice /balance").contains("$220"));
    }
}
