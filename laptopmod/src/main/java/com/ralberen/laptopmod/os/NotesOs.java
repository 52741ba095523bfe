/*
 * Serves the notes app: sends the stored notes, replaces them with a trimmed copy of the client's
 * list, and prints one note as a written book. Printing needs a printer, found through the menu's
 * device bits or a printer block near the player, and one paper unless the player builds
 * instantly. The note text is then split into book pages.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.PeripheralBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/** Notes editing + book printing. */
final class NotesOs extends OsContext {
    NotesOs(OsContext from) { super(from); }

    void notesGet() {
        CompoundTag out = new CompoundTag();
        out.put("notes", OsData.list(os(), "notes").copy());
        reply("notes_get", out);
    }

    void notesSave(CompoundTag in) {
        // Builds a fresh list so only title and text survive from each incoming note, each clipped
        // to its limit; the whole stored list is then replaced.
        ListTag clean = new ListTag();
        for (Tag t : in.getList("notes", Tag.TAG_COMPOUND)) {
            CompoundTag n = (CompoundTag) t;
            CompoundTag c = new CompoundTag();
            c.putString("title", clip(n.getString("title"), OsData.MAX_NOTE_TITLE));
            c.putString("text", clip(n.getString("text"), OsData.MAX_NOTE_TEXT));
            clean.add(c);
            // Checked after the add, so the loop stops as soon as the list reaches MAX_NOTES and
            // later notes are dropped.
            if (clean.size() >= OsData.MAX_NOTES) break;
        }
        CompoundTag os = os();
        os.put("notes", clean);
        saveOs(os);
        message("notes_save", true, Component.translatable("os.laptopmod.notes.saved"));
    }

    boolean printerNearby() {
        // A placed laptop with the printer device bit set counts as having a printer
        if (menu.placedPos() != null && (menu.devices() & 8) != 0) return true;
        // Scans an 11 by 5 by 11 box around the player, offsets -5..5 horizontally and -2..2
        // vertically, 605 blocks in all.
        BlockPos o = player.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-5, -2, -5), o.offset(5, 2, 5)))
            if (level.getBlockState(p).getBlock() instanceof PeripheralBlock pb
                    && pb.kind == PeripheralBlock.Kind.PRINTER) return true;
        return false;
    }

    /**
     * Same box as printerNearby, used only to pick where the print effect shows; immutable() is
     * needed because betweenClosed hands out one reused mutable position.
     */
    private BlockPos findPrinter(BlockPos o) {
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-5, -2, -5), o.offset(5, 2, 5)))
            if (level.getBlockState(p).getBlock() instanceof PeripheralBlock pb
                    && pb.kind == PeripheralBlock.Kind.PRINTER) return p.immutable();
        return null;
    }

    void notesPrint(CompoundTag in) {
        List<CompoundTag> notes = OsData.notes(os());
        int i = in.getInt("index");
        if (i < 0 || i >= notes.size()) return;
        if (!printerNearby()) {
            message("notes_print", false, Component.translatable("os.laptopmod.notes.no_printer"));
            return;
        }
        boolean free = player.getAbilities().instabuild;
        if (!free && countInventory(player.getInventory(), s -> s.is(Items.PAPER)) < 1) {
            message("notes_print", false, Component.translatable("os.laptopmod.notes.no_paper"));
            return;
        }
        if (!free) takeInventory(player.getInventory(), s -> s.is(Items.PAPER), 1);
        // Tries near the menu origin, then near the player; if the printer came only from the
        // device bits and no block is found, the book prints without the effect.
        BlockPos printer = findPrinter(menu.origin());
        if (printer == null) printer = findPrinter(player.blockPosition());
        if (printer != null) PeripheralBlock.printFx(level, printer);

        CompoundTag note = notes.get(i);
        String title = note.getString("title").isBlank()
                ? Component.translatable("os.laptopmod.notes.untitled").getString()
                : note.getString("title");

        List<Filterable<Component>> pages = new ArrayList<>();
        String text = note.getString("text");
        StringBuilder page = new StringBuilder();
        int lines = 0;
        // The -1 limit keeps trailing empty strings, so blank lines at the end still use a row.
        for (String line : text.split("\n", -1)) {
            // Estimates wrapped rows at 19 characters each, rounded up, at least 1: a 40-character
            // line gives (40+18)/19 = 3 rows.
            int rows = Math.max(1, (line.length() + 18) / 19);
            // Starts a new page when this line would push past 14 rows; a non-empty page is
            // required, so one line longer than 14 rows sits alone on a page without being split.
            if (lines + rows > 14 && page.length() > 0) {
                pages.add(Filterable.passThrough(Component.literal(page.toString())));
                page.setLength(0);
                lines = 0;
            }
            page.append(line).append('\n');
            lines += rows;
        }
        if (page.length() > 0 || pages.isEmpty())
            pages.add(Filterable.passThrough(Component.literal(page.toString())));

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // Title is clipped to 32 characters and pages to the first 100, with generation 0 and the
        // player's profile name as author.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(clip(title, 32)), player.getGameProfile().getName(),
                0, pages.subList(0, Math.min(100, pages.size())), true));
        player.getInventory().placeItemBackInInventory(book);
        level.playSound(null, player.blockPosition(), SoundEvents.UI_LOOM_SELECT_PATTERN, SoundSource.BLOCKS, 1f, 0.8f);
        message("notes_print", true, Component.translatable("os.laptopmod.notes.printed", title));
    }
}
