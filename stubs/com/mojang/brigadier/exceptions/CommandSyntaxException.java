// Plain stand-in for the host's (Brigadier's) CommandSyntaxException: a command or text that does not parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
