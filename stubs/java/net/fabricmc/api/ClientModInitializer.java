// Stand-in for Fabric Loader's ClientModInitializer (the game is not available here): only what the mod calls.
package net.fabricmc.api;

/** A mod's client entrypoint, listed under "client" in its fabric.mod.json. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
