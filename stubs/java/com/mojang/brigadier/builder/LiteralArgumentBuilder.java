// Stand-in for Brigadier's LiteralArgumentBuilder (the game is not available here): only what the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

/** A node matching one fixed word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public CommandNode<S> build() {
        return build(literal, null);
    }
}
