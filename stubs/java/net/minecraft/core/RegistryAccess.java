// Stand-in for Minecraft's RegistryAccess (the game is not available here): an empty holder, nothing reads from it.
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
