// Stand-in for Brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions): a line that does not parse or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
