package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.registry.ModComponents;
import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.HitResult;

/**
 * A chip holding a truth table: 3 inputs (L, B, R) → 1 output. The 8-bit table is
 * kept on the stack in the {@link ModComponents#IC_TABLE} component and on the placed
 * block as the {@link #TABLE} block-state property (0–255).
 *
 * <p>Row index = (L ? 4 : 0) | (B ? 2 : 0) | (R ? 1 : 0); output = bit {@code row} of
 * the table. Drops and pick-block return the item with the block's table.</p>
 */
public class CustomIcBlock extends FlatLogicBlock {
    /**
     * 0–255 covers one output bit for each of the 8 input rows.
     */
    public static final IntegerProperty TABLE = IntegerProperty.create("table", 0, 255);

    public CustomIcBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false).setValue(TABLE, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(CustomIcBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TABLE);
    }

    /** The output for an 8-row truth table. */
    public static boolean eval(int table, boolean l, boolean b, boolean r) {
        // Example: L on, B off, R on → row 4 | 1 = 5; and3 (table 128) is on only at row 7.
        int row = (l ? 4 : 0) | (b ? 2 : 0) | (r ? 1 : 0);
        return ((table >> row) & 1) != 0;
    }

    @Override
    protected BlockState output(BlockState state, Level level, BlockPos pos) {
        boolean l = on(level, pos, left(state));
        boolean b = on(level, pos, back(state));
        boolean r = on(level, pos, right(state));
        return state.setValue(POWERED, eval(state.getValue(TABLE), l, b, r));
    }

    /** Carry the held chip's table into the placed state. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState s = super.getStateForPlacement(context);
        // A refused placement (null) is passed on as is.
        return s == null ? null : s.setValue(TABLE, table(context.getItemInHand()));
    }

    /** The table a stack carries (0 when the component never got set). */
    public static int table(ItemStack stack) {
        // Masking keeps any component value inside TABLE's 0–255 range, which setValue requires:
        // 256 → 0, -1 → 255.
        return stack.getOrDefault(ModComponents.IC_TABLE.get(), 0) & 0xFF;
    }

    /** The stack that places this exact chip (table in its components). */
    public ItemStack item(BlockState state) {
        ItemStack s = new ItemStack(this);
        // Stores the block's 0–255 value; table() masks again on read.
        s.set(ModComponents.IC_TABLE.get(), state.getValue(TABLE));
        return s;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The drop is always exactly one chip carrying this block's table.
        return List.of(item(state));
    }

    /** Pick-block gets the item with the table baked in. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target,
                                       LevelReader level, BlockPos pos,
                                       Player player) {
        return item(state);
    }

    /** The table as 8 output bits, rows 0–7, for the tooltip. */
    public static String bits(int table) {
        StringBuilder b = new StringBuilder();
        // Row 0 is written first, so the string reads opposite to usual binary: and3 (128) →
        // "00000001".
        for (int row = 0; row < 8; row++) b.append((table >> row) & 1);
        return b.toString();
    }

    /** The held-chip tooltip: preset name, table bits and the chip's sides. */
    public static class IcItem extends BlockItem {
        public IcItem(Block block, Item.Properties properties) {
            super(block, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    List<Component> tooltip,
                                    TooltipFlag flag) {
            // Already masked to 0–255 by table(stack).
            int t = table(stack);
            tooltip.add(Component.translatable("tooltip.laptopmod.custom_ic")
                    .withStyle(ChatFormatting.GRAY));
            // Null for tables that are not a preset; then only the bits line is shown.
            String name = Presets.name(t);
            if (name != null) {
                // The translation key is built from the preset name, so each NAMES entry needs a
                // matching gui.laptopmod.workbench.preset.<name> key.
                tooltip.add(Component.translatable("tooltip.laptopmod.custom_ic.preset",
                        Component.translatable("gui.laptopmod.workbench.preset." + name))
                        .withStyle(ChatFormatting.AQUA));
            }
            tooltip.add(Component.translatable("tooltip.laptopmod.custom_ic.table", bits(t))
                    .withStyle(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.translatable("tooltip.laptopmod.custom_ic.sides")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /** Named presets — {@link #name} recognises these bit-exact. */
    public static final class Presets {
        /**
         * name() returns the first entry whose table matches; the six tables are distinct (128,
         * 254, 150, 232, 234, 184).
         */
        public static final String[] NAMES = {"and3", "or3", "xor3", "majority", "a_and_b_or_c", "mux"};

        /** Truth table for a named preset; 0 for unknown names. */
        public static int table(String name) {
            int t = 0;
            for (int row = 0; row < 8; row++) {
                // Same row bit layout as eval, so a preset table evaluates to its named rule.
                boolean l = (row & 4) != 0, b = (row & 2) != 0, r = (row & 1) != 0;
                boolean v = switch (name) {
                    case "and3" -> l && b && r;
                    case "or3" -> l || b || r;
                    case "xor3" -> l ^ b ^ r;
                    case "majority" -> ((l ? 1 : 0) + (b ? 1 : 0) + (r ? 1 : 0)) >= 2;
                    case "a_and_b_or_c" -> (l && b) || r;
                    case "mux" -> b ? r : l;
                    // Unknown names set no row and yield 0; no preset has table 0, so name(0) is
                    // null.
                    default -> false;
                };
                if (v) t |= 1 << row;
            }
            return t;
        }

        /** The preset a table is bit-exactly, or null (hand-built tables have no name). */
        @Nullable
        public static String name(int table) {
            // Rebuilds every preset table on each call, 6 × 8 rows.
            for (String n : NAMES) if (table(n) == table) return n;
            return null;
        }

        private Presets() {
        }
    }
}
