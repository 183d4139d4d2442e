// Stand-in for Minecraft's Monster (the game is not available here): hostile mobs.
// HOST: new Monster(name, bbHeight) {} (an anonymous subclass, as the class is abstract in the game too).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;

public abstract class Monster extends Entity {
    protected Monster(String name, float bbHeight) {
        super(name, bbHeight);
    }
}
