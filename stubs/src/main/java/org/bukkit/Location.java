/* Stand-in for Bukkit's Location: add and subtract change this location and return it, as in Bukkit. */
package org.bukkit;

import org.bukkit.block.Block;

public class Location {
    private final World world;
    private int x, y, z;

    public Location(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location add(int x, int y, int z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location subtract(int x, int y, int z) {
        return add(-x, -y, -z);
    }

    public Block getBlock() {
        return world.getBlockAt(x, y, z);
    }
}
