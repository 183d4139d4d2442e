// Stand-in for Brigadier's CommandDispatcher (the game is not available here): only what the mod calls,
// with a small real parser behind execute().
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the registered command tree and runs command lines against it. Words are separated by single
 * spaces; a literal matches a whole word; when a literal matches, only that branch is tried, otherwise each
 * argument child is tried in order. An error from the branch that got furthest is reported.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    /** Adds a top-level literal; one already registered under that name is merged with it. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses {@code input} (no leading slash) and runs the command it names; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = parse(root, new StringReader(input));
        return match.command().run(new CommandContext<>(source, match.arguments()));
    }

    private Match<S> parse(CommandNode<S> node, StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() != null) return new Match<>(node.getCommand(), new HashMap<>());
            throw error("Unknown or incomplete command", reader);
        }
        if (node != root) {
            if (reader.peek() != ' ') throw error("Expected whitespace to end one argument, but found trailing data", reader);
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        for (CommandNode<S> child : candidates(node, reader)) {
            reader.setCursor(start);
            try {
                Object value = null;
                if (child.isLiteral()) reader.setCursor(start + child.getName().length());
                else value = child.getType().parse(reader);
                Match<S> match = parse(child, reader);
                if (value != null) match.arguments().put(child.getName(), value);
                return match;
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        reader.setCursor(start);
        if (best != null) throw best;
        throw error(node == root ? "Unknown command" : "Incorrect argument for command", reader);
    }

    /** The literal child naming the word at the cursor if there is one, else every argument child. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader) {
        String input = reader.getString();
        int cursor = reader.getCursor();
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.isLiteral()) {
                arguments.add(child);
                continue;
            }
            int end = cursor + child.getName().length();
            if (input.startsWith(child.getName(), cursor) && (end == input.length() || input.charAt(end) == ' ')) {
                return List.of(child);
            }
        }
        return arguments;
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }
}
