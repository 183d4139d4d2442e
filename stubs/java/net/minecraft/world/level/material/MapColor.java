// Stand-in for Minecraft's MapColor (the game is not available here): the map colours the example blocks use.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    public static final MapColor ICE = new MapColor(0xA0A0FF);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor WOOD = new MapColor(0x8F7748);

    /** RGB colour. */
    public final int col;

    /**
     * Unlike Minecraft's MapColor, this holds no id, only the colour.
     */
    private MapColor(int col) {
        this.col = col;
    }
}
