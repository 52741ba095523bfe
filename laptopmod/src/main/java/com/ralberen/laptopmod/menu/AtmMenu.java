/*
 * Runs the ATM screen: a tray that only takes money, above the player's inventory and hotbar. The
 * client calls send, and handle runs the command on the server if stillValid passes. handle moves
 * cash between the tray and the account through Bank, then answers with sendState. On the client,
 * received stores that reply for account() and message(). When the menu closes on the server, the
 * tray is emptied back to the player.
 */
package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.bank.Bank;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.block.AtmBlock;
import com.ralberen.laptopmod.item.BankCardItem;
import com.ralberen.laptopmod.net.BankPayload;
import com.ralberen.laptopmod.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * ATM screen: a nine-slot cash tray above the player inventory. Deposits, withdrawals and
 * transfers are carried out on the server; the tray is emptied back to the player on close.
 */
public class AtmMenu extends AbstractContainerMenu {
    /**
     * Slot indices: 0 to 8 are the tray, 9 to 35 the three inventory rows, 36 to 44 the hotbar.
     * END is 45, the exclusive upper bound given to moveItemStackTo.
     */
    public static final int TRAY = 9;
    public static final int PLAYER_START = 9;
    public static final int END = PLAYER_START + 36;

    /** Y positions of the tray, inventory and hotbar rows. */
    public static final int TRAY_Y = 124;
    public static final int INV_Y = 152;
    public static final int HOTBAR_Y = 210;

    private final BlockPos pos;
    private final Player player;
    /**
     * The container refuses anything Money.valueOf rates at zero or less, the same test the tray
     * slots apply. Non-money is therefore kept out at both the slot and the container level.
     */
    private final SimpleContainer tray = new SimpleContainer(TRAY) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack s) {
            return Money.valueOf(s) > 0;
        }
    };
    /** The last state the server sent. */
    private CompoundTag account = new CompoundTag();
    private Component message;
    private boolean messageOk;
    /**
     * Client wall-clock milliseconds when the current message arrived; message() compares against
     * it to expire the text.
     */
    private long messageAt;

    /** Client-side constructor: the ATM position comes from the buffer. */
    public AtmMenu(int windowId, Inventory inv, RegistryFriendlyByteBuf extra) {
        this(windowId, inv, extra.readBlockPos());
    }

    public AtmMenu(int windowId, Inventory inv, BlockPos pos) {
        super(ModMenus.ATM.get(), windowId);
        this.pos = pos;
        this.player = inv.player;
        // Columns are 18 pixels apart from x = 8, so tray slot 3 sits at x = 62.
        for (int i = 0; i < TRAY; i++) {
            addSlot(new Slot(tray, i, 8 + i * 18, TRAY_Y) {
                @Override
                public boolean mayPlace(ItemStack s) {
                    return Money.valueOf(s) > 0;
                }
            });
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Inventory index c + r * 9 + 9 skips the hotbar: row 0, column 0 maps to
                // inventory slot 9 and row 2, column 8 to slot 35. Hotbar indices 0 to 8 are added
                // last.
                addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, INV_Y + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            addSlot(new Slot(inv, c, 8 + c * 18, HOTBAR_Y));
        }
    }

    /**
     * Opens the screen for the ATM at {@code lower} and sends the initial account state.
     */
    public static void open(ServerPlayer player, BlockPos lower) {
        player.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new AtmMenu(id, inv, lower),
                        Component.translatable("container.laptopmod.atm")),
                buf -> buf.writeBlockPos(lower));
        // The initial state goes out only if the new AtmMenu actually became the player's open
        // menu.
        if (player.containerMenu instanceof AtmMenu menu) menu.sendState(player, null, true);
    }

    /**
     * Server side: runs an action sent by the client. Amounts and destinations arrive as raw
     * packet input.
     */
    public void handle(ServerPlayer sp, String cmd, CompoundTag data) {
        // Every command rechecks the ATM. A packet arriving after the player walked away, the
        // power went off or the card left the inventory is ignored and gets no reply.
        if (!stillValid(sp)) return;
        switch (cmd) {
            case "state" -> sendState(sp, null, true);
            case "deposit" -> {
                // Credits whatever money sits in tray slots 0 to 8 and returns the cents booked.
                // Zero means nothing was deposited, which gets the "nothing" message with ok
                // false.
                long cents = Bank.depositFrom(sp, tray, 0, TRAY, "atm");
                if (cents > 0) sound(sp, true);
                sendState(sp, cents > 0
                        ? Component.translatable("gui.laptopmod.atm.deposited", Money.format(cents))
                        : Component.translatable("gui.laptopmod.atm.nothing"), cents > 0);
            }
            case "transfer" -> {
                long cents = data.getLong("cents");
                String to = data.getString("number");
                // Look up the holder before sending so the feedback can name them.
                String holder = Bank.holderOf(sp, to);
                // A null result means success; otherwise it is a translation key, shown as the
                // failure message.
                String why = Bank.transfer(sp, to, cents);
                if (why == null) sound(sp, false);
                sendState(sp, why == null
                                ? Component.translatable("gui.laptopmod.atm.sent",
                                        Money.format(cents), holder)
                                : Component.translatable(why), why == null);
            }
            case "withdraw" -> {
                long cents = data.getLong("cents");
                // The amount is rejected before it reaches withdrawToTray, which books -cents; a
                // negative amount would become a credit.
                if (cents <= 0) {
                    sendState(sp, Component.translatable("gui.laptopmod.atm.bad_amount"), false);
                    return;
                }
                if (!withdrawToTray(sp, cents)) {
                    // The failure message quotes the current balance so the player sees how much
                    // is available.
                    sendState(sp, Component.translatable("gui.laptopmod.atm.too_little",
                            Money.format(Bank.account(sp).balance)), false);
                    return;
                }
                sound(sp, false);
                sendState(sp, Component.translatable("gui.laptopmod.atm.withdrawn",
                        Money.format(cents), Bank.pieces(cents)), true);
            }
            default -> {
            }
        }
    }

    /**
     * Debits the account first, then fills the tray; whatever does not fit goes to the player's
     * inventory or is dropped.
     */
    private boolean withdrawToTray(ServerPlayer sp, long cents) {
        BankData bank = BankData.get(sp.server);
        // The account is debited before any cash is made. If book returns false, no items are
        // created and the tray stays as it was.
        if (!bank.book(sp.getUUID(), sp.getGameProfile().getName(), -cents,
                Bank.day(sp), "bank.history.cash_out", "atm")) {
            return false;
        }
        // Each stack from Money.cash scans the tray in order. It tops up matching partial stacks
        // and fills the first empty slot it meets. Anything still left goes to the inventory, or
        // is dropped at the player if the inventory is full.
        for (ItemStack s : Money.cash(cents)) {
            ItemStack left = s;
            for (int i = 0; i < TRAY && !left.isEmpty(); i++) {
                ItemStack in = tray.getItem(i);
                if (in.isEmpty()) {
                    tray.setItem(i, left);
                    left = ItemStack.EMPTY;
                } else if (ItemStack.isSameItemSameComponents(in, left)
                        && in.getCount() < in.getMaxStackSize()) {
                    // Moves only as much as the tray stack has room for. Example: a tray stack of
                    // 60 with a maximum of 64 and 10 incoming gives n = 4. The tray stack reaches
                    // 64 and the remaining 6 carry on to later slots.
                    int n = Math.min(left.getCount(), in.getMaxStackSize() - in.getCount());
                    in.grow(n);
                    left.shrink(n);
                }
            }
            if (!left.isEmpty() && !sp.getInventory().add(left)) {
                sp.drop(left, false);
            }
        }
        tray.setChanged();
        // The tray was edited directly, so the change is pushed to the client at once instead of
        // waiting for the next sync.
        broadcastChanges();
        return true;
    }

    private void sound(ServerPlayer sp, boolean in) {
        // Deposits play a low-pitched pickup sound, and transfers and withdrawals a high page
        // turn. The null player means everyone near the ATM hears it, including sp.
        sp.level().playSound(null, pos,
                in ? SoundEvents.ITEM_PICKUP : SoundEvents.BOOK_PAGE_TURN,
                SoundSource.BLOCKS, 0.7f, in ? 0.8f : 1.4f);
    }

    private void sendState(ServerPlayer sp, Component msg, boolean ok) {
        CompoundTag out = new CompoundTag();
        // The account is always included. msg and ok are added only with a message, so a plain
        // state refresh leaves the client's last message in place.
        out.put("account", BankData.toTag(Bank.account(sp)));
        if (msg != null) {
            out.putString("msg", Component.Serializer.toJson(msg, sp.registryAccess()));
            out.putBoolean("ok", ok);
        }
        PacketDistributor.sendToPlayer(sp, new BankPayload(containerId, "state", out));
    }

    /** Client side: applies a state update from the server. */
    public void received(String cmd, CompoundTag data) {
        if (!cmd.equals("state")) return;
        account = data.getCompound("account");
        if (data.contains("msg")) {
            // The message travels as component JSON and is rebuilt with the client's registry
            // access.
            message = Component.Serializer.fromJson(data.getString("msg"), player.registryAccess());
            messageOk = data.getBoolean("ok");
            messageAt = System.currentTimeMillis();
        }
    }

    public CompoundTag account() {
        return account;
    }

    public Component message() {
        // Messages expire after five seconds.
        return message == null || System.currentTimeMillis() - messageAt >= 5000 ? null : message;
    }

    public boolean messageOk() {
        return messageOk;
    }

    public void send(String cmd, CompoundTag data) {
        PacketDistributor.sendToServer(new BankPayload(containerId, cmd, data));
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        // Returns a copy of the original stack when something moved, or EMPTY to stop the
        // shift-click.
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (index < TRAY) {
            // Tray items go to slots 9 to 44, filled from the end, so the hotbar is tried before
            // the main inventory.
            if (!moveItemStackTo(stack, TRAY, END, true)) return ItemStack.EMPTY;
        } else {
            // Only money can be shift-clicked into the tray.
            if (Money.valueOf(stack) <= 0 || !moveItemStackTo(stack, 0, TRAY, false)) {
                return ItemStack.EMPTY;
            }
        }
        // A fully moved stack clears the slot; a partial move only marks it changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public void removed(Player p) {
        super.removed(p);
        // The tray is cash in transit, not storage. It does not get to survive the screen.
        if (!p.level().isClientSide) clearContainer(p, tray);
    }

    @Override
    public boolean stillValid(Player p) {
        BlockState state = p.level().getBlockState(pos);
        // The block must still be a powered ATM and the player must carry their own card. The
        // player must also be within 8 blocks: 64 is the squared distance to the centre of the
        // block's top face.
        return state.getBlock() instanceof AtmBlock
                && state.getValue(AtmBlock.POWERED)
                && p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5) <= 64
                && !BankCardItem.ownCard(p).isEmpty();
    }
}
