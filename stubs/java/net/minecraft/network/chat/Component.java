// Stand-in for Minecraft's Component (the game is not available here): only what the mod and the other stand-ins call.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** The whole text, this component's own text followed by its siblings'. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();
}
