// Stand-in for Minecraft's WorldVersion (the game is not available here): name, data version and whether it is a release.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public record WorldVersion(String name, DataVersion dataVersion, boolean stable) {
}
