// Stand-in for Minecraft's ClientLevel (the game is not available here): the chunks and entities the host gives it.
// HOST: new ClientLevel(dimension, minY, height); addChunk/removeChunk, addEntity (players also go to players()).
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();
    private final LevelLightEngine lightEngine;
    private volatile long gameTime;
    private volatile long dayTime;

    /** HOST: an empty level spanning {@code height} blocks from {@code minY} (both multiples of 16). */
    public ClientLevel(ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, minY, height);
        int minSection = minY >> 4;
        this.lightEngine = new LevelLightEngine(minSection - 1, minSection + (height >> 4) + 1);
    }

    /** HOST: makes the chunk loaded (replacing any at its position). */
    public void addChunk(LevelChunk chunk) {
        chunks.put(chunk.getPos().pack(), chunk);
    }

    /** HOST: unloads the chunk at chunk coordinates x, z and returns it (null when none was loaded). */
    public LevelChunk removeChunk(int x, int z) {
        return chunks.remove(ChunkPos.pack(x, z));
    }

    /** HOST: adds an entity; players are listed by players() too. */
    public void addEntity(Entity entity) {
        entities.add(entity);
        if (entity instanceof AbstractClientPlayer player) {
            players.add(player);
        }
    }

    /**
     * Status and load are ignored: an unloaded chunk gives null here, while the game's client
     * chunk cache gives an empty chunk when load is true.
     */
    @Override
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** The overworld clock; this stand-in has one clock, the day time. */
    public long getOverworldClockTime() {
        return dayTime;
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
