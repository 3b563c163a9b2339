/* Stand-in for Bukkit's BlockState; here a state writes through to its block at once. */
package org.bukkit.block;

import org.bukkit.Location;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** A new location each call. */
    public Location getLocation() {
        return block.getLocation();
    }

    public boolean update() {
        return true;
    }
}
