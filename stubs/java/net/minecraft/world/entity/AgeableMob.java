// Stand-in for Minecraft's AgeableMob (the game is not available here): animals and villagers.
// HOST: new AgeableMob(name, bbHeight) {} (an anonymous subclass, as the class is abstract in the game too).
package net.minecraft.world.entity;

public abstract class AgeableMob extends Entity {
    protected AgeableMob(String name, float bbHeight) {
        super(name, bbHeight);
    }
}
