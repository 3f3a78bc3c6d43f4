// Stand-in for the game's (or its loader's) com.mojang.brigadier.arguments.ArgumentType, for corpsebound's build and runs.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    // Parses one space-separated word of the command.
    T parse(String word) throws CommandSyntaxException;
}
