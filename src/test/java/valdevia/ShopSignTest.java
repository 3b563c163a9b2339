/*
 * Tests shops made of wall signs. A Buy or Sell sign written amount|material|$price| right above a
 * chest becomes a chest shop that trades the chest's items with its owner, whose name fills the
 * last line. Signs written [buy] or [sell] need a permission and trade with the server. A refused
 * sign is turned back to air.
 */
package valdevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Chest shops and unlimited shops made of wall signs, and their protection. */
public class ShopSignTest extends ConsoleTest {
    /** Alice and Bob online with $100 each, a chest at 0 64 0. */
    private void market() throws Exception {
        config(EconomyTest.CONFIG);
        start();
        console("join Alice", "join Bob", "block 0 64 0 CHEST");
    }

    private String money() {
        return console("Alice /balance", "Bob /balance");
    }

    @Test
    public void chestShopSignsAreCreatedOverAChestOrBroken() throws Exception {
        market();
        // The material is stored upper-cased and the owner's name is added; a second sign at the
        // same spot replaces the first.
        assertEquals("[Alice] Chest Shop created\n[server] WALL_SIGN Buy 5|DIAMOND|$10|Alice\n",
                console("sign Alice 0 65 0 Buy 5|diamond|$10|", "look 0 65 0"));
        assertEquals("[Alice] Chest Shop created\n[server] WALL_SIGN Sell 2|BREAD|$3|Alice\n",
                console("sign Alice 0 65 0 Sell 2|bread|$3|", "look 0 65 0"));
        String[][] refused = {
            {"Buy 5|diamond|$x|", "Unknown price '$x'"},
            {"Buy x|diamond|$10|", "Unknown amount 'x'"},
            {"Sell x|diamond|$10|", "Unknown amount 'x'"},
            {"Buy 5|dimond|$10|", "Unknown material 'dimond'"},
            {"Trade 5|diamond|$10|", "If this sign is for a chest shop, the only supported types are Buy and Sell"}};
        for (String[] sign : refused)
            assertEquals("[Alice] " + sign[1] + "\n[server] AIR\n", console("sign Alice 0 65 0 " + sign[0], "look 0 65 0"));
        assertEquals("[Alice]  No chest detected\n[server] AIR\n", console("sign Alice 9 65 9 Buy 5|diamond|$10|", "look 9 65 9"));
        // A sign with no shop text is kept, and clicking it prints nothing.
        assertEquals("[server] WALL_SIGN Hi|there||\n", console("sign Bob 9 65 8 Hi|there||", "click Bob 9 65 8", "look 9 65 8"));
    }

    @Test
    public void buyingFromAChestShopPaysTheOwner() throws Exception {
        market();
        // The chest holds 3, short of 5. After 5 more it holds 8, and the sale of 5 leaves 3 in
        // slot 1. Bob's 10 goes to Alice: 110 and 90.
        console("sign Alice 0 65 0 Buy 5|diamond|$10|", "fill 0 64 0 DIAMOND 3");
        assertEquals("[Bob] Out of stock.\n", console("click Bob 0 65 0"));
        console("fill 0 64 0 DIAMOND 5");
        assertEquals("[Bob] You bought 5 DIAMOND for $10\n", console("click Bob 0 65 0"));
        assertEquals("[server] Inventory\n  slot 0: DIAMOND x5\n", console("inv Bob"));
        assertEquals("[server] CHEST Chest\n  slot 1: DIAMOND x3\n", console("look 0 64 0"));
        assertEquals("[Alice] Balance: $110\n[Bob] Balance: $90\n", money());

        assertEquals("[Alice] You can't buy something from yourself.\n", console("click Alice 0 65 0"));
        // Bob keeps 90 - 85 = 5, which is five short of the price.
        console("Bob /pay Alice 85");
        assertEquals("[Bob] You need: $5 more\n", console("click Bob 0 65 0"));
    }

    @Test
    public void sellingToAChestShopIsPaidByTheOwner() throws Exception {
        market();
        // Selling 2 of Bob's 3 diamonds leaves him one, in slot 1, and puts 2 in the chest. Alice
        // pays the 30: 70 and 130. With one diamond left, Bob gets Out of stock.
        console("sign Alice 0 65 0 Sell 2|diamond|$30|", "give Bob DIAMOND 1", "give Bob DIAMOND 2");
        assertEquals("[Bob] You sold 2 DIAMOND for $30\n", console("click Bob 0 65 0"));
        assertEquals("[server] Inventory\n  slot 1: DIAMOND x1\n", console("inv Bob"));
        assertEquals("[server] CHEST Chest\n  slot 0: DIAMOND x2\n", console("look 0 64 0"));
        assertEquals("[Alice] Balance: $70\n[Bob] Balance: $130\n", money());
        assertEquals("[Bob] Out of stock.\n", console("click Bob 0 65 0"));

        console("give Alice DIAMOND 2");
        assertEquals("[Alice] You can't sell something from yourself.\n", console("click Alice 0 65 0"));
        // Alice drops to 20, below the price of 30, so the sale is refused and the chest still
        // holds 2.
        console("Alice /pay Bob 50", "give Bob DIAMOND 2");
        assertTrue(console("click Bob 0 65 0").startsWith("[Bob] You need: "));
        assertEquals("[server] CHEST Chest\n  slot 0: DIAMOND x2\n", console("look 0 64 0"));
    }

    @Test
    public void unlimitedShopsNeedThePermissionAndTradeWithTheServer() throws Exception {
        market();
        assertEquals("[Bob] You don't have permission to put unlimited shop signs\n[server] AIR\n",
                console("sign Bob 5 65 0 [buy]|3|bread|$5", "look 5 65 0"));
        console("op Alice");
        // Unlimited signs are written [sell]|amount|material|$price, and their errors quote the
        // price without its dollar sign.
        String[][] refused = {{"x|bread|$5", "amount 'x'"}, {"3|bred|$5", "material 'bred'"}, {"3|bread|$x", "price 'x'"}};
        for (String[] sign : refused)
            assertEquals("[Alice] Unknown " + sign[1] + "\n", console("sign Alice 5 65 0 [sell]|" + sign[0]));
        assertEquals("[Alice] Unlimited Shop Created.\n[Alice] Unlimited Shop Created.\n",
                console("sign Alice 5 65 0 [buy]|3|bread|$5", "sign Alice 6 65 0 [sell]|2|diamond|$20"));

        // The server sells and buys: Bob pays 5 and gets 20, 100 - 5 + 20 = 115, while Alice stays
        // at 100.
        assertEquals("[Bob] You bought 3 BREAD for $5\n", console("click Bob 5 65 0"));
        console("give Bob DIAMOND 1");
        assertEquals("[Bob] You need more diamond.\n", console("click Bob 6 65 0"));
        console("give Bob DIAMOND 2");
        assertEquals("[Bob] You sold 2 DIAMOND for $20\n", console("click Bob 6 65 0"));
        assertEquals("[server] Inventory\n  slot 0: BREAD x3\n  slot 2: DIAMOND x1\n", console("inv Bob"));
        assertEquals("[Alice] Balance: $100\n[Bob] Balance: $115\n", money());
    }

    @Test
    public void othersCannotBreakOrOpenShopsButOwnersAndOperatorsCan() throws Exception {
        market();
        // A double chest at x 0 and 1 with the Buy sign over x 0, stone beside the sign, and a
        // Sell shop at 5 64 5.
        console("join Carl", "block 1 64 0 CHEST", "block -1 65 0 STONE", "sign Alice 0 65 0 Buy 5|diamond|$10|",
                "block 5 64 5 CHEST", "block 6 64 5 STONE", "sign Alice 5 65 5 Sell 1|diamond|$10|");
        // Bob, neither owner nor operator, cannot break the sign, either chest half, the stone by
        // the sign or the Sell shop's chest, nor open either half. The blocks checked after stay
        // as they were.
        assertEquals("[Bob] You don't have permission to destroy this sign.\n"
                + "[Bob] You don't have permission to destroy this chest.\n"
                + "[Bob] You don't have permission to destroy this chest.\n"
                + "[Bob] You don't have permission to destroy this block.\n"
                + "[Bob] You don't have permission to open this chest.\n"
                + "[Bob] You don't have permission to open this chest.\n"
                + "[Bob] You don't have permission to destroy this chest.\n",
                console("break Bob 0 65 0", "break Bob 0 64 0", "break Bob 1 64 0", "break Bob -1 65 0",
                        "click Bob 0 64 0", "click Bob 1 64 0", "break Bob 5 64 5"));
        assertEquals("[server] CHEST Large chest\n[server] STONE\n[server] WALL_SIGN Buy 5|DIAMOND|$10|Alice\n",
                console("look 1 64 0", "look -1 65 0", "look 0 65 0"));

        assertEquals("[Alice] opens Large chest\n", console("click Alice 1 64 0"));
        // The owner may open and break her shop's other half and its sign, and an operator may
        // break another player's shop chest.
        console("op Carl", "break Alice 1 64 0", "break Carl 5 64 5", "break Alice 0 65 0");
        assertEquals("[server] AIR\n[server] AIR\n[server] AIR\n", console("look 1 64 0", "look 5 64 5", "look 0 65 0"));
    }
}
