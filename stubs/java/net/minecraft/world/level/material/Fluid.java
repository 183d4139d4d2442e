// Stand-in for Minecraft's Fluid (the game is not available here): a fluid type, compared by identity.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;

    Fluid(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
