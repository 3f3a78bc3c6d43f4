// Stand-in for the game's (or its loader's) com.mojang.brigadier.CommandDispatcher, for corpsebound's build and runs.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // Walks the tree word by word (a matching literal before any argument) and runs the last node's command.
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        // Splitting on spaces makes every argument a single word, whereas real Brigadier lets
        // argument types read past spaces.
        for (String word : input.trim().split(" +")) {
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() != null || !child.getName().equals(word)) continue;
                // This throws a permission error, whereas real Brigadier skips nodes whose
                // requirement fails, so the word reads as unknown.
                if (!child.canUse(source)) throw notPermitted(word);
                next = child;
            }
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null) break;
                if (child.getType() == null) continue;
                if (!child.canUse(source)) {
                    failure = notPermitted(word);
                    continue;
                }
                try {
                    arguments.put(child.getName(), child.getType().parse(word));
                    next = child;
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
            if (next == null) {
                if (failure != null) throw failure;
                throw new CommandSyntaxException((node == root ? "Unknown command: " : "Incorrect argument for command: ") + word);
            }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static CommandSyntaxException notPermitted(String word) {
        return new CommandSyntaxException("You do not have permission to use '" + word + "'");
    }
}
