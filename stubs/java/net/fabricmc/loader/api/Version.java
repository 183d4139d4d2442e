// Stand-in for Fabric Loader's Version (the game is not available here): only what the mod calls.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
    /** The version string as written in fabric.mod.json. */
    String getFriendlyString();
}
