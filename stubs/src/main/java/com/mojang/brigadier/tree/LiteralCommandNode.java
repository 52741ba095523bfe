// Stand-in for Brigadier's LiteralCommandNode (com.mojang.brigadier.tree): a node matched by a fixed word.
package com.mojang.brigadier.tree;

import java.util.function.Predicate;
import com.mojang.brigadier.Command;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }
}
