/* Stand-in for Bukkit's Inventory: numbered slots, null where empty; a double chest joins two halves' slots. */
package org.bukkit.inventory;

public class Inventory {
    private final String name;
    private final ItemStack[][] parts;

    public Inventory(String name, ItemStack[]... parts) {
        this.name = name;
        this.parts = parts;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return parts.length * parts[0].length;
    }

    /** A copy of the slots. */
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++)
            contents[i] = parts[i / parts[0].length][i % parts[0].length];
        return contents;
    }

    public void setItem(int slot, ItemStack item) {
        parts[slot / parts[0].length][slot % parts[0].length] = item;
    }

    /** Takes each item's amount from the slots of its material, first slot first. */
    public void removeItem(ItemStack... items) {
        for (ItemStack item : items) {
            int amount = item.getAmount();
            ItemStack[] contents = getContents();
            for (int i = 0; i < contents.length && amount > 0; i++) {
                if (contents[i] == null || contents[i].getType() != item.getType())
                    continue;
                int taken = Math.min(amount, contents[i].getAmount());
                amount -= taken;
                setItem(i, taken == contents[i].getAmount() ? null : new ItemStack(item.getType(), contents[i].getAmount() - taken));
            }
        }
    }

    /** The first empty slot, or -1. */
    public int firstEmpty() {
        ItemStack[] contents = getContents();
        for (int i = 0; i < contents.length; i++)
            if (contents[i] == null)
                return i;
        return -1;
    }

    /** The name, then a line for each slot that holds something. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name);
        ItemStack[] contents = getContents();
        for (int i = 0; i < contents.length; i++)
            if (contents[i] != null)
                text.append("\n  slot ").append(i).append(": ").append(contents[i]);
        return text.toString();
    }
}
