// Stand-in for Minecraft's UpgradeData (the game is not available here): only EMPTY.
package net.minecraft.world.level.chunk;

public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }
}
