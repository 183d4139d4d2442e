// Stand-in for Fabric Loader's ModMetadata (the game is not available here): only what the mod calls.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

@FunctionalInterface
public interface ModMetadata {
    Version getVersion();
}
