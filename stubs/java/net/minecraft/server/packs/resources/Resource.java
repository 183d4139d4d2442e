// Stand-in for Minecraft's Resource (the game is not available here): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A resource file found on the classpath. */
public final class Resource {
    private final URL url;

    Resource(URL url) {
        this.url = url;
    }

    public InputStream open() throws IOException {
        return url.openStream();
    }
}
