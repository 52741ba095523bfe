/*
 * Drives the mod's in-game operating system the way a player would, inside a running game host.
 * Each test places computers, routers and other blocks, opens a computer's screen, and then clicks
 * icons and buttons or types keys. It then checks both the client's latest OS answers and the OS
 * data saved on the computer. The helpers read the screen's, the shell's and the front app's
 * fields by name through the field and call helpers, and most of them render a frame before
 * clicking so that positions match what is drawn. Tests that need a second player switch the
 * client to them with playAs, and reset switches back to the host's own player after each test.
 */
package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.*;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.client.LaptopScreen;
import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.client.os.OsShell;
import com.ralberen.laptopmod.datacenter.DcBlock;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.Chess;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModDatacenter;
import com.ralberen.laptopmod.registry.ModItems;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The in-game OS jobs (O1-O34), each started from a placed computer's screen: icons, clicks and keys. */
@SuppressWarnings("unchecked")
class OsJobsTest extends HostTest {

    /** The host's own player, while a test plays as another one. */
    private static ServerPlayer me;

    /**
     * Runs after every test, failed ones included, so a test that switched to another player
     * cannot leave the next test playing as them. me stays null until the first switch, so tests
     * that never switch skip this step.
     */
    @AfterEach
    void reset() {
        if (me != null) playAs(me);
    }

    /** The client now plays as this player: the host's player and the client's player change to it. */
    private static void playAs(ServerPlayer p) {
        // Any open container is closed for the current player before the switch, so no screen
        // stays attached to the player being replaced.
        if (mc().screen != null) mc().player.closeContainer();
        // Only the first switch records the host's own player. Later switches never overwrite it,
        // so reset can always return to it.
        if (me == null) me = player();
        try {
            // The static field player on host.Host is overwritten, using a null target because the
            // field is static. Any reflection failure is rethrown unchecked, so the test stops at
            // once.
            Field f = host.Host.class.getDeclaredField("player");
            f.setAccessible(true);
            f.set(null, p);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // NeoForge's joinWorld then makes the client treat p as its own player in the same level,
        // so the screens and input that follow are p's.
        net.neoforged.neoforge.client.ClientHooks.joinWorld(level(), p);
    }

    // ---------------------------------------------------------------- setup

    /** How many of an item the placed computer holds in its files. */
    private static int filesOf(BlockPos pos, net.minecraft.world.item.Item item) {
        // Sums the counts of every stack of the item, so split stacks add up: stacks of 64 and 3
        // give 67. The block at pos must be a LaptopBlockEntity, or the cast fails.
        int n = 0;
        for (ItemStack s : com.ralberen.laptopmod.item.LaptopStorage.readStorage(((LaptopBlockEntity) level().getBlockEntity(pos)).getComputer()))
            if (s.is(item)) n += s.getCount();
        return n;
    }

    /** Places a laptop with these apps and opens it on its desktop. */
    private static BlockPos desktop(String... apps) {
        // Every laptop placed through this helper sits at x+8, z+2 from the test area, the same
        // spot most tests use for their main computer.
        return openLaptop(laptop(apps), area().offset(8, 0, 2));
    }

    /** The other player right-clicks the block with an empty hand. */
    private static void useAs(ServerPlayer p, BlockPos pos) {
        // The hit point is half a block north of the block's centre, the middle of its north face,
        // which matches the face given. The empty stack makes it a bare-hand use run on the server
        // for that player.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.NORTH, 0.5), Direction.NORTH, pos, false);
        p.gameMode.useItemOn(p, level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
    }

    // ---------------------------------------------------------------- the screen

    private static LaptopScreen screen() {
        // The cast fails unless a computer screen is open, so every helper built on it needs a
        // laptop screen in front.
        return (LaptopScreen) mc().screen;
    }

    private static OsShell shell() {
        return (OsShell) field(screen(), "shell");
    }

    /** The app in front, or null. */
    private static OsApp app() {
        // front is the shell's foreground window and its app field the running app, so null means
        // only the desktop is showing.
        Object win = field(shell(), "front");
        return win == null ? null : (OsApp) field(win, "app");
    }

    /** The latest answer the client got for an OS action. */
    private static CompoundTag answer(String action) {
        // Answers are kept per action name, so this returns the newest reply to that action, which
        // may come from an earlier step.
        return menu().osAnswer(action);
    }

    /** The message of the latest answer: its translation key, or its text when it has none. */
    private static String msg(String action) {
        // The raw msg string is parsed by the shell itself, so tests compare against what the
        // player would be shown. A translatable message yields its key, such as
        // os.laptopmod.offline, and a literal yields its plain text.
        Component c = shell().parse(answer(action).getString("msg"));
        return c.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t ? t.getKey() : c.getString();
    }

    /** Clicks (press and release) at a GUI position. */
    private static void click(double x, double y) {
        // Button 0 is the left mouse button. Both halves of the click are sent, then one tick
        // passes so the server can handle any action the click sent.
        screen().mouseClicked(x, y, 0);
        screen().mouseReleased(x, y, 0);
        tick(1);
    }

    /** Clicks the icon of an app on the first desktop page, as a player opens it. */
    private static OsApp launch(String id) {
        // A frame is rendered first so the shell's layout matches what it would draw now.
        mc().renderFrame(0, 0);
        int k = desk().indexOf(id);
        // Only indexes 0 to 23 can be clicked this way, because icon() computes first-page
        // positions on a grid eight wide and three high. A later icon fails here, and the message
        // shows the whole layout.
        assertTrue(k >= 0 && k < 24, id + " has an icon on the first page: " + desk());
        double[] at = icon(k);
        click(at[0], at[1]);
        // Two more ticks let the window open before app() reads the front one.
        tick(2);
        return app();
    }

    /** Opens an app and waits out a networked app's connect delay. */
    private static OsApp launchOnline(String id) {
        OsApp app = launch(id);
        // 25 ticks cover the connect delay of the networked apps before their answers are read.
        tick(25);
        return app;
    }

    /** Draws a frame, then clicks the front app's button (or area) with this id where it was drawn. */
    private static void press(String id) {
        // The failure message is built only when the assertion fails, and it lists the ids of
        // every button the front app has.
        assertTrue(pressIfShown(id), () -> "no button " + id + " on " + app().getClass().getSimpleName() + ": "
                + ((List<?>) field(app(), "buttons")).stream().map(b -> call(b, "id")).toList());
    }

    /** Like {@link #press}, but only when the app shows that button; false when it does not. */
    private static boolean pressIfShown(String id) {
        // Rendering first brings the app's button list and positions up to date with its current
        // state.
        mc().renderFrame(0, 0);
        for (Object b : (List<?>) field(app(), "buttons")) {
            if (id.equals(call(b, "id"))) {
                // Clicks the centre of the first button with the id: x plus half its width and y
                // plus half its height. A button at x=100, w=30, y=40, h=12 is clicked at (115,
                // 46).
                click((int) call(b, "x") + (int) call(b, "w") / 2.0, (int) call(b, "y") + (int) call(b, "h") / 2.0);
                tick(1);
                return true;
            }
        }
        return false;
    }

    /** Presses a button of the front app n times. */
    private static void press(String id, int n) {
        for (int i = 0; i < n; i++) press(id);
    }

    /** A right-click at a GUI position. */
    private static void rightClick(double x, double y) {
        // Button 1 is the right mouse button, which the desktop tests use to open an icon's
        // context menu.
        screen().mouseClicked(x, y, 1);
        screen().mouseReleased(x, y, 1);
        tick(1);
    }

    /** GUI position of the middle of desktop icon k (first page). */
    private static double[] icon(int k) {
        // Icons lie on a grid eight per row, spaced 30 pixels across and 35 down, starting 8
        // pixels in from the shell's corner. Each centre is 15 right and 10 down from its cell's
        // corner. For k=10 that is column 2, row 1, so the centre is at (left+83, top+53).
        return new double[]{shell().left() + 8 + k % 8 * 30 + 15, shell().top() + 8 + k / 8 * 35 + 10};
    }

    /** The desktop layout as the shell shows it: app ids, folders as [a,b]. */
    private static List<String> desk() {
        mc().renderFrame(0, 0);
        // The layout comes from the shell's own layout method. Each item in it is either a folder
        // holding a list of apps or a single app.
        Object layout = call(shell(), "layout");
        List<String> out = new ArrayList<>();
        // Folders are written as their apps in brackets, so mail and notes grouped together read
        // [mail,notes]. Tests look folders up by their contents this way.
        for (Object it : (List<?>) field(layout, "items"))
            out.add((boolean) call(it, "folder") ? "[" + String.join(",", (List<String>) field(it, "apps")) + "]" : (String) field(it, "app"));
        return out;
    }

    /** The front app's widgets (text boxes, multi-line boxes), in the order it made them. */
    private static List<AbstractWidget> widgets() {
        List<AbstractWidget> out = new ArrayList<>();
        // appWidgets holds the front app's widgets, and the cast expects every entry to be an
        // AbstractWidget.
        for (Object w : (List<?>) field(shell(), "appWidgets")) out.add((AbstractWidget) w);
        return out;
    }

    /** Closes the front app with its title bar's close button. */
    private static void closeApp() {
        // The close button sits 246 pixels right of the shell's left edge, 8 down on the title
        // bar. The minimise button the tests use is 12 pixels to its left, at 234.
        click(shell().left() + 246, shell().top() + 8);
    }

    /** Closes the computer's screen (Escape until it is gone). */
    private static void closeScreen() {
        // Escape is key 256. A press may close only one layer, so up to six are sent, stopping
        // once no screen is left. A screen still open after six presses stays open.
        for (int i = 0; i < 6 && mc().screen != null; i++) key(256);
    }

    /** The front app's text fields, in the order it made them. */
    private static List<EditBox> fields() {
        List<EditBox> out = new ArrayList<>();
        // Only EditBox entries count, so an index here can differ from the same index in widgets()
        // when the app also has multi-line boxes.
        for (Object w : (List<?>) field(shell(), "appWidgets")) if (w instanceof EditBox b) out.add(b);
        return out;
    }

    /** Clicks into a text box and types the text. */
    private static void type(AbstractWidget box, String text) {
        // The click lands 2 pixels inside the box's top-left corner, which gives the box focus
        // before the text is typed.
        click(box.getX() + 2, box.getY() + 2);
        typeKeys(text);
    }

    /** Clicks into a text box, selects all (Ctrl+A) and types over it. */
    private static void retype(AbstractWidget box, String text) {
        click(box.getX() + 2, box.getY() + 2);
        // Key 65 with modifier 2 is the Ctrl+A of the doc above. It selects the box's text, so the
        // typed text replaces it instead of being appended.
        screen().keyPressed(65, 0, 2);
        typeKeys(text);
    }

    /** Types characters to whatever has the keyboard. */
    private static void typeKeys(String text) {
        // Characters go one at a time through charTyped, then a single tick lets any resulting
        // action reach the server.
        for (char c : text.toCharArray()) screen().charTyped(c, 0);
        tick(1);
    }

    private static void key(int code) {
        // No modifiers are sent. Among the codes the tests pass here, 257 is Enter and 256 is
        // Escape.
        screen().keyPressed(code, 0, 0);
        tick(1);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void o1_lockAndUnlockTheDesktop() {
        BlockPos pos = desktop();
        launch("settings");
        pressIfShown("tab:0"); // the app keeps its last tab
        type(fields().get(0), "abc");
        press("pw_set");
        // ok comes from the server's answer to the password action, and the message is only shown
        // when the check fails.
        assertTrue(answer("password").getBoolean("ok"), msg("password"));
        assertTrue(OsData.hasPassword(osOf(pos)), "the password is saved on the computer");
        // Start -> type "lock" -> Enter locks the desktop
        click(shell().left() + 18, shell().top() + 130);
        typeKeys("lock");
        key(257);
        tick(2);
        assertTrue(menu().locked(), "locked");
        key(256); // Escape closes the screen
        assertNull(mc().screen);

        // another player opening it meets the lock screen
        ServerPlayer other = otherPlayer("Other");
        // useAs performs the use on the server as the other player, so they get their own
        // LaptopMenu while the client stays the host's.
        useAs(other, pos);
        tick(1);
        assertTrue(other.containerMenu instanceof LaptopMenu m && m.locked(), "another player sees the lock screen");
        other.closeContainer();

        openDesktop(pos);
        assertTrue(menu().locked(), "reopened locked");
        // abd differs from the saved password abc in its last letter, so unlock answers not ok
        // with the wrong-password key.
        typeKeys("abd");
        key(257);
        assertFalse(answer("unlock").getBoolean("ok"));
        assertEquals("os.laptopmod.wrong_password", msg("unlock"));
        assertTrue(menu().locked(), "a wrong password keeps it locked");
        // a locked computer refuses every other action, whoever sends it
        send("settings", new CompoundTag());
        // The settings action above goes straight to the server as the current player, and because
        // the computer is locked its answer carries the locked key.
        assertEquals("os.laptopmod.locked", msg("settings"));
        // Three presses of key 259 remove the three typed characters before the right password
        // goes in.
        for (int i = 0; i < 3; i++) key(259);
        typeKeys("abc");
        key(257);
        tick(2);
        assertTrue(answer("unlock").getBoolean("ok"));
        assertFalse(menu().locked(), "the right password opens the desktop");
    }

    @Test
    void o2_arrangeTheDesktop() {
        BlockPos pos = desktop("notes", "mail", "calc");
        // drag "notes" onto the middle of "mail": a folder where mail was
        int from = desk().indexOf("notes"), to = desk().indexOf("mail");
        // A drag is a press on the first icon, a move to the second icon's centre together with
        // the distance travelled, and a release there. Dropping onto another icon's middle makes a
        // folder that lists mail before notes.
        double[] a = icon(from), b = icon(to);
        screen().mouseClicked(a[0], a[1], 0);
        screen().mouseDragged(b[0], b[1], 0, b[0] - a[0], b[1] - a[1]);
        screen().mouseReleased(b[0], b[1], 0);
        tick(1);
        assertTrue(desk().contains("[mail,notes]"), "a folder of the two: " + desk());
        // open the folder and rename it with a name too long for it
        double[] f = icon(desk().indexOf("[mail,notes]"));
        // Clicking the folder opens it, and a click on its title strip starts the rename. Enter
        // ends the rename after the long name is typed.
        click(f[0], f[1]);
        click(shell().left() + 60, shell().top() + 20);  // the folder title starts a rename
        key(259);
        typeKeys("My folder with a far too long name");
        key(257);
        // pin seven apps from their right-click menus: the taskbar keeps six
        click(shell().left() + 200, shell().top() + 110);
        // Each app is pinned from its own context menu, so seven clicks try to pin seven apps.
        for (String id : List.of("files", "parts", "store", "settings", "devices", "bios", "calc")) {
            double[] at = icon(desk().indexOf(id));
            rightClick(at[0], at[1]);
            Object ctx = field(shell(), "ctx");
            // The click lands 5 pixels into the menu and 17 below its top, on the entry the pin
            // counts below show to be pinning.
            click(shell().left() + (int) call(ctx, "x") + 5, shell().top() + (int) call(ctx, "y") + 1 + 11 + 5);
        }
        CompoundTag layout = OsData.layout(osOf(pos));
        // pins is a list of strings, tag type 8. Seven pin clicks leave six pins, and the seventh
        // app, calc, is the one missing.
        assertEquals(6, layout.getList("pins", 8).size(), "six pins kept");
        assertFalse(layout.getList("pins", 8).toString().contains("calc"), "the seventh is refused");
        List<String> before = desk();
        closeScreen();
        openDesktop(pos);
        mc().renderFrame(0, 0);
        // The layout read before closing must come back unchanged, so the folder, its name and the
        // pins were saved on the computer and not only on the screen.
        assertEquals(before, desk(), "reopened: the same layout");
        Object folder = ((List<?>) field(call(shell(), "layout"), "items")).get(desk().indexOf("[mail,notes]"));
        // The 34-character name is cut to its first 16 characters, "My folder with a".
        assertEquals("My folder with a", field(folder, "name"), "the folder name is cut to 16");
    }

    @Test
    void o2_startMenuSearchFindsAppsByName() {
        // Typing "no" in the Start search and pressing Enter opens the first app whose name
        // matches, here Notes.
        desktop("notes");
        click(shell().left() + 18, shell().top() + 130);
        typeKeys("no");
        key(257);
        assertEquals("NotesApp", app().getClass().getSimpleName(), "Enter opens the first match");
    }

    @Test
    void o3_installAndRemoveFromTheStore() {
        // The router two blocks east gives the laptop a signal. Without one the store offers no
        // Get button, as the offline test shows.
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        BlockPos pos = place(laptop(), at);
        openDesktop(pos);
        launch("store");
        pressIfShown("cat:1"); // tools
        press("get:notes");
        // 110 ticks wait out the download before the installed list is checked.
        tick(110);
        assertTrue(AppCatalog.installed(osOf(pos)).contains("notes"), "installed after the download");
        closeApp();
        mc().renderFrame(0, 0);
        assertTrue(desk().contains("notes"), "the Notes icon appears: " + desk());
        launch("store");
        press("remove:notes");
        assertFalse(AppCatalog.installed(osOf(pos)).contains("notes"));
        // With Notes removed nothing is installed, so the app space used is 0.
        assertEquals(0, AppCatalog.space(ComputerKind.LAPTOP, osOf(pos)), "its space is free");
    }

    @Test
    void o3_offlineStoreInstallsNothing() {
        BlockPos pos = desktop();
        launch("store");
        pressIfShown("cat:1");
        // No router is placed, so the Get button is missing. Sending the install action anyway
        // returns the offline key and installs nothing.
        assertFalse(pressIfShown("get:notes"), "no Get button without a signal");
        send("store_install", tag("app", "notes"));
        assertEquals("os.laptopmod.offline", msg("store_install"));
        assertTrue(AppCatalog.installed(osOf(pos)).isEmpty());
    }

    @Test
    void o4_settingsWallpaperStorageAndSleep() {
        BlockPos pos = desktop("notes");
        launch("settings");
        pressIfShown("tab:0");
        // One press of wp_next leaves wallpaper 1 saved on the computer, and the same value is
        // read back after reopening.
        press("wp_next");
        assertEquals(1, OsData.wallpaper(osOf(pos)), "wallpaper saved");
        press("tab:2");
        // Notes takes 10 units of space, and as the only installed app it makes up the whole apps
        // total.
        assertEquals(10, answer("sysinfo").getInt("apps"), "the storage tab counts the apps' space");
        assertEquals(10, answer("sysinfo").getCompound("appList").getInt("notes"));
        // a wrong old password is refused with its message
        press("tab:0");
        // The first pw_set on a computer with no password needs only the new one. Switching tabs
        // away and back rebuilds the tab, now with an old-password box first and the new password
        // second.
        type(fields().get(0), "pw1");
        press("pw_set");
        press("tab:1");
        press("tab:0");  // rebuilt with the old-password box
        type(fields().get(0), "nope");
        type(fields().get(1), "pw2");
        press("pw_set");
        assertEquals("os.laptopmod.wrong_password", msg("password"));
        closeScreen();
        openDesktop(pos);
        assertEquals(1, shell().wallpaper(), "kept after reopening");
        // Start -> Sleep: the computer sleeps
        typeKeys("pw1");
        key(257);
        click(shell().left() + 18, shell().top() + 130);
        typeKeys("sleep");
        key(257);
        tick(2);
        assertNull(mc().screen, "the screen closes");
        assertTrue(OsData.sleeping(osOf(pos)), "the computer sleeps");
    }

    @Test
    void o7_notes() {
        BlockPos at = area().offset(8, 0, 2);
        BlockPos pos = place(laptop("notes"), at);
        // A printer is placed directly east of the laptop, beside it, for the print step below.
        place(new ItemStack(ModBlocks.PRINTER.get()), at.east());
        openDesktop(pos);
        launch("notes");
        press("new");
        type(widgets().get(0), "Shopping");
        type(widgets().get(1), "eggs, milk");
        press("save");
        closeApp();
        launch("notes");
        // notes holds compounds, tag type 10. Reopening the app fetched the list again, so its
        // first entry is the saved note.
        CompoundTag note = answer("notes_get").getList("notes", 10).getCompound(0);
        assertEquals("Shopping", note.getString("title"));
        assertEquals("eggs, milk", note.getString("text"));
        // With one paper in the inventory, printing answers ok, and a written book titled after
        // the note is found among the inventory's items.
        player().getInventory().add(new ItemStack(Items.PAPER));
        press("print");
        assertTrue(answer("notes_print").getBoolean("ok"), msg("notes_print"));
        ItemStack book = ItemStack.EMPTY;
        for (ItemStack s : player().getInventory().items) if (s.is(Items.WRITTEN_BOOK)) book = s;
        assertEquals("Shopping", book.get(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT).title().raw());
        // The inventory is cleared so the book does not carry into the later steps.
        player().getInventory().clearContent();
        // a 17th note: New is disabled at 16, and the server keeps 16
        for (int i = 1; i < 16; i++) press("new");
        // One note already exists, so the 15 presses above reach 16 and the New button is gone.
        // The server enforces the same limit by itself: 17 notes with 40-character titles sent
        // straight to notes_save are stored as 16, each title cut to 32 characters.
        assertFalse(pressIfShown("new"), "no New button at 16 notes");
        ListTag many = new ListTag();
        for (int i = 0; i < 17; i++) { CompoundTag n = new CompoundTag(); n.putString("title", "t".repeat(40)); many.add(n); }
        CompoundTag in = new CompoundTag();
        in.put("notes", many);
        send("notes_save", in);
        assertEquals(16, OsData.notes(osOf(pos)).size());
        assertEquals(32, OsData.notes(osOf(pos)).get(0).getString("title").length(), "titles cut to 32");
    }

    @Test
    void o7_closingTheScreenKeepsWhatMinimisedAppsSave() {
        BlockPos pos = desktop("notes", "snake");
        launch("notes");
        press("new");
        type(widgets().get(0), "Draft");
        // Minimising hides Notes while it keeps its unsaved title, so that title is only saved by
        // what closing the screen does.
        click(shell().left() + 234, shell().top() + 8); // minimise
        OsApp snake = launch("snake");
        // The apple is moved to cell (16, 8), which the snake reaches within 20 ticks, as the
        // score check shows.
        setField(snake, "appleX", 16);
        setField(snake, "appleY", 8);
        tick(20);
        click(shell().left() + 234, shell().top() + 8);
        int score = (int) field(snake, "score");
        assertTrue(score >= 10, "the snake ate the apple");
        // Closing the whole screen while Notes is minimised must still save its draft title and
        // the new best score, as the reopened computer shows.
        closeScreen();
        openDesktop(pos);
        launch("notes");
        assertEquals("Draft", answer("notes_get").getList("notes", 10).getCompound(0).getString("title"), "the note is kept");
        assertEquals(score, shell().bestScore("snake"), "and the new best score");
    }

    @Test
    void o9_chatChannels() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        BlockPos pos = place(laptop("chat"), at);
        BlockPos second = place(laptop("chat"), at.offset(-2, 0, 0));
        openDesktop(pos);
        launchOnline("chat");
        // The first box picks the channel. "#Build Team" is stored as build_team: lower case,
        // without the #, and with the space turned into an underscore. The second box then sends
        // "hi".
        type(widgets().get(0), "#Build Team");
        key(257);
        type(widgets().get(1), "hi");
        key(257);
        assertEquals("build_team", answer("chat_get").getString("channel"), "the name is cleaned");
        closeScreen();
        openDesktop(second);
        launchOnline("chat");
        // The second computer joins by the cleaned name, and its latest message list ends with hi.
        type(widgets().get(0), "build_team");
        key(257);
        tick(2);
        ListTag msgs = answer("chat_get").getList("messages", 10);
        assertEquals("hi", msgs.getCompound(msgs.size() - 1).getString("text"), "the other computer sees it");
    }

    @Test
    void o10_calendarAlarmRings() {
        BlockPos pos = desktop("calendar");
        // Day time 200 is 06:12 when 0 is 06:00 and an hour is 1000 ticks, so the next full hour
        // is 07:00.
        level().setDayTime(200);
        launch("calendar");
        pressIfShown("page:alarms");
        // Each m+:0 press adds 15 minutes to alarm 0, so two presses move 07:00 to 07:30.
        press("add");      // the next full hour: 07:00
        press("m+:0", 2);  // 07:30
        CompoundTag alarm = OsData.alarms(osOf(pos)).get(0);
        assertEquals(7, alarm.getInt("h"));
        assertEquals(30, alarm.getInt("m"));
        pressIfShown("page:events");
        // Day 3 is selected before evadd, so the event's date string ends in -03.
        press("day:3");
        press("evadd");
        assertTrue(OsData.events(osOf(pos)).get(0).getString("date").endsWith("-03"), "an event on day 3");
        closeScreen();
        openDesktop(pos);
        launch("calendar");
        assertEquals(1, answer("calendar_get").getList("alarms", 10).size(), "kept after reopening");
        // 1470 is 07:28 on the same clock. The 60 ticks that follow carry it past 07:30, where the
        // alarm's notice is logged under the calendar app.
        level().setDayTime(1470);
        tick(60);
        assertTrue(notices(pos).contains("calendar"), "the alarm rang at 07:30: " + notices(pos));
        // an event at 00:00 today is due at once: its notice stays in the log beside the alarm's
        pressIfShown("page:events");
        // timed gives the new event a time, and nh- lowers its hour until it reads 0. An event at
        // 00:00 today is already due, so 25 ticks later a second calendar notice is logged.
        press("timed");
        while ((int) field(app(), "newHour") != 0) press("nh-");
        press("evadd");
        tick(25);
        assertEquals(2, notices(pos).stream().filter("calendar"::equals).count(), "alarm and event notices: " + notices(pos));
        // a 6th alarm is refused
        pressIfShown("page:alarms");
        // One alarm exists, so four more reach five. At five the Add button is gone and no more
        // alarms are stored.
        press("add", 4);
        assertFalse(pressIfShown("add"), "no Add button at five alarms");
        assertEquals(5, OsData.alarms(osOf(pos)).size(), "at most five alarms");
    }

    @Test
    void o11_paint() {
        BlockPos pos = desktop("paint");
        launch("paint");
        OsApp paint = app();
        // x and y are the canvas origin on screen, and each cell is 3 pixels. Cell (2, 2) is
        // pressed at x+7, y+7, and a drag of 24 pixels ends on cell (10, 2).
        int cx = (int) field(paint, "x"), cy = (int) field(paint, "y");
        screen().mouseClicked(cx + 2 * 3 + 1, cy + 2 * 3 + 1, 0);
        screen().mouseDragged(cx + 10 * 3 + 1, cy + 2 * 3 + 1, 0, 24, 0);
        screen().mouseReleased(cx + 10 * 3 + 1, cy + 2 * 3 + 1, 0);
        press("save");
        byte[] px = OsData.pictures(osOf(pos)).get(0).getByteArray("px");
        // Cells are stored row by row, 62 a row, one byte each. Row 2 columns 2 to 10 must all
        // hold 1 after the stroke.
        for (int x = 2; x <= 10; x++) assertEquals(1, px[2 * 62 + x], "cell " + x);
        closeApp();
        launch("paint");
        // next shows the saved picture, whose cells must equal the bytes that were saved.
        press("next");
        assertArrayEquals(px, (byte[]) field(app(), "px"), "reopened: the same cells");
        // Seven more new-and-save rounds make eight pictures. A ninth save gets the full key, and
        // the count stays 8.
        for (int i = 1; i < 8; i++) { press("new"); press("save"); }
        assertEquals(8, OsData.pictures(osOf(pos)).size());
        press("new");
        press("save");
        assertEquals("os.laptopmod.paint.full", msg("paint_save"));
        assertEquals(8, OsData.pictures(osOf(pos)).size(), "a ninth picture is refused");
    }

    @Test
    void o13_backups() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        BlockPos pos = place(laptop("notes", "backup"), at);
        openDesktop(pos);
        launch("notes");
        press("new");
        type(widgets().get(0), "Old");
        press("save");
        closeApp();
        launchOnline("backup");
        // Up to three of this player's earlier backups are deleted first, so exactly one exists
        // after make.
        for (int i = 0; i < 3 && pressIfShown("delete:0"); i++) tick(1);  // this player's earlier backups
        press("make");
        assertEquals(1, answer("backup_list").getList("backups", 10).size());
        closeApp();
        launch("notes");
        // retype types over the old title, so the computer now holds New while the backup still
        // holds Old.
        retype(widgets().get(0), "New");
        press("save");
        closeApp();
        launchOnline("backup");
        // Restoring takes two clicks on the same row: the first only asks and the second restores.
        press("restore:0");
        assertEquals("New", OsData.notes(osOf(pos)).get(0).getString("title"), "the first click only asks");
        press("restore:0");
        assertEquals("Old", OsData.notes(osOf(pos)).get(0).getString("title"), "the old note is back");
        // After the restore the computer still has no password.
        assertTrue(OsData.hasPassword(osOf(pos)) == false);
        // One backup exists, so two more makes reach three. At three Make is gone, and a
        // backup_make sent anyway is answered with the full key.
        press("make");
        press("make");
        assertFalse(pressIfShown("make"), "Make is disabled at three");
        send("backup_make", new CompoundTag());
        assertEquals("os.laptopmod.backup.full", msg("backup_make"));
    }

    @Test
    void o15_console() {
        desktop("console");
        launch("console");
        // The typed line goes to the console, and after Enter the last output line is the
        // command's result.
        typeKeys("echo hello");
        key(257);
        // session's output is the console's whole output, newest line last.
        List<Component> out = (List<Component>) call(call(app(), "session"), "output");
        assertEquals("hello", out.get(out.size() - 1).getString(), "the echo command prints its text");
        typeKeys("bogus");
        key(257);
        out = (List<Component>) call(call(app(), "session"), "output");
        assertEquals("os.laptopmod.console.unknown[bogus]", show(out.get(out.size() - 1)), "an unknown command");
        typeKeys("history");
        key(257);
        out = (List<Component>) call(call(app(), "session"), "output");
        // history prints earlier lines in order, so its own line is last and bogus is the line
        // before it.
        assertTrue(out.get(out.size() - 1).getString().contains("history") && out.get(out.size() - 2).getString().contains("bogus"), "history lists earlier lines");
    }

    @Test
    void o32_snakeScoresAndCalculator() {
        BlockPos pos = desktop("snake", "calc");
        launch("snake");
        OsApp snake = app();
        setField(snake, "appleX", 16);
        setField(snake, "appleY", 8);
        tick(20);
        assertEquals(10, (int) field(snake, "score"), "the snake ate the apple");
        closeApp();
        assertEquals(10, OsData.bestScores(osOf(pos)).getInt("snake"), "the best score is saved");
        closeScreen();
        openDesktop(pos);
        assertEquals(10, shell().bestScore("snake"), "and comes back on reopening");
        launch("calc");
        press("mode:SCIENTIFIC");
        // Each pair is a key code and a modifier value, and the sequence ends with Enter (257).
        // The last line of the pad's history must end in "= 84".
        for (int[] k : new int[][]{{49, 0}, {50, 0}, {56, 1}, {57, 1}, {51, 0}, {61, 1}, {52, 0}, {48, 1}, {257, 0}})
            screen().keyPressed(k[0], 0, k[1]);
        List<String> history = ((com.ralberen.laptopmod.os.CalcPad) field(app(), "pad")).history();
        assertTrue(history.get(history.size() - 1).endsWith("= 84"), history.toString());
        press("mode:PROGRAMMER");
        var pad = (com.ralberen.laptopmod.os.CalcPad) field(app(), "pad");
        // Keys go straight to the pad here, without the screen. 1, 2 and neg give -12, and bs
        // removes the last digit, leaving -1.
        for (String key : List.of("1", "2", "neg", "bs")) pad.press(key);
        assertEquals("-1", pad.display(), "backspace on -12 leaves -1");
    }

    private static List<String> notices(BlockPos pos) {
        List<String> out = new ArrayList<>();
        for (CompoundTag e : com.ralberen.laptopmod.os.NotificationLog.entries(com.ralberen.laptopmod.os.Notifications.log(osOf(pos))))
            out.add(e.getString("app"));
        return out;
    }

    @Test
    void o5_biosOverclocksTheCpu() {
        BlockPos at = area().offset(8, 0, 2);
        // A UPS with a large charge east of the computer and a monitor two blocks south go with
        // the tier-3 desktop.
        place(ups(1_000_000), at.east());
        place(ModItems.monitor(com.ralberen.laptopmod.item.MonitorSpecs.standard(3)), at.offset(0, 0, 2));
        BlockPos pos = place(ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 3), at);
        openDesktop(pos);
        // The power draw is read before overclocking so that the rise can be compared.
        int watts = menu().watts();
        launch("bios");
        press("oc+:1"); // the "+" of the CPU row (slot 1)
        tick(2);
        // Slot 1 of the installed parts is the CPU row that was pressed, and one press leaves its
        // overclock at 1.
        assertEquals(1, com.ralberen.laptopmod.item.PartHealth.overclock(menu().installedParts().get(1)), "one step up");
        assertTrue(menu().watts() > watts, "its watts rise: " + watts + " -> " + menu().watts());
        closeScreen();
        // a tier-2 board cannot overclock
        openDesktop(place(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 2), area().offset(8, 0, 2)));
        send("bios_oc", tag("slot", 1, "level", 1));
        assertEquals("os.laptopmod.bios.no_oc", msg("bios_oc"));
    }

    @Test
    void o6_taskManagerClosesAnApp() {
        desktop("tasks", "notes");
        launch("notes");
        // Because Notes is only minimised, the task list holds both apps. The ids are sorted
        // before they are compared.
        click(shell().left() + 234, shell().top() + 8);  // minimise: it keeps running
        launch("tasks");
        assertEquals(List.of("notes", "tasks"), shell().openApps().stream().map(OsShell.AppInfo::id).sorted().toList());
        assertTrue(answer("tasks_info").getInt("watts") > 0, "power draw is listed");
        // end:notes closes Notes from the task manager, leaving only the task manager itself.
        press("end:notes");
        assertEquals(List.of("tasks"), shell().openApps().stream().map(OsShell.AppInfo::id).toList(), "Notes is closed");
    }

    @Test
    void o8_mailWithAnAttachment() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        ServerPlayer bob = otherPlayer("Bob");
        // The sender's laptop holds 5 iron ingots in its files, and Bob's mail laptop stands two
        // blocks west.
        BlockPos pos = place(laptopWith(List.of(new ItemStack(Items.IRON_INGOT, 5)), "mail"), at);
        BlockPos bobs = place(laptop("mail"), at.offset(-2, 0, 0));
        openDesktop(pos);
        launchOnline("mail");
        press("new");
        type(widgets().get(0), "Nobody");
        type(widgets().get(1), "Iron");
        press("send");
        // An unknown recipient is refused before anything is attached.
        assertEquals("os.laptopmod.mail.unknown", msg("mail_send"), "an unknown recipient is refused");
        retype(widgets().get(0), "Bob");
        press("attach");
        // The first stack in the files is picked, and two att_plus presses raise the attached
        // count to 3. The sender is left with 5 - 3 = 2.
        press("pick:0");
        press("att_plus", 2);
        press("send");
        assertTrue(answer("mail_send").getBoolean("ok"), msg("mail_send"));
        assertEquals(2, filesOf(pos, Items.IRON_INGOT), "the sender's files lose the three ingots");

        // From here on the client is Bob, who opens his own laptop, reads the mail and takes the
        // ingots into its files.
        playAs(bob);
        openDesktop(bobs);
        launchOnline("mail");
        press("open:0");
        press("take");
        assertEquals(3, filesOf(bobs, Items.IRON_INGOT), "Bob takes them into his files");
        // Taking the same mail id again changes nothing, so the count stays 3.
        send("mail_take", tag("id", answer("mail_list").getList("mail", 10).getCompound(0).getLong("id")));
        assertEquals(3, filesOf(bobs, Items.IRON_INGOT), "an attachment is taken once");
    }

    @Test
    void o12_authorASiteAndBrowseIt() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        BlockPos pos = place(laptop("web", "network"), at);
        openDesktop(pos);
        // The DNS name is added from the Network app before Web opens, so the site can later be
        // reached by that name.
        addDnsName("blog12");
        launchOnline("web");
        // mine opens this computer's own site, whose first box is the title saved by save_site.
        press("mine");
        tick(2);
        retype(widgets().get(0), "My Blog");
        press("save_site");
        assertEquals("My Blog", OsData.site(osOf(pos)).getString("title"));
        closeScreen();

        ServerPlayer bob = otherPlayer("Bob");
        playAs(bob);
        openDesktop(place(laptop("web"), at.offset(-2, 0, 0)));
        launchOnline("web");
        // Bob types the bare name into the address box. The answer is a page whose title is the
        // one the first player saved.
        retype(widgets().get(0), "blog12");
        key(257);
        assertEquals("page", answer("web_get").getString("kind"), answer("web_get").toString());
        assertEquals("My Blog", answer("web_get").getString("title"), "another player browses it by its address");
    }

    /** Network app, DNS tab: adds a name for this computer. */
    private static void addDnsName(String name) {
        // Tab 2 of the Network app takes the new name in its first box. Callers read the result
        // from the network_info answer.
        launchOnline("network");
        press("tab:2");
        type(widgets().get(0), name);
        press("add");
        closeApp();
    }

    @Test
    void o17_networkAppAndDns() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        BlockPos pos = place(laptop("network"), at);
        openDesktop(pos);
        launchOnline("network");
        press("tab:1");
        // Tab 1 reports the connection as online, with a non-empty gateway route.
        assertTrue(answer("network_info").getBoolean("online"), answer("network_info").toString());
        assertFalse(answer("network_info").getString("gateway").isEmpty(), "the route to the gateway is listed");
        closeApp();
        addDnsName("shop17");
        assertTrue(answer("network_info").getBoolean("ok"), msg("network_info"));
        // The server's DNS data maps shop17 to this laptop's position.
        com.ralberen.laptopmod.netinfra.DnsData.Entry e = com.ralberen.laptopmod.netinfra.DnsData.get(level().getServer()).find("shop17");
        assertEquals(pos, e.pos(), "the name resolves to this computer");
        closeScreen();
        ServerPlayer bob = otherPlayer("Bob");
        playAs(bob);
        openDesktop(place(laptop("network"), at.offset(-2, 0, 0)));
        // Bob asks for the same name from another laptop and is answered with the taken key.
        addDnsName("shop17");
        assertEquals("os.laptopmod.console.dns.taken", msg("network_info"), "a taken name is refused");
    }

    @Test
    void o14_cloudOpensAnotherComputer() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        BlockPos second = place(laptop(), at.offset(-3, 0, 0));
        openDesktop(second);  // its owner opens it once: it is registered as theirs
        closeScreen();
        openDesktop(place(laptop("cloud"), at));
        launchOnline("cloud");
        ListTag list = answer("cloud_list").getList("computers", 10);
        int row = -1;
        // Rows carry positions as longs, and the row whose position equals the second laptop's is
        // the one to open.
        for (int i = 0; i < list.size(); i++) if (BlockPos.of(list.getCompound(i).getLong("pos")).equals(second)) row = i;
        assertTrue(row >= 0, "the second laptop is listed: " + list);
        // The row may lie below the visible part of the list, so the list is scrolled down one
        // step at a time, at most 40, until its button is shown.
        for (int i = 0; i < 40 && !pressIfShown("row:" + row); i++)   // scroll the list down to it
            screen().mouseScrolled(shell().left() + 60, shell().top() + 60, 0, -1);
        press("open");
        tick(2);
        assertEquals(second, menu().placedPos(), "and opens remotely");
        closeScreen();
        // not running: a laptop whose parts are gone cannot start
        BlockPos third = place(ModItems.computer(ComputerKind.LAPTOP, 1), at.offset(-5, 0, 0));
        openDesktop(place(laptop("cloud"), at.offset(0, 0, 3)));
        send("cloud_open", tag("pos", third.asLong()));
        assertEquals("os.laptopmod.cloud.unreachable", msg("cloud_open"), "a computer that is not this player's is refused");
    }

    @Test
    void o16_sortRulesMoveFiles() {
        BlockPos at = area().offset(8, 0, 2);
        BlockPos target = place(laptop(), at.offset(2, 0, 0));
        // The sorting laptop holds 10 iron ingots and 5 cobblestone, and a second laptop sits two
        // blocks east.
        BlockPos pos = place(laptopWith(List.of(new ItemStack(Items.IRON_INGOT, 10), new ItemStack(Items.COBBLESTONE, 5)), "sort"), at);
        openDesktop(pos);
        launch("sort");
        press("add");
        // The new rule matches "ingot". auto turns automatic sorting on, save stores the rule, and
        // run applies it at once.
        retype(widgets().get(0), "ingot");
        press("auto");
        press("save");
        press("run");
        assertTrue(answer("sort_run").getBoolean("ok"), msg("sort_run"));
        assertEquals(0, filesOf(pos, Items.IRON_INGOT));
        // Only the iron ingots match, so all 10 end up in the laptop to the east and the 5
        // cobblestone stay.
        assertEquals(10, filesOf(target, Items.IRON_INGOT), "the ingots moved to the target");
        assertEquals(5, filesOf(pos, Items.COBBLESTONE), "the rest stays");
        assertTrue(OsData.autoSort(osOf(pos)), "auto-sort is on");
        // One rule exists, so four more make five, and no sixth Add is offered.
        press("add", 4);
        assertFalse(pressIfShown("add"), "no sixth rule");
    }

    @Test
    void o19_marketShop() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        place(ups(1_000_000), at.offset(-4, 0, 1));
        ItemStack server = ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 3);
        // The tier-3 server's storage is given 5 apples before it is placed, with a UPS beside it
        // and a monitor two blocks south.
        com.ralberen.laptopmod.item.LaptopStorage.writeStorage(server, List.of(new ItemStack(Items.APPLE, 5)));
        BlockPos shop = place(server, at.offset(-4, 0, 0));
        place(ModItems.monitor(com.ralberen.laptopmod.item.MonitorSpecs.standard(3)), shop.offset(0, 0, 2));
        // Opening the server makes the host its owner, which lets the host set up its shop later.
        useOn(shop, Direction.NORTH);  // the first to open the server owns it
        tick(5);
        closeScreen();
        tick(40);
        openDesktop(place(laptop("market"), at));
        launchOnline("market");
        // The shop entry goes straight to shop_save: lots of 1 apple at price 1, for the server at
        // that position in the overworld.
        CompoundTag save = new CompoundTag();
        save.putString("dim", "minecraft:overworld");
        save.putLong("pos", shop.asLong());
        ListTag entries = new ListTag();
        CompoundTag e = new CompoundTag();
        e.put("item", new ItemStack(Items.APPLE).save(level().registryAccess()));
        e.putInt("lot", 1);
        e.putInt("price", 1);
        entries.add(e);
        save.put("entries", entries);
        send("shop_save", save);
        assertTrue(answer("shop_save").getBoolean("ok"), msg("shop_save"));
        closeScreen();

        ServerPlayer bob = otherPlayer("Bob");
        playAs(bob);
        // Bob's laptop holds one emerald in its files.
        openDesktop(place(laptopWith(List.of(new ItemStack(Items.EMERALD, 1)), "market"), at.offset(-2, 0, 0)));
        launchOnline("market");
        CompoundTag buy = new CompoundTag();
        buy.putString("dim", "minecraft:overworld");
        buy.putLong("shop", shop.asLong());
        buy.putInt("index", 0);
        // Two lots at price 1 cost two emeralds, so with one emerald the first trade is refused
        // for money.
        buy.putInt("lots", 2);
        send("market_trade", buy);
        assertEquals("os.laptopmod.market.no_money", msg("market_trade"), "buying without the price is refused");
        // With one more emerald in Bob's inventory the same trade goes through. The shop is left
        // with 5 - 2 = 3 apples and receives 2 emeralds.
        bob.getInventory().add(new ItemStack(Items.EMERALD, 1));
        send("market_trade", buy);
        assertTrue(answer("market_trade").getBoolean("ok"), msg("market_trade"));
        assertEquals(3, filesOf(shop, Items.APPLE), "the apples left the shop");
        assertEquals(2, filesOf(shop, Items.EMERALD), "the price reached the shop");
    }

    @Test
    void o23_redstoneControllerFromTheApp() {
        BlockPos at = area().offset(8, 0, 2);
        BlockPos ctl = at.offset(3, 0, 0);
        place(new ItemStack(ModItems.REDSTONE_CONTROLLER.get()), ctl);
        openDesktop(place(laptop("redstone", "energy"), at));
        launch("redstone");
        // toggle:0 switches the first listed controller, the one three blocks east, and its block
        // state turns powered.
        press("toggle:0");
        assertTrue(level().getBlockState(ctl).getValue(com.ralberen.laptopmod.block.RedstoneControllerBlock.POWERED), "the block is powered");
        closeApp();
        launch("energy");
        // The energy app only has to answer; its contents are not checked.
        assertNotNull(answer("energy"), "the energy app answers");
    }

    @Test
    void o24_lightsGroup() {
        BlockPos at = area().offset(8, 0, 2);
        BlockPos lamp = at.offset(3, 0, 0);
        place(new ItemStack(ModItems.LAMP_ITEMS.get(0).get()), lamp);
        openDesktop(place(laptop("lights"), at));
        launch("lights");
        // The lamp is renamed Hall and switched on, then a group Down holding it is saved and
        // group 0 is switched off. The latest lamp list must show the new name and the lamp off.
        send("lights_rename", tag("pos", lamp.asLong(), "name", "Hall"));
        send("lights_set", tag("pos", lamp.asLong(), "on", true));
        CompoundTag groups = new CompoundTag();
        ListTag list = new ListTag();
        CompoundTag g = new CompoundTag();
        g.putString("name", "Down");
        g.putLongArray("lamps", new long[]{lamp.asLong()});
        list.add(g);
        groups.put("groups", list);
        send("lights_groups", groups);
        CompoundTag off = new CompoundTag();
        off.putInt("index", 0);
        off.putBoolean("on", false);
        send("lights_group", off);
        CompoundTag l = answer("lights_list").getList("lamps", 10).getCompound(0);
        assertEquals("Hall", l.getString("name"));
        assertEquals("Down", answer("lights_list").getList("groups", 10).getCompound(0).getString("name"));
        assertFalse(l.getBoolean("on"), "the group switched the lamp off");
    }

    @Test
    void o31_notifications() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        openDesktop(place(laptop("mail"), at));
        launchOnline("mail");
        press("new");
        type(widgets().get(0), "Dev");
        type(widgets().get(1), "Note to self");
        press("send");
        closeApp();
        // The bell sits at the notices' bellRx offset from the shell's left edge, on the row 130
        // down. The mail sent above left an unread notice.
        click(shell().left() + (int) field(field(shell(), "notices"), "bellRx") + 5, shell().top() + 130);
        tick(1);
        ListTag list = answer("notif_list").getList("list", 10);
        assertTrue(answer("notif_list").getInt("unread") > 0, "the mail's notice is unread: " + list);
        click(shell().left() + 77 + 172 - 60, shell().top() + 20 + 5);  // "read all"
        // A fresh notif_list request confirms that the server's unread count dropped to 0.
        send("notif_list", new CompoundTag());
        assertEquals(0, answer("notif_list").getInt("unread"), "all read");
    }

    @Test
    void o33_connectFourBetweenTwoPlayers() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        BlockPos mine = place(laptop("four", "chess"), at);
        BlockPos bobs = place(laptop("four", "chess"), at.offset(-2, 0, 0));
        ServerPlayer bob = otherPlayer("Bob");
        openDesktop(mine);
        launchOnline("four");
        press("new");
        // A new room answers with a 4-character code that the other player must type to join.
        String code = answer("four_state").getString("code");
        assertEquals(4, code.length());
        closeScreen();
        playAs(bob);
        openDesktop(bobs);
        launchOnline("four");
        // ZZZZ is not a room, so join answers no_room. The real code then joins Bob to the room.
        type(widgets().get(0), "ZZZZ");
        press("join");
        assertEquals("os.laptopmod.four.no_room", msg("four_join"), "a wrong code is not found");
        retype(widgets().get(0), code);
        press("join");
        assertEquals(code, answer("four_state").getString("code"));
        // the host (seat 1) and Bob take turns: the host stacks column 0
        for (int i = 0; i < 3; i++) {
            // Each turn switches the client to that player, reopens their laptop and rejoins,
            // because only one player drives the client at a time. After three rounds the host has
            // three pieces in column 0 and Bob three in column 1, so the host's fourth piece wins
            // for seat 1.
            fourTurn(me, mine, code, 0);
            fourTurn(bob, bobs, code, 1);
        }
        fourTurn(me, mine, code, 0);
        assertEquals(1, answer("four_state").getInt("winner"), "four in a column wins");
    }

    @Test
    void o33_offlineRoomErrorIsShown() {
        openDesktop(place(laptop("four"), area().offset(8, 0, 2)));
        launch("four");
        // No router is placed, so the room request comes back as an offline message under
        // four_join, and four_state stays null.
        send("four_get", tag("code", "ABCD"));
        assertEquals("os.laptopmod.offline", msg("four_join"), "the offline error comes as a message the app shows");
        assertNull(answer("four_state"), "and never as a room state");
    }

    @Test
    void o34_serverListFromTheShell() {
        desktop();
        // With no servers placed the count is 0, and opening the list answers servers.none.
        send("servers_count", new CompoundTag());
        assertEquals(0, answer("servers_count").getInt("servers"));
        send("servers_open", new CompoundTag());
        assertEquals("os.laptopmod.servers.none", msg("servers_open"));
    }

    /** One Connect Four turn: the player opens the app on their laptop, rejoins the room and drops a piece. */
    private static void fourTurn(ServerPlayer who, BlockPos pc, String code, int col) {
        // rejoin switches the client's player first, so press acts on that player's screen.
        rejoin(who, pc, "four", code);
        press("col:" + col);
    }

    /** The player opens the game app on their laptop and joins the room by its code. */
    private static void rejoin(ServerPlayer who, BlockPos pc, String game, String code) {
        // Switching players closes any screen, so the laptop is opened again and the app
        // reconnects before the code is typed into its first box.
        playAs(who);
        openDesktop(pc);
        launchOnline(game);
        type(widgets().get(0), code);
        press("join");
    }

    @Test
    void o33_chessRefusesAnIllegalMove() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        BlockPos mine = place(laptop("chess"), at);
        BlockPos bobs = place(laptop("chess"), at.offset(-2, 0, 0));
        ServerPlayer bob = otherPlayer("Bob");
        openDesktop(mine);
        launchOnline("chess");
        press("new");
        String code = answer("chess_state").getString("code");
        // Bob's first try uses a wrong code, and chess answers with the same no_room key as
        // Connect Four.
        rejoin(bob, bobs, "chess", "ZZZZ");
        assertEquals("os.laptopmod.four.no_room", msg("chess_join"), "a wrong code is not found");
        retype(widgets().get(0), code);
        press("join");
        // The player who joins gets seat 2.
        assertEquals(2, answer("chess_state").getInt("seat"), "Bob plays black");
        rejoin(me, mine, "chess", code);
        // Selecting a piece lists its targets, and on the starting position the king gets none.
        press("sq:60");  // the white king, boxed in on its starting square
        assertEquals(List.of(), field(app(), "targets"), "no castling is offered");
        press("sq:52");  // the white e-pawn
        press("sq:28");  // three squares ahead
        // Square 52 still holds a pawn and white is still to move, so the three-square pawn move
        // was refused.
        assertEquals(Chess.PAWN, answer("chess_state").getByteArray("board")[52], "an illegal move is refused");
        assertTrue(answer("chess_state").getBoolean("white"), "white still to move");
        press("sq:52");
        press("sq:36");  // e2-e4
        assertEquals(Chess.PAWN, answer("chess_state").getByteArray("board")[36], "a legal move is played");
        rejoin(bob, bobs, "chess", code);
        // Bob's own client state, not only the server's answer, shows the pawn on 36 and square 52
        // empty. The last move is recorded as starting from 52.
        byte[] board = ((CompoundTag) field(app(), "state")).getByteArray("board");
        assertEquals(Chess.PAWN, board[36], "and shows on the other player's screen");
        assertEquals(0, board[52]);
        assertEquals(52, answer("chess_state").getInt("from"));
    }

    @Test
    void o27_securityScanRemovesMalware() {
        ItemStack pc = laptop("security");
        // The OS data is read from the item, infected with a miner and written back before the
        // laptop is placed, so the computer starts infected.
        CompoundTag os = OsData.get(pc);
        com.ralberen.laptopmod.security.SecurityData.infect(os, com.ralberen.laptopmod.security.SecurityData.Malware.MINER, "test", 0);
        OsData.set(pc, os);
        BlockPos pos = place(pc, area().offset(8, 0, 2));
        openDesktop(pos);
        launch("security");
        send("security_scan", new CompoundTag());
        // 260 ticks let the scan run. After them the malware list must be empty and the security
        // log non-empty.
        tick(260);
        assertTrue(com.ralberen.laptopmod.security.SecurityData.malware(osOf(pos)).isEmpty(), "the scan removed it: "
                + com.ralberen.laptopmod.security.SecurityData.malware(osOf(pos)));
        assertFalse(com.ralberen.laptopmod.security.SecurityData.log(osOf(pos)).isEmpty(), "the log lists it");
    }

    @Test
    void o28_weather() {
        desktop("weather");
        launch("weather");
        // 45 ticks pass before the weather answer is read, and that answer must name a biome.
        tick(45);
        assertFalse(answer("weather").getString("biome").isEmpty(), "the weather report names the biome: " + answer("weather"));
    }

    @Test
    void o30_nasBrowser() {
        BlockPos at = area().offset(8, 0, 2);
        BlockPos nas = at.offset(3, 0, 0);
        // The NAS gets power from a UPS two blocks east through a cable in between. Using the NAS
        // while holding the variant-2 HDD puts the drive in a bay, and then the hand is emptied.
        place(ups(1_000_000), nas.offset(2, 0, 0));
        place(new ItemStack(ModItems.CABLE.get()), nas.east());
        place(new ItemStack(com.ralberen.laptopmod.registry.ModGadgets.NAS.get()), nas);
        hold(new ItemStack(ModItems.ALL_DRIVES.stream().filter(d -> d.get().driveType == com.ralberen.laptopmod.item.DriveType.HDD
                && d.get().variant == 2).findFirst().orElseThrow().get()));
        useOn(nas, Direction.NORTH);  // a drive into a bay
        hold(ItemStack.EMPTY);
        BlockPos pos = place(laptopWith(List.of(new ItemStack(Items.COBBLESTONE, 64)), "nas"), at);
        // 40 ticks pass before the laptop opens, so the NAS is powered when it is listed.
        tick(40);
        openDesktop(pos);
        launch("nas");
        CompoundTag box = answer("nas_list").getList("boxes", 10).getCompound(0);
        assertTrue(box.getBoolean("powered"), "the NAS is listed and powered: " + box);
        // The same tag first moves 64 cobblestone from the laptop's files to the NAS. With its
        // count set to 1 it then brings one back, so the files end with 1.
        CompoundTag put = tag("pos", nas.asLong());
        put.put("item", new ItemStack(Items.COBBLESTONE).save(level().registryAccess()));
        put.putInt("count", 64);
        send("nas_put", put);
        assertTrue(answer("nas_put").getBoolean("ok"), msg("nas_put"));
        put.putInt("count", 1);
        send("nas_take", put);
        assertTrue(answer("nas_take").getBoolean("ok"), msg("nas_take"));
        assertEquals(1, filesOf(pos, Items.COBBLESTONE), "64 went to the NAS and 1 came back");
    }

    @Test
    void o21_exchangeTabsFitTheWindow() {
        BlockPos at = area().offset(8, 0, 2);
        router(at.offset(2, 0, 0));
        openDesktop(place(laptop("exchange"), at));
        launchOnline("exchange");
        // Tabs are pressed from the last to the first, and each must become the app's current tab.
        for (int i = 4; i >= 0; i--) {
            press("tab:" + i);
            assertEquals(i, (int) field(app(), "tab"), "tab " + i + " shows");
        }
    }

    @Test
    void o22_datacenterPageAndMiningMode() {
        BlockPos o = area();
        // a UPS and a cable row: a paid router, the controller, a cooler and a rack on its south side, a server on its north
        upsAndCables(o.offset(2, 0, 6), 6);
        // The router is paid for by using it while holding an emerald, which puts it online for
        // the controller beside it.
        BlockPos router = place(new ItemStack(ModBlocks.ROUTER.get()), o.offset(3, 0, 7));
        hold(new ItemStack(Items.EMERALD));
        useOn(router, Direction.NORTH);
        BlockPos ctrl = place(new ItemStack(ModDatacenter.BLOCKS.get(DcBlock.Kind.CONTROLLER).get()), o.offset(4, 0, 7));
        place(new ItemStack(ModDatacenter.BLOCKS.get(DcBlock.Kind.COOLER).get()), o.offset(5, 0, 7));
        place(new ItemStack(ModDatacenter.BLOCKS.get(DcBlock.Kind.RACK).get()), o.offset(6, 0, 7));
        place(ModItems.monitor(com.ralberen.laptopmod.item.MonitorSpecs.standard(1)), o.offset(9, 0, 5));
        place(ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 1), o.offset(8, 0, 5));
        BlockPos pc = place(laptop("dc"), o.offset(8, 0, 2));
        // 25 ticks let the datacenter and the server come online before the page is read.
        tick(25);
        openDesktop(pc);
        launch("dc");
        press("open:0");
        CompoundTag c = answer("dc_info").getList("controllers", 10).getCompound(0);
        assertEquals(ctrl, BlockPos.of(c.getLong("pos")));
        assertTrue(c.getBoolean("powered") && c.getBoolean("online"), c.toString());
        assertEquals(1, c.getInt("servers"));
        assertEquals(1, c.getInt("running"));
        assertEquals(1, c.getInt("racks"));
        // One cooler gives a pool of exactly COOL_WATTS. Hosting earns positive income; after mode
        // switches to mining, income is 0 and the hash rate is positive.
        assertEquals(DcBlock.COOL_WATTS, c.getInt("coolPool"), "one cooler's pool");
        assertTrue(c.getLong("income") > 0, "hosting earns: " + c);
        press("mode");
        c = answer("dc_info").getList("controllers", 10).getCompound(0);
        assertTrue(c.getBoolean("mining"));
        assertEquals(0, c.getLong("income"), "mining earns no rent");
        assertTrue(c.getLong("hash") > 0, "it mines instead: " + c);
        // another player sees the page but cannot switch the mode
        playAs(otherPlayer("Bob"));
        // Bob opens the same laptop and sees the page without the mode button. A dc_mode he sends
        // anyway leaves the controller mining.
        openDesktop(pc);
        launch("dc");
        press("open:0");
        assertFalse(pressIfShown("mode"), "no mode button for another player");
        send("dc_mode", tag("pos", ctrl.asLong()));
        assertTrue(((DcBlock.ControllerEntity) level().getBlockEntity(ctrl)).mining(), "and the server keeps the owner's mode");
    }

    @Test
    void o26_cameraViewFollowsItsTierAndTurns() {
        BlockPos at = area().offset(8, 0, 2);
        // A single-segment UPS and cable run feeds the camera, which is placed 3 west and 3 south
        // of the laptop.
        upsAndCables(at.offset(-5, 0, 3), 1);
        BlockPos cam = place(new ItemStack(ModItems.CAMERA_TIER_ITEMS.get(0).get()), at.offset(-3, 0, 3));  // 720p
        openDesktop(place(laptop("camera"), at));
        // 21 ticks pass before the app opens, and 10 more before its texture is read.
        tick(21);
        launch("camera");
        tick(10);
        assertEquals(366, (int) field(app(), "pw"), "the 720p camera renders at 1.5x");
        var px = ((net.minecraft.client.renderer.texture.DynamicTexture) field(app(), "texture")).getPixels();
        int coloured = 0;
        for (int y = 0; y < 138; y++)
            for (int x = 0; x < 366; x++) {
                // A pixel counts as coloured when its lowest byte differs from its bits 16 to 23,
                // two of its colour channels. A grey image would have no such pixel.
                int p = px.getPixelRGBA(x, y);
                if ((p & 0xFF) != (p >> 16 & 0xFF)) coloured++;
            }
        assertTrue(coloured > 0, "a colour camera shows colour");
        // One press of right leaves the camera block's pan at 10.
        press("right");
        var entity = (com.ralberen.laptopmod.block.CameraBlock.CameraEntity) level().getBlockEntity(cam);
        assertEquals(10f, entity.pan(), "the camera turns");
    }
}
