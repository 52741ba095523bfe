/*
 * Handles every interaction with the peripheral blocks by switching on kind, and does all world
 * changes only on the server. The client only reports success so the hand swings. Keyboard and
 * desk uses open the menu of the computer that MonitorLink.computerNear finds for this position. A
 * keyboard and a mouse merge into a DeskSet state that keeps the mouse's look. Paper fed to a
 * printer becomes a written book built by printout from LaptopStorage. announce plays event sounds
 * at the speakers listed in a DeviceNet.Scan. Each kind stands only on a block with a sturdy top
 * face and turns to air when that support goes.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The peripheral line: a desk, a keyboard, a mouse, a speaker and a printer, told apart by {@link #kind}.
 *  · right-clicking a keyboard with a mouse (or a mouse with a keyboard) turns them into one
 *    {@link DeskSetBlock}.
 *  · a speaker chimes when used and sounds device-net events ({@link #announce}).
 *  · the printer turns a sheet of paper into the linked computer's storage listing, written out as a
 *    signed book.
 */
public class PeripheralBlock extends DeviceBlock implements CableDevice {
    /** What kind of peripheral this block is. */
    public enum Kind {
        KEYBOARD,
        MOUSE,
        SPEAKER,
        PRINTER,
        DESK,
    }

    /**
     * The codec builds every block from the properties alone, always as a KEYBOARD with the box
     * 1,0,5 to 15,2,11; kind and box are not read from the properties.
     */
    public static final MapCodec<PeripheralBlock> CODEC = simpleCodec(p -> new PeripheralBlock(p,
        Kind.KEYBOARD, 1, 0, 5, 15, 2, 11));

    public final Kind kind;

    public PeripheralBlock(BlockBehaviour.Properties properties, Kind kind, double x1, double y1, double z1,
                           double x2, double y2, double z2) {
        super(properties, x1, y1, z1, x2, y2, z2);
        this.kind = kind;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A peripheral needs the block below to have a sturdy upward face.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change from below can remove the block: it becomes air once canSurvive fails.
        // Updates from any other side go to the default handling.
        return direction == Direction.DOWN && !state.canSurvive(level, pos)
            ? Blocks.AIR.defaultBlockState()
            : super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    /** The input bits this peripheral provides; a desk counts as keyboard plus mouse. */
    public int inputBits() {
        // The four single kinds are distinct powers of two, so a desk's 3 is exactly KEYBOARD |
        // MOUSE (1 | 2).
        return switch (kind) {
            case KEYBOARD -> 1;
            case MOUSE -> 2;
            case SPEAKER -> 4;
            case PRINTER -> 8;
            case DESK -> 3;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // MOUSE has no case of its own and reaches default, which passes the click on.
        return switch (kind) {
            case KEYBOARD, DESK -> {
                // The client answers SUCCESS at once. Only the server looks up the linked computer
                // and opens a menu.
                if (level.isClientSide) {
                    yield InteractionResult.SUCCESS;
                }
                LaptopBlockEntity computer = MonitorLink.computerNear(level, pos);
                if (computer == null) {
                    player.displayClientMessage(Component.translatable("message.laptopmod.peripheral_no_computer"), true);
                } else if (player instanceof ServerPlayer sp && computer.getComputer().getItem() instanceof ComputerItem item) {
                    LaptopMenu.open(sp, computer.getBlockPos(), item, true);
                }
                yield InteractionResult.CONSUME;
            }
            case SPEAKER -> {
                if (!level.isClientSide) {
                    chime(level, pos);
                }
                // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
                yield InteractionResult.sidedSuccess(level.isClientSide);
            }
            case PRINTER -> {
                if (!level.isClientSide) {
                    player.displayClientMessage(Component.translatable("message.laptopmod.printer_hint"), true);
                }
                yield InteractionResult.sidedSuccess(level.isClientSide);
            }
            default -> InteractionResult.PASS;
        };
    }

    /** Keyboard + mouse ⇒ one desk set; paper fed to a printer ⇒ a printout; otherwise the default use. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (kind == Kind.KEYBOARD || kind == Kind.MOUSE) {
            // the mouse's look comes from this block when it is the mouse, else from the held mouse item
            int mouse = kind == Kind.MOUSE ? ModBlocks.mouseLook(this) : mouseLookOf(stack);
            // On a mouse block the held stack must be the keyboard item. On a keyboard block a
            // held mouse item is enough, which is the case whenever its look is non-negative.
            boolean other = kind == Kind.MOUSE ? stack.is(ModItems.KEYBOARD.get()) : mouse >= 0;
            if (other && mouse >= 0) {
                if (!level.isClientSide) {
                    // The desk set takes over this block's position and facing and stores the
                    // mouse look in LOOK, so the clicked peripheral is replaced. The held partner
                    // item is used up unless the player is in creative mode.
                    BlockState set = ModBlocks.DESK_SET.get().defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, state.getValue(HorizontalDirectionalBlock.FACING));
                    level.setBlock(pos, set.setValue(DeskSetBlock.LOOK, mouse), Block.UPDATE_ALL);
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                    level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 1.0F, 1.2F);
                }
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }
        }
        // The client answers SUCCESS without any checks. Only the server decides whether a
        // printout is made.
        if (kind == Kind.PRINTER && stack.is(Items.PAPER)) { // feeding paper: SERVER side only
            if (level.isClientSide) {
                return ItemInteractionResult.SUCCESS;
            }
            LaptopBlockEntity computer = MonitorLink.computerNear(level, pos);
            if (computer == null) {
                player.displayClientMessage(Component.translatable("message.laptopmod.peripheral_no_computer"), true);
            } else if (computer.inUse() || !computer.isRunning()) {
                player.displayClientMessage(Component.translatable("message.laptopmod.printer_busy"), true);
            } else {
                ItemStack book = printout(computer);
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                // If the inventory has no room, the book is dropped at the player.
                if (!player.getInventory().add(book)) {
                    player.drop(book, false);
                }
                level.playSound(null, pos, SoundEvents.UI_LOOM_SELECT_PATTERN, SoundSource.BLOCKS, 1.0F, 0.8F);
            }
            // CONSUME is returned whatever the outcome, so held paper never falls through to the
            // default use with its hint message.
            return ItemInteractionResult.CONSUME;
        }
        // Any other held item passes on to the default block interaction, which leads to
        // useWithoutItem.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** The computer's storage listing as a signed book — one page per dozen entries, plus a total page. */
    private static ItemStack printout(LaptopBlockEntity computer) {
        List<ItemStack> files = LaptopStorage.readStorage(computer.getComputer());
        List<Filterable<Component>> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        int lines = 0;
        int total = 0;
        // Empty stacks are skipped: they add no line and no count.
        for (ItemStack s : files) {
            if (s.isEmpty()) {
                continue;
            }
            total += s.getCount();
            page.append(s.getCount()).append("x ").append(s.getHoverName().getString()).append('\n');
            // A page is closed after every 12 entries. For example, 25 entries fill two full pages
            // and leave 1 line for the tail.
            if (++lines == 12) {
                pages.add(Filterable.passThrough(Component.literal(page.toString())));
                page.setLength(0);
                lines = 0;
            }
        }
        // The partial last page is kept. With no entries at all, there are no pages and no lines,
        // so a single page with the printer_empty text is added. With exactly 12 entries, lines is
        // back to 0 and no blank page follows.
        if (lines > 0 || pages.isEmpty()) {
            if (lines == 0) {
                page.append(Component.translatable("message.laptopmod.printer_empty").getString());
            }
            pages.add(Filterable.passThrough(Component.literal(page.toString())));
        }
        // closing page with the total item count
        pages.add(Filterable.passThrough(Component.literal("Σ " + total)
            .withStyle(Style.EMPTY.withBold(true))));
        // With 25 entries the book holds 3 listing pages plus the total page. With entries 3x and
        // 5x it holds one listing page and "Σ 8".
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
            Filterable.passThrough("Printout"), "Printer", 0, pages, true));
        return book;
    }

    static int mouseLookOf(ItemStack stack) {
        // Returns the look only for a BlockItem whose block is a MOUSE peripheral, and -1 for
        // anything else. Callers use -1 to mean "no mouse".
        return stack.getItem() instanceof BlockItem bi && bi.getBlock() instanceof PeripheralBlock pb
            && pb.kind == Kind.MOUSE ? ModBlocks.mouseLook(bi.getBlock()) : -1;
    }

    private static void play(Level level, BlockPos speaker, SoundEvent sound, float pitch) {
        // A null player means the sound is sent to everyone nearby, including the one who
        // triggered it. Volume is fixed at 1.
        level.playSound(null, speaker, sound, SoundSource.BLOCKS, 1, pitch);
    }

    /** Two chime notes in a row. */
    private static void chime(Level level, BlockPos speaker) {
        // Both notes are issued in the same call with no delay, the second at a higher pitch.
        play(level, speaker, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.19F);
        play(level, speaker, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.59F);
    }

    /** Events a speaker can announce. */
    public enum Event {
        STARTED, STOPPED, ALARM
    }

    /** Sounds every loaded speaker on the cable. */
    public static void announce(Level level, DeviceNet.Scan devices, Event event) {
        // isLoaded is checked before getBlockState, so a listed position in an unloaded area is
        // skipped rather than read. Positions that no longer hold a speaker peripheral are skipped
        // as well.
        for (BlockPos p : devices.speakers()) {
            if (!level.isLoaded(p) || !(level.getBlockState(p).getBlock() instanceof PeripheralBlock pb)
                || pb.kind != Kind.SPEAKER) {
                continue;
            }
            // STARTED reuses the use chime, STOPPED plays one low bass note, and ALARM plays two
            // bit notes going from high to lower pitch.
            switch (event) {
                case STARTED -> chime(level, p);
                case STOPPED -> play(level, p, SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F);
                case ALARM -> {
                    play(level, p, SoundEvents.NOTE_BLOCK_BIT.value(), 2.0F);
                    play(level, p, SoundEvents.NOTE_BLOCK_BIT.value(), 1.4F);
                }
            }
        }
    }
}
