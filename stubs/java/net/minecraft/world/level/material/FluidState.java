// Stand-in for Minecraft's FluidState (the game is not available here): a fluid and its amount (1..8, 8 = source).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, 0);

    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    /** Surface height inside the block, amount / 9 (a source is 8/9). */
    public float getOwnHeight() {
        return amount / 9.0F;
    }
}
