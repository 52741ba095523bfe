// Stand-in for Brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions): a line that does not parse or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;

    public CommandSyntaxException(String message, String input) {
        super(message, null, false, false);
        this.input = input;
    }

    public String getInput() {
        return input;
    }
}
