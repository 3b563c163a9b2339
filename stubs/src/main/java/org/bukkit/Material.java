/* Stand-in for Bukkit's Material: a few block and item types, looked up by name. */
package org.bukkit;

public enum Material {
    AIR, STONE, COBBLESTONE, CHEST, WALL_SIGN, DIAMOND, BREAD;

    /** The material of exactly this name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The material of this name in any case, spaces for underscores, or null. */
    public static Material matchMaterial(String name) {
        return getMaterial(name.toUpperCase().replace(' ', '_'));
    }
}
