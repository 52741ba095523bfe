/*
 * Extends the power box as a rack whose UNITS state (0 to 2) sets its capacity and whose LOOK
 * state follows the first mounted unit. Using a UPS item on a non-fixed rack raises UNITS, adds
 * the item's stored charge and appends its look to the entity's unitLooks; shift-using with an
 * empty hand pops the last unit with an equal share. Breaking a non-fixed rack drops one UPS item
 * per unit. Looks move between item, list and state through lookOf, lookIndex and itemFor, which
 * rely on UPS_VARIANTS, UPS_LOOKS and UPS_VARIANT_ITEMS sharing indexes.
 */
package com.ralberen.laptopmod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * UPS rack: holds up to two UPS units. Each mounted unit adds its capacity and
 * brings its stored charge in; each unit keeps the look it was mounted with.
 * Shift-right-click pops the last unit off with its share of the charge, and
 * breaking the rack drops all units. Fixed racks come stocked and can't be changed.
 */
public class UpsRackBlock extends PowerBoxBlock {
    /**
     * Decoding yields a non-fixed rack.
     */
    public static final com.mojang.serialization.MapCodec<UpsRackBlock> CODEC =
            simpleCodec(p -> new UpsRackBlock(p, false));

    public static final net.minecraft.world.level.block.state.properties.IntegerProperty UNITS =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("units", 0, 2);

    /** a fixed rack starts with two units and can't have units added or removed. */
    public final boolean fixed;

    /**
     * 0 means the default look; n means UPS_LOOKS entry n - 1.
     */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LOOK =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("look", 0, 10);

    public UpsRackBlock(Properties p, boolean fixed) {
        super(p, Kind.RACK);
        this.fixed = fixed;
        // Fixed racks start at two units, others empty, both facing north with the default look.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, net.minecraft.core.Direction.NORTH)
                .setValue(UNITS, fixed ? 2 : 0)
                .setValue(LOOK, 0));
    }

    @Override
    protected com.mojang.serialization.MapCodec<UpsRackBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, UNITS, LOOK);
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext ctx) {
        return this.defaultBlockState().setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                ctx.getHorizontalDirection().getOpposite());
    }

    /** the look a held UPS stack carries: "" for the default, else a variant
     *  name; null = not a UPS at all. */
    private static String lookOf(net.minecraft.world.item.ItemStack stack) {
        // Only block items of a UPS-kind power box count.
        if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem bi
                && bi.getBlock() instanceof PowerBoxBlock pb && pb.kind == Kind.UPS)) return null;
        // A variant block at index i maps to the look at the same index; the plain UPS block
        // matches none and gets "".
        for (int i = 0; i < com.ralberen.laptopmod.registry.ModBlocks.UPS_VARIANTS.size(); i++) {
            if (com.ralberen.laptopmod.registry.ModBlocks.UPS_VARIANTS.get(i).get() == pb) {
                return com.ralberen.laptopmod.registry.ModBlocks.UPS_LOOKS.get(i);
            }
        }
        return "";
    }
    private static int lookIndex(String look) {
        // Example: the second UPS_LOOKS entry gives 2; an unknown name gives indexOf -1 and so
        // also 0.
        return look.isEmpty() ? 0 : com.ralberen.laptopmod.registry.ModBlocks.UPS_LOOKS.indexOf(look) + 1;
    }
    private static net.minecraft.world.item.ItemStack itemFor(String look) {
        // Uses the look's UPS_LOOKS index into UPS_VARIANT_ITEMS, so both lists must be in the
        // same order.
        return look.isEmpty()
                ? new net.minecraft.world.item.ItemStack(com.ralberen.laptopmod.registry.ModItems.UPS.get())
                : new net.minecraft.world.item.ItemStack(
                        com.ralberen.laptopmod.registry.ModItems.UPS_VARIANT_ITEMS.get(
                                com.ralberen.laptopmod.registry.ModBlocks.UPS_LOOKS.indexOf(look)).get());
    }

    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack,
            BlockState state, Level level, BlockPos pos, Player player, net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        String look = lookOf(stack);
        int units = state.getValue(UNITS);
        // Fixed racks, non-UPS items and full racks fall through to the default interaction.
        if (fixed || look == null || units >= 2) return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client only reports success; every change happens on the server.
        if (level.isClientSide) return net.minecraft.world.ItemInteractionResult.SUCCESS;
        // Charge stored on the held item, 0 when it has none.
        int add = stack.getOrDefault(com.ralberen.laptopmod.registry.ModComponents.ENERGY.get(), 0);
        BlockState ns = state.setValue(UNITS, units + 1);
        // LOOK is set only for the first unit, so the rack shows the look of whichever unit went
        // in first.
        if (units == 0) ns = ns.setValue(LOOK, lookIndex(look));
        // The state is raised before adding energy because the buffer clamps against capacity():
        // with 0 units a mounted 50,000 would clamp to 0, while after the change it fits under
        // 150,000.
        level.setBlock(pos, ns, 3);
        if (level.getBlockEntity(pos) instanceof PowerBoxEntity be) {
            be.energy.add(add);
            be.unitLooks.add(look);
            be.setChanged();
        }
        // Creative players keep the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_CLOSE,
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1.2f);
        return net.minecraft.world.ItemInteractionResult.CONSUME;
    }

    /** drops the last unit with its look and an equal share of the charge; also updates the LOOK state. */
    private static void popUnit(Level level, BlockPos pos, BlockState state, int units) {
        int share = 0; String look = "";
        int newLook = 0;
        if (level.getBlockEntity(pos) instanceof PowerBoxEntity be) {
            // Example: two units holding 200,001 give share 100,000, and the rack keeps 100,001.
            share = be.energy.getEnergyStored() / units;
            // The last look added is the one removed; an empty list yields a default-look item.
            if (!be.unitLooks.isEmpty()) look = be.unitLooks.remove(be.unitLooks.size() - 1);
            // LOOK then follows the first remaining unit, or 0 when none remain.
            newLook = be.unitLooks.isEmpty() ? 0 : lookIndex(be.unitLooks.get(0));
            level.setBlock(pos, state.setValue(UNITS, units - 1).setValue(LOOK, newLook), 3);
            // Energy is set after UNITS drops, so set clamps against the smaller capacity.
            be.energy.set(be.energy.getEnergyStored() - share);
            be.setChanged();
        }
        // Without a PowerBoxEntity the drop is a plain UPS with no charge.
        net.minecraft.world.item.ItemStack ups = itemFor(look);
        // A zero share adds no component, matching how a box writes its own item.
        if (share > 0) ups.set(com.ralberen.laptopmod.registry.ModComponents.ENERGY.get(), share);
        Block.popResource(level, pos, ups);
    }

    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        int units = state.getValue(UNITS);
        // Only shift-use on a non-fixed rack with at least one unit pops a unit.
        if (fixed || !player.isShiftKeyDown() || units <= 0) return net.minecraft.world.InteractionResult.PASS;
        if (level.isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
        popUnit(level, pos, state, units);
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_OPEN,
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1.2f);
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // breaking the rack releases ALL its units with their looks + charge
        if (!fixed && !state.is(newState.getBlock()) && !level.isClientSide) {
            int units = state.getValue(UNITS);
            if (units > 0 && level.getBlockEntity(pos) instanceof PowerBoxEntity be) {
                // Share is floored, so 3 energy across 2 units gives 1 per item.
                int share = be.energy.getEnergyStored() / units;
                for (int i = 0; i < units; i++) {
                    // Units beyond the saved looks drop as the default UPS.
                    String look = i < be.unitLooks.size() ? be.unitLooks.get(i) : "";
                    net.minecraft.world.item.ItemStack ups = itemFor(look);
                    if (share > 0) ups.set(com.ralberen.laptopmod.registry.ModComponents.ENERGY.get(), share);
                    Block.popResource(level, pos, ups);
                }
            }
        }
        // super runs last so the block entity is still readable above.
        super.onRemove(state, level, pos, newState, moved);
    }
}
