package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Shared state and helpers of the laptop OS actions. Each app is a part, a
 * context of its own built on first use through the {@link #part} registry
 * below; every part shares the menu, the player, the console lines and the
 * registry itself.
 */
abstract class OsContext {
    final LaptopMenu menu;
    final ServerPlayer player;
    final ServerLevel level;
    final MinecraftServer server;

    /** The shared list everything prints to; one instance across the tree. */
    final List<Component> lines;

    /** One context per part, built the first time the part is used and shared
     * by every part. */
    private final Map<Class<?>, OsContext> parts;

    /**
     * Only this constructor creates fresh lines and a fresh registry. Parts built through part
     * receive an existing context and share both.
     */
    OsContext(LaptopMenu menu, ServerPlayer player) {
        this.menu = menu;
        this.player = player;
        this.level = player.serverLevel();
        this.server = player.server;
        this.lines = new ArrayList<>();
        this.parts = new HashMap<>();
    }

    /** Every part shares this one context's lines and registry. */
    OsContext(OsContext from) {
        this.menu = from.menu;
        this.player = from.player;
        this.level = from.level;
        this.server = from.server;
        // The same list instance, not a copy, so every part's output lands in one console.
        this.lines = from.lines;
        this.parts = from.parts;
    }

    // ---- the part registry ----

    /**
     * The context of another part, built on first use. The one unchecked spot
     * is the cast, safe because a class only ever keys a context of that very
     * class.
     */
    @SuppressWarnings("unchecked")
    private <T extends OsContext> T part(Class<T> type, Function<OsContext, T> make) {
        // The built part is stored in the shared map, so asking for it again from any part returns
        // the same instance.
        OsContext found = parts.get(type);
        if (found == null) {
            found = make.apply(this);
            parts.put(type, found);
        }
        return (T) found;
    }

    DesktopOs desktop() {
        return part(DesktopOs.class, DesktopOs::new);
    }

    StoreOs store() {
        return part(StoreOs.class, StoreOs::new);
    }

    BankOs bank() {
        return part(BankOs.class, BankOs::new);
    }

    MailOs mail() {
        return part(MailOs.class, MailOs::new);
    }

    MarketOs market() {
        return part(MarketOs.class, MarketOs::new);
    }

    NetworkOs network() {
        return part(NetworkOs.class, NetworkOs::new);
    }

    DatacenterOs datacenter() {
        return part(DatacenterOs.class, DatacenterOs::new);
    }

    DevicesOs devices() {
        return part(DevicesOs.class, DevicesOs::new);
    }

    NotesOs notes() {
        return part(NotesOs.class, NotesOs::new);
    }

    NotifyOs notices() {
        return part(NotifyOs.class, NotifyOs::new);
    }

    SortOs sort() {
        return part(SortOs.class, SortOs::new);
    }

    WebOs web() {
        return part(WebOs.class, WebOs::new);
    }

    ExtraOs extra() {
        return part(ExtraOs.class, ExtraOs::new);
    }

    StocksOs stocks() {
        return part(StocksOs.class, StocksOs::new);
    }

    HardwareOs hardware() {
        return part(HardwareOs.class, HardwareOs::new);
    }

    ConsoleOs terminal() {
        return part(ConsoleOs.class, ConsoleOs::new);
    }

    // ---- what the whole os shares ----

    HolderLookup.Provider registries() {
        return level.registryAccess();
    }

    /** Send an action's result through the menu. */
    void reply(String action, CompoundTag out) {
        menu.sendOs(action, out);
    }

    void message(String action, boolean ok, Component text) {
        CompoundTag out = new CompoundTag();
        out.putBoolean("ok", ok);
        out.putString("msg", Component.Serializer.toJson(text, registries()));
        reply(action, out);
    }

    /** The computer's OS state. */
    CompoundTag os() {
        // OsData.get returns a copy. Edits take effect only after saveOs.
        return OsData.get(menu.computerStack());
    }

    void saveOs(CompoundTag os) {
        OsData.set(menu.computerStack(), os);
        // The menu is told after the item is updated.
        menu.osChanged();
    }

    boolean requireOnline(String action) {
        if (menu.link().online()) {
            return true;
        }
        // Prints the offline message itself; callers just return on false.
        message(action, false, Component.translatable("os.laptopmod.offline"));
        return false;
    }

    /** Free file space: file capacity less the items already stored. */
    int freeSpace() {
        // Clamped at zero because the used count can exceed the capacity. A capacity of 64 with 70
        // stored items gives 0, not -6.
        return Math.max(0, menu.fileCapacity() - menu.usedItems());
    }

    static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** The wire form of one item - a single copy, count normalized. */
    static CompoundTag itemTag(ItemStack s, HolderLookup.Provider registries) {
        // Count forced to 1 so the wire form never carries a quantity. A stack of 64 sends the
        // same tag as a single item.
        return (CompoundTag) s.copyWithCount(1).save(registries);
    }

    /** The item a wire form holds, empty when it cannot be read. */
    ItemStack readItem(CompoundTag t) {
        // An unreadable tag yields EMPTY, so callers test isEmpty instead of catching.
        return ItemStack.parse(registries(), t).orElse(ItemStack.EMPTY);
    }

    // ---- the item files ----

    /** How many of an item a file list holds, summed across every stack. */
    static int countIn(List<ItemStack> files, ItemStack item) {
        long n = 0;
        // Normalized like stored files, so a freshly given item matches the files it produced.
        ItemStack want = LaptopStorage.normalize(item.copyWithCount(1));
        for (ItemStack s : files) {
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, want)) {
                n += s.getCount();
            }
        }
        // Summed in a long because stacks grown by change can pass any per-stack limit; the total
        // is clamped to Integer.MAX_VALUE rather than wrapping.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Add items to a file list: piling items grow a stack, others go in one file each. */
    public static void addFiles(List<ItemStack> files, ItemStack item, int amount) {
        if (amount <= 0) {
            return;
        }
        if (LaptopStorage.piles(item)) {
            change(files, item, amount);
            return;
        }
        // Non-piling items get one file each. Each is its own copy, so shrinking one never touches
        // another.
        ItemStack one = LaptopStorage.normalize(item.copyWithCount(1));
        for (int i = 0; i < amount; i++) {
            files.add(one.copy());
        }
    }

    /** Move a signed number of an item within a file list - positive adds, negative removes. */
    static void change(List<ItemStack> files, ItemStack item, int amount) {
        ItemStack want = LaptopStorage.normalize(item.copyWithCount(1));
        for (int i = 0; i < files.size(); i++) {
            ItemStack s = files.get(i);
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, want)) {
                continue;
            }
            // A positive amount goes entirely onto the first matching stack. grow does not cap it
            // at the item's max stack size.
            if (amount >= 0) {
                s.grow(amount);
                return;
            }
            int take = Math.min(s.getCount(), -amount);
            s.shrink(take);
            // An emptied slot becomes EMPTY rather than being removed, so the loop index and other
            // files' positions stay valid.
            if (s.isEmpty()) {
                files.set(i, ItemStack.EMPTY);
            }
            amount += take;
            if (amount == 0) {
                return;
            }
        }
        // A removal larger than what is held empties every match and stops; the shortfall is
        // ignored. A positive amount with no match becomes a new stack.
        if (amount > 0) {
            files.add(want.copyWithCount(amount));
        }
    }

    /**
     * Only the main inventory and offhand are counted; armor slots are not.
     */
    static int countInventory(Inventory inv, Predicate<ItemStack> what) {
        int n = 0;
        for (ItemStack s : inv.items) {
            if (what.test(s)) {
                n += s.getCount();
            }
        }
        for (ItemStack s : inv.offhand) {
            if (what.test(s)) {
                n += s.getCount();
            }
        }
        return n;
    }

    static void takeInventory(Inventory inv, Predicate<ItemStack> what, int amount) {
        // Walks the same slots in the same order as countInventory. If fewer than amount match,
        // all matches are taken and it stops.
        for (List<ItemStack> list : List.of(inv.items, inv.offhand)) {
            for (ItemStack s : list) {
                if (amount <= 0) {
                    inv.setChanged();
                    return;
                }
                if (!what.test(s)) {
                    continue;
                }
                int take = Math.min(amount, s.getCount());
                s.shrink(take);
                amount -= take;
            }
        }
        inv.setChanged();
    }

    /** Hand items to the player, dropping whatever does not fit. */
    void give(ItemStack item, int amount) {
        while (amount > 0) {
            // Split into pieces no larger than the max stack size. 130 of an item that stacks to
            // 64 goes in as 64, 64, 2.
            int n = Math.min(amount, item.getMaxStackSize());
            player.getInventory().placeItemBackInInventory(item.copyWithCount(n));
            amount -= n;
        }
    }

    /** The computer at a loaded position in any dimension, or null when none stands there. */
    LaptopBlockEntity computerAt(GlobalPos globalPos) {
        ServerLevel target = server.getLevel(globalPos.dimension());
        // Unloaded positions answer null instead of being looked up.
        if (target == null || !target.isLoaded(globalPos.pos())) {
            return null;
        }
        return target.getBlockEntity(globalPos.pos()) instanceof LaptopBlockEntity c ? c : null;
    }

    /**
     * The outcome of an operation: whether it worked, the message to show,
     * and a room count.
     */
    record Answer(boolean ok, Component msg, int room) {
        Answer(boolean ok, Component msg) {
            // A room count of 0 when none applies.
            this(ok, msg, 0);
        }
    }

    /** Whether two item files hold the same stuff, compared component-exact
     * after normalizing both; an empty first stack never matches. */
    static boolean same(ItemStack first, ItemStack second) {
        return !first.isEmpty() && ItemStack.isSameItemSameComponents(
                LaptopStorage.normalize(first.copyWithCount(1)),
                LaptopStorage.normalize(second.copyWithCount(1)));
    }

    /**
     * Print a line to the shared console; failures go through {@link #fail},
     * and {@link #answer} renders an operation's outcome.
     */
    void say(Component c) {
        lines.add(c);
    }

    void say(String key, Object... args) {
        lines.add(Component.translatable("os.laptopmod.console." + key, args));
    }

    void fail(Component c) {
        lines.add(c.copy().withStyle(ChatFormatting.RED));
    }

    void fail(String key, Object... args) {
        fail(Component.translatable("os.laptopmod.console." + key, args));
    }

    /** Print an answer: green when it worked, red as a failure. */
    void answer(Answer a) {
        if (a.ok()) {
            say(a.msg().copy().withStyle(ChatFormatting.GREEN));
        } else {
            fail(a.msg());
        }
    }
}
