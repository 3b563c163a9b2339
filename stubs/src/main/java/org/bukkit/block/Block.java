/*
 * Stand-in for Bukkit's Block: a block of the stand-in world. A wall sign keeps four lines, a chest 27 slots;
 * a chest beside another chest (x or z one apart) shares one 54-slot inventory with it.
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private String[] lines;
    private ItemStack[] slots;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        lines = new String[] {"", "", "", ""};
        slots = new ItemStack[27];
    }

    /** A new location each call. */
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public BlockState getState() {
        if (type == Material.WALL_SIGN)
            return new Sign(this, lines);
        if (type == Material.CHEST)
            return new Chest(this, chestInventory());
        return new BlockState(this);
    }

    public boolean breakNaturally() {
        setType(Material.AIR);
        return true;
    }

    private Inventory chestInventory() {
        for (int[] side : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            Block other = world.getBlockAt(x + side[0], y, z + side[1]);
            if (other.type == Material.CHEST) {
                // The half with the lower coordinate holds the first 27 slots.
                return side[0] + side[1] < 0 ? new Inventory("Large chest", other.slots, slots)
                        : new Inventory("Large chest", slots, other.slots);
            }
        }
        return new Inventory("Chest", slots);
    }
}
