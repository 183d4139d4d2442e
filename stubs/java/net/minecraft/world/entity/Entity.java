// Stand-in for Minecraft's Entity (the game is not available here): only what the mod calls.
// Constructor: protected Entity(String name, float bbHeight) - the display name and the bounding box height.
// The entity starts alive at 0, 0, 0; HOST: setPos(x, y, z) moves it.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

public abstract class Entity {
    private final String name;
    private final float bbHeight;
    private double x;
    private double y;
    private double z;

    protected Entity(String name, float bbHeight) {
        this.name = name;
        this.bbHeight = bbHeight;
    }

    /** HOST: moves the entity. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public float getBbHeight() {
        return bbHeight;
    }

    public boolean isAlive() {
        // Always true here; the game's is false once the entity is removed.
        return true;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition().getX() >> 4, blockPosition().getZ() >> 4);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
