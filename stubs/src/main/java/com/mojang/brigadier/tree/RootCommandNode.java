// Stand-in for Brigadier's RootCommandNode (com.mojang.brigadier.tree): the unnamed root of the tree.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
