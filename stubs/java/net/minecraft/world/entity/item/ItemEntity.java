// Stand-in for Minecraft's ItemEntity (the game is not available here): a dropped item.
// HOST: new ItemEntity(name), 0.25 blocks high.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;

public class ItemEntity extends Entity {
    public ItemEntity(String name) {
        super(name, 0.25F);
    }
}
