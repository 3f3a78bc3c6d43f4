// Stand-in for the game's (or its loader's) com.mojang.brigadier.exceptions.CommandSyntaxException, for corpsebound's build and runs.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
