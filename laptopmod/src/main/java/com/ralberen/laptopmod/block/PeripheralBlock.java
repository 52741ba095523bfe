/*
 * Handles several peripherals in one block class, told apart by the kind field fixed at
 * construction. Empty-hand use lets the keyboard or desk open the nearest computer, makes the
 * speaker chime and shows the printer hint. Use with an item merges a keyboard and a mouse into a
 * desk set, or feeds paper to the printer, which turns the computer's stored items into a written
 * book. inputBits gives each kind its bit mask, and announce plays event sounds on the speakers a
 * DeviceNet scan found. The block turns to air when the block below stops offering a sturdy top
 * face.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModItems;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** One block class for the keyboard, mouse, speaker, printer and desk
 *  peripherals that work with a computer nearby. */
public class PeripheralBlock extends DeviceBlock implements CableDevice {
    /** The kind of peripheral; each one maps to its input bits in inputBits(). */
    public enum Kind { KEYBOARD, MOUSE, SPEAKER, PRINTER, DESK }

    /**
     * simpleCodec supplies only the Properties, so the kind and the six box numbers here are fixed
     * values.
     */
    public static final MapCodec<PeripheralBlock> CODEC = simpleCodec(p -> new PeripheralBlock(
            p, Kind.KEYBOARD, 1, 0, 5, 15, 2, 11));

    public final Kind kind;

    public PeripheralBlock(Properties properties, Kind kind,
                           double x1, double y1, double z1, double x2, double y2, double z2) {
        super(properties, x1, y1, z1, x2, y2, z2);
        // Every behaviour below switches on this kind.
        this.kind = kind;
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    /** Needs a sturdy block underneath. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only the top face of the block directly below is checked.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Support can only change from below, so other directions go straight to the parent; once
        // the block can no longer survive, it is replaced with air.
        return direction == Direction.DOWN && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    /** The input bits this peripheral provides; the desk counts as keyboard and mouse. */
    public int inputBits() {
        // Keyboard 1 and mouse 2 give the desk 3 (1 | 2); the speaker has 4 and the printer 8, so
        // each capability has its own bit and masks can be combined without overlap.
        return switch (kind) {
            case KEYBOARD -> 1;
            case MOUSE -> 2;
            case DESK -> 3;
            case SPEAKER -> 4;
            case PRINTER -> 8;
        };
    }

    /** Keyboard and desk open the nearby computer, the speaker chimes, the printer shows a hint. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        return switch (kind) {
            case KEYBOARD, DESK -> {
                // The client returns success at once; the computer lookup and menu opening happen
                // only on the server.
                if (level.isClientSide()) yield InteractionResult.SUCCESS;
                LaptopBlockEntity computer = MonitorLink.computerNear(level, pos);
                if (computer == null) {
                    player.displayClientMessage(Component.translatable(
                            "message.laptopmod.peripheral_no_computer"), true);
                } else if (player instanceof ServerPlayer sp
                        && computer.getComputer().getItem() instanceof ComputerItem item) {
                    // A server opens its pool menu instead of the laptop screen.
                    if (item.kind == ComputerKind.SERVER) ServerPoolMenu.open(sp, pos);
                    else LaptopMenu.open(sp, computer.getBlockPos(), item, true);
                }
                // CONSUME is returned on the server whether or not a menu opened, for example when
                // the player is not a ServerPlayer or the computer holds no ComputerItem.
                yield InteractionResult.CONSUME;
            }
            case SPEAKER -> {
                if (!level.isClientSide()) chime(level, pos);
                // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
                yield InteractionResult.sidedSuccess(level.isClientSide());
            }
            case PRINTER -> {
                // An empty hand only gets a hint on how to use the printer.
                if (!level.isClientSide())
                    player.displayClientMessage(Component.translatable(
                            "message.laptopmod.printer_hint"), true);
                yield InteractionResult.sidedSuccess(level.isClientSide());
            }
            // Only MOUSE reaches this branch, since it has no empty-hand action.
            default -> InteractionResult.PASS;
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // For a placed mouse, the look comes from this block and the held item must be a keyboard.
        // For a placed keyboard, the look comes from the held stack, which is -1 unless the stack
        // is a mouse.
        if (kind == Kind.KEYBOARD || kind == Kind.MOUSE) {
            // A keyboard and a mouse combine into a desk set, whichever of
            // the two is placed and whichever is held.
            int mouse = kind == Kind.MOUSE ? ModBlocks.mouseLook(this) : mouseLookOf(stack);
            boolean other = kind == Kind.MOUSE ? stack.is(ModItems.KEYBOARD.get()) : mouse >= 0;
            // Example: a placed keyboard with a held mouse whose look is 2 gives mouse = 2 and
            // other = true, so a desk set with LOOK 2 replaces it. A negative look never combines.
            if (other && mouse >= 0) {
                if (!level.isClientSide()) {
                    // The desk set keeps the facing of the block that was placed, not the facing
                    // of the held item.
                    level.setBlock(pos, ModBlocks.DESK_SET.get().defaultBlockState()
                            .setValue(FACING, state.getValue(FACING))
                            .setValue(DeskSetBlock.LOOK, mouse), Block.UPDATE_ALL);
                    // Creative players keep the held item.
                    if (!player.getAbilities().instabuild) stack.shrink(1);
                    level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 1f, 1.2f);
                }
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }
        }
        // Only paper starts printing; any other item falls through to the end.
        if (kind == Kind.PRINTER && stack.is(Items.PAPER)) {
            if (level.isClientSide()) return ItemInteractionResult.SUCCESS;
            LaptopBlockEntity computer = MonitorLink.computerNear(level, pos);
            if (computer == null) {
                player.displayClientMessage(Component.translatable(
                        "message.laptopmod.peripheral_no_computer"), true);
            } else if (computer.inUse() || !computer.isRunning()) {
                // Busy while someone is using the computer or it is not running.
                player.displayClientMessage(Component.translatable("message.laptopmod.printer_busy"), true);
            } else if (OsData.hasPassword(computer.getComputer())) {
                // A password-protected computer does not print.
                player.displayClientMessage(Component.translatable("message.laptopmod.printer_locked"), true);
            } else {
                // The printout lists what the computer has stored.
                ItemStack book = printout(computer);
                // Paper is used up only once a printout is made; a missing, busy or locked
                // computer leaves the stack untouched.
                if (!player.getAbilities().instabuild) stack.shrink(1);
                // When the inventory has no room, the book is dropped at the player instead.
                if (!player.getInventory().add(book))
                    player.drop(book, false);
                printFx(level, pos);
            }
            // Refusals also return CONSUME, so paper on a printer never falls back to the
            // empty-hand hint.
            return ItemInteractionResult.CONSUME;
        }
        // Any other item, or a keyboard and mouse pair that did not match, goes on to the default
        // interaction, which is the empty-hand use above.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** The printing sound at a printer; the notes app prints through it too. */
    public static void printFx(Level level, BlockPos printer) {
        level.playSound(null, printer, SoundEvents.UI_LOOM_SELECT_PATTERN, SoundSource.BLOCKS, 1f, 0.8f);
    }

    /** Paper: the storage as a book, twelve lines to a page, then a page with the total. */
    private static ItemStack printout(LaptopBlockEntity computer) {
        // The stacks read from the computer's storage, in order, are the source of every line.
        List<ItemStack> files = LaptopStorage.readStorage(computer.getComputer());
        List<Filterable<Component>> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        int lines = 0, total = 0;
        // Each non-empty stack adds its count to the total and a line "count x name". Every
        // twelfth line closes a page, so 13 stacks make a page of 12, a page of 1, then the total
        // page.
        for (ItemStack s : files) {
            if (s.isEmpty()) continue;
            total += s.getCount();
            page.append(s.getCount()).append("x ").append(s.getHoverName().getString()).append('\n');
            if (++lines == 12) { pages.add(Filterable.passThrough(Component.literal(page.toString()))); page.setLength(0); lines = 0; }
        }
        // A partly filled page is flushed here. When nothing was stored, no page exists yet and
        // the single page carries the empty message; exactly 12 stacks leave lines at 0 with a
        // page already made, so no blank page is added.
        if (lines > 0 || pages.isEmpty()) {
            if (lines == 0) page.append(Component.translatable("message.laptopmod.printer_empty").getString());
            pages.add(Filterable.passThrough(Component.literal(page.toString())));
        }
        // The bold total page is always last, even when the total is 0.
        pages.add(Filterable.passThrough(Component.literal("Σ " + total).withStyle(Style.EMPTY.withBold(true))));
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // Title "Printout", author "Printer", generation 0, and the content marked as resolved.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Printout"), "Printer", 0, pages, true));
        return book;
    }

    /**
     * Returns the mouse look of a held mouse block item, and -1 for any other stack; callers treat
     * a negative value as "not a mouse".
     */
    static int mouseLookOf(ItemStack stack) {
        return stack.getItem() instanceof BlockItem bi && bi.getBlock() instanceof PeripheralBlock pb
                && pb.kind == Kind.MOUSE ? ModBlocks.mouseLook(bi.getBlock()) : -1;
    }

    /* Speaker sounds. */
    private static void play(Level level, BlockPos speaker, SoundEvent sound, float pitch) {
        level.playSound(null, speaker, sound, SoundSource.BLOCKS, 1f, pitch);
    }

    private static void chime(Level level, BlockPos speaker) {
        // The same chime plays at two pitches so the start sound is a two-note rise.
        play(level, speaker, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.19f);
        play(level, speaker, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.59f);
    }

    /** Machine events announced on every loaded speaker found by the device scan. */
    public enum Event { STARTED, STOPPED, ALARM }

    public static void announce(Level level, DeviceNet.Scan devices, Event event) {
        for (BlockPos p : devices.speakers()) {
            // Each scanned position is checked again: unloaded positions and those no longer
            // holding a speaker are skipped, so a stale scan plays nothing at them.
            if (!level.isLoaded(p) || !(level.getBlockState(p).getBlock() instanceof PeripheralBlock pb)
                    || pb.kind != Kind.SPEAKER) continue;
            // STARTED reuses the chime, STOPPED plays one low bass note, and ALARM plays two high
            // bit notes.
            switch (event) {
                case STARTED -> chime(level, p);
                case STOPPED -> play(level, p, SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f);
                case ALARM -> { play(level, p, SoundEvents.NOTE_BLOCK_BIT.value(), 2f);
                                play(level, p, SoundEvents.NOTE_BLOCK_BIT.value(), 1.4f); }
            }
        }
    }
}
