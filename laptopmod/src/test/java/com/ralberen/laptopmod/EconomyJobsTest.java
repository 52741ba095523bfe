/*
 * End-to-end checks of the mod's economy, driven through a hosted client and server: bank cards
 * and PINs, the ATM, transfers, deposits and loans, the exchange, coin mining, player companies
 * and the villager market. Each test builds its own setup in a fresh area() or on a laptop
 * desktop. It then drives the game through key presses, widget clicks, payloads or console lines,
 * and checks balances, history entries, holdings and messages rendered as "key[args]". Tests set
 * the balances, quotes and holdings they check first instead of relying on a start state. reset()
 * runs after each test so no screen or container is left open.
 */
package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralberen.laptopmod.bank.Bank;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Lending;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.bank.Pins;
import com.ralberen.laptopmod.block.AtmBlock;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.block.VillagerMarketBlock;
import com.ralberen.laptopmod.client.AtmScreen;
import com.ralberen.laptopmod.client.PinScreen;
import com.ralberen.laptopmod.client.VillagerMarketScreen;
import com.ralberen.laptopmod.exchange.Companies;
import com.ralberen.laptopmod.exchange.ExchangeData;
import com.ralberen.laptopmod.exchange.Listing;
import com.ralberen.laptopmod.exchange.Market;
import com.ralberen.laptopmod.exchange.Mining;
import com.ralberen.laptopmod.item.BankCardItem;
import com.ralberen.laptopmod.menu.AtmMenu;
import com.ralberen.laptopmod.menu.VillagerMarketMenu;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.os.NotificationLog;
import com.ralberen.laptopmod.os.OsWorldData;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModItems;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The economy's jobs (bank, card and PIN, ATM, money, exchange, mining, villager market). */
class EconomyJobsTest extends HostTest {

    /**
     * Runs after every test, and bankMistakes also calls it midway. It empties the hand, drops any
     * open screen and closes a container other than the player's own inventory menu, so the next
     * step starts from the plain world view.
     */
    @AfterEach
    void reset() {
        hold(ItemStack.EMPTY);
        if (mc().screen != null) mc().setScreen(null);
        if (player().containerMenu != player().inventoryMenu) player().closeContainer();
    }

    /** The player's bank account, with no PIN (as before the first card). */
    private static BankData.Account freshPin() {
        // Fetches the account for the player's UUID and profile name. Blanking its PIN makes the
        // next card or ATM use take the first-time path, where a new PIN is typed twice.
        BankData.Account a = BankData.get(player().server).account(player().getUUID(), player().getGameProfile().getName());
        a.pin = "";
        Pins.right(player().getUUID());
        return a;
    }

    /** Types the digits of {@code keys} on the open screen; '\n' is Enter. */
    private static void type(String keys) {
        // Maps each digit to GLFW_KEY_0 plus its offset, for example '4' to GLFW_KEY_0 + 4, which
        // works because GLFW numbers its digit keys consecutively. Only digits and '\n' give
        // meaningful keys. Scancode and modifiers are always 0.
        for (char c : keys.toCharArray())
            mc().screen.keyPressed(c == '\n' ? GLFW.GLFW_KEY_ENTER : GLFW.GLFW_KEY_0 + (c - '0'), 0, 0);
    }

    /** The note the open PIN screen shows under the keypad. */
    private static String note() {
        // Reads the screen's private "note" component through the field helper and renders it as
        // "key[args]", so the assertions compare translation keys rather than localized text.
        return show((Component) field(mc().screen, "note"));
    }

    // ---- E1 ----

    @Test
    void e01_issueBankCardWithPin() {
        area();
        BankData.Account acct = freshPin();
        // The returned stack is kept so the holder written onto the card can be read from it after
        // the PIN is set.
        ItemStack card = hold(new ItemStack(ModItems.BANK_CARD.get()));
        useItem();
        // Processes the server's reply, which is what opens the PIN screen on the client side.
        receive();
        assertInstanceOf(PinScreen.class, mc().screen, "a blank card opens the PIN screen");
        // The first group of digits is the new PIN and the second is its confirmation, each ending
        // with Enter. On a match the screen closes, as the next assertion checks.
        type("4321\n4321\n");
        assertNull(mc().screen);
        // The account keeps Pins.hash of the UUID and the PIN, never the typed digits, so a
        // comparison must hash the expected PIN the same way.
        assertEquals(Pins.hash(player().getUUID(), "4321"), acct.pin, "the PIN is stored hashed");
        BankCardItem.Holder h = BankCardItem.holder(card);
        assertEquals(acct.number, h.number());
        // The issue notice is the newest player message and goes to the action bar.
        Player.Message m = player().messages.get(player().messages.size() - 1);
        assertTrue(m.actionBar());
        assertEquals("message.laptopmod.bank_card.issued[" + BankCardItem.masked(acct.number) + "]", last());
        // Using a card that is already issued shows its grouped number instead of opening the PIN
        // screen again.
        useItem();
        assertEquals("message.laptopmod.bank_card.number[" + BankCardItem.grouped(acct.number) + "]", last());
    }

    /** A blank card issued to the player with the PIN 4321 through the card's own PIN screen; the card stays in hand. */
    private static BankData.Account issueCard() {
        // Runs the same steps as e01 without its assertions. The card is left in the main hand,
        // and placeAtm and the ATM use that follows rely on it.
        BankData.Account acct = freshPin();
        hold(new ItemStack(ModItems.BANK_CARD.get()));
        useItem();
        receive();
        type("4321\n4321\n");
        return acct;
    }

    /** An ATM placed by the player on the area's floor (facing the player), fed by a charged UPS beside it. */
    private static BlockPos placeAtm(BlockPos o) {
        // Saves whatever is in the main hand (usually the bank card) so placing the ATM does not
        // lose it.
        ItemStack card = player().getMainHandItem();
        hold(new ItemStack(ModItems.ATM.get()));
        // Using the UP face of the floor block at (8, -1, 0) places the ATM at (8, 0, 0), the
        // position returned below.
        useOn(o.offset(8, -1, 0), Direction.UP);
        hold(card);
        BlockPos atm = o.offset(8, 0, 0);
        // Flag 3 is Minecraft's block-update plus client-sync flag, so the ATM notices its new
        // neighbour.
        level().setBlock(atm.east(), ModBlocks.UPS.get().defaultBlockState(), 3);
        ((PowerBoxBlock.PowerBoxEntity) level().getBlockEntity(atm.east())).energy.receiveEnergy(10_000, false);
        // Two ticks let the ATM pick up the power before POWERED is asserted in e02.
        tick(2);
        // The player is moved onto the block the ATM's FACING points to and turned with yaw 180.
        // The ATM refuses use from any side other than its front, as bankMistakes shows.
        BlockPos front = atm.relative(level().getBlockState(atm).getValue(AtmBlock.FACING));
        player().moveTo(front.getX() + 0.5, front.getY(), front.getZ() + 0.5, 180, 0);
        return atm;
    }

    // ---- E2 ----

    @Test
    void e02_unlockAtmWithCardAndPin() {
        BlockPos atm = placeAtm(area());
        BankData.Account acct = issueCard();
        // Blanking the PIN after the card is issued makes the ATM ask for a new PIN (1234) instead
        // of checking 4321.
        acct.pin = "";
        assertTrue(level().getBlockState(atm).getValue(AtmBlock.POWERED), "the UPS powers the ATM");
        useOn(atm, Direction.NORTH);
        // Waits 30 ticks so the card is in and the PIN pad has opened.
        tick(30);
        assertInstanceOf(PinScreen.class, mc().screen, "the PIN pad opens once the card is in");
        type("1234\n1234\n");
        assertEquals(Pins.hash(player().getUUID(), "1234"), acct.pin);
        assertEquals("message.laptopmod.bank_card.pin_set[]", last());
        // After the PIN is accepted, 20 more ticks pass before the ATM menu and screen are open.
        tick(20);
        assertInstanceOf(AtmMenu.class, player().containerMenu, "the ATM opens after the PIN");
        assertInstanceOf(AtmScreen.class, mc().screen);
        player().closeContainer();

        // Second session: three wrong entries. The note counts the tries left (2, then 1), and the
        // third miss locks the session and closes the pad.
        useOn(atm, Direction.NORTH);
        tick(30);
        type("0000\n");
        receive();
        assertEquals("gui.laptopmod.pin.wrong[2]", note(), "a miss clears the pad under a red note with the tries left");
        type("0000\n");
        receive();
        assertEquals("gui.laptopmod.pin.wrong[1]", note());
        type("0000\n");
        receive();
        assertEquals("message.laptopmod.atm.pin_locked[]", last());
        assertNull(mc().screen, "a locked session closes the pad");
    }

    /** Sets the player's balance by booking the difference (so the ledger's columns stay in step). */
    private static BankData.Account balance(long cents) {
        // Booking cents minus the current balance brings the balance exactly to cents while
        // leaving a ledger entry. For example, a balance of 1000 with a target of 250 books -750.
        BankData.Account a = Bank.account(player());
        BankData.get(player().server).book(player().getUUID(), player().getGameProfile().getName(), cents - a.balance, 1, "test", "");
        return a;
    }

    /** Places a powered ATM, issues a card (PIN 4321), uses the ATM and enters the PIN: the ATM screen is open. */
    private static AtmMenu openAtm() {
        // Relies on issueCard having set PIN 4321, so a single entry unlocks the ATM. The final
        // cast assumes the ATM menu did open.
        BlockPos atm = placeAtm(area());
        issueCard();
        useOn(atm, Direction.NORTH);
        tick(30);
        type("4321\n");
        tick(20);
        return (AtmMenu) player().containerMenu;
    }

    /** Clicks the open screen's widget whose label is (or translates from) {@code label}. */
    private static void click(String label) {
        // Presses and releases one pixel inside the widget's top-left corner, which always lies
        // within its bounds.
        AbstractWidget w = widget(label);
        mc().screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
        mc().screen.mouseReleased(w.getX() + 1, w.getY() + 1, 0);
    }

    private static AbstractWidget widget(String label) {
        // Returns the first child in screen order whose text equals the label, such as "$100", or
        // whose translation key equals it, such as "gui.laptopmod.atm.withdraw". If nothing
        // matches, the test fails with an AssertionError.
        for (var c : mc().screen.children())
            if (c instanceof AbstractWidget w && (w.getMessage().getString().equals(label)
                    || w.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(label))) return w;
        throw new AssertionError("no widget " + label);
    }

    /** Clicks the edit box labelled {@code label} and types {@code text} into it. */
    private static void typeInto(String label, String text) {
        // Clicking the edit box gives it focus, so the characters typed next go into it.
        click(label);
        for (char ch : text.toCharArray()) mc().screen.charTyped(ch, 0);
    }

    /** Left-clicks a slot of the open container screen. */
    private static void clickSlot(int index) {
        // Aims at the slot's centre: the screen's GUI origin plus the slot offset plus 8, which is
        // half of a 16-pixel slot.
        var screen = (AbstractContainerScreen<?>) mc().screen;
        Slot slot = screen.getMenu().slots.get(index);
        screen.mouseClicked(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
        screen.mouseReleased(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
    }

    private static String atmMessage() {
        // A null message from the menu becomes an empty string, so comparisons need no null check.
        Component m = ((AtmMenu) ((AbstractContainerScreen<?>) mc().screen).getMenu()).message();
        return m == null ? "" : show(m);
    }

    // ---- E3 ----

    @Test
    void e03_withdrawCash() {
        AtmMenu menu = openAtm();
        // The balance is set after the ATM is open, at 20000 cents ($200).
        BankData.Account a = balance(20000);
        typeInto("gui.laptopmod.atm.amount", "123.86");
        click("gui.laptopmod.atm.withdraw");
        receive();
        // 123.86 typed gives 12386 cents, paid out as 10 pieces, so the balance falls from 20000
        // to 7614.
        assertEquals("gui.laptopmod.atm.withdrawn[$123.86, 10]", atmMessage());
        assertEquals(7614, a.balance);
        int pieces = 0;
        long cents = 0;
        // Sums the tray slots (0 to TRAY - 1) by count and by Money.valueOf times count. The
        // totals must match the 10 pieces and 12386 cents that were reported.
        for (int i = 0; i < AtmMenu.TRAY; i++) {
            ItemStack s = menu.slots.get(i).getItem();
            pieces += s.getCount();
            cents += (long) Money.valueOf(s) * s.getCount();
        }
        assertEquals(10, pieces);
        assertEquals(12386, cents);
        // $100 is more than the remaining 7614 cents, so the ATM refuses and names the balance
        // ($76.14).
        click("$100");
        receive();
        assertEquals("gui.laptopmod.atm.too_little[$76.14]", atmMessage(), "more than the balance is refused");
    }

    // ---- E4 ----

    @Test
    void e04_depositOresGemsAndCash() {
        openAtm();
        BankData.Account a = balance(0);
        // Puts three diamonds in inventory slot 9 and a 1000-cent money item in slot 10.
        player().getInventory().setItem(9, new ItemStack(Items.DIAMOND, 3));
        player().getInventory().setItem(10, new ItemStack(ModItems.money(1000)));
        // Each pair of clicks picks up a stack from the player part of the menu and drops it into
        // a tray slot: the diamonds go to slot 0 and the cash to slot 1.
        clickSlot(AtmMenu.PLAYER_START);
        clickSlot(0);
        clickSlot(AtmMenu.PLAYER_START + 1);
        clickSlot(1);
        click("gui.laptopmod.atm.deposit");
        receive();
        // 1750 cents is the 1000 in cash plus 750 for the three diamonds, which the history splits
        // into a cash entry and an ores entry.
        assertEquals("gui.laptopmod.atm.deposited[$17.50]", atmMessage());
        assertEquals(1750, a.balance);
        assertEquals("bank.history.cash_in", a.history.get(0).getString("what"));
        assertEquals(1000, a.history.get(0).getLong("cents"));
        assertEquals("bank.history.ores", a.history.get(1).getString("what"));
        assertEquals(750, a.history.get(1).getLong("cents"));
    }

    // ---- a laptop on Wi-Fi with the apps a job needs, opened on its desktop ----

    /** Places a tier-3 laptop with a Wi-Fi card and these Store apps, a paid router on a charged UPS beside it, and opens it. */
    private static BlockPos onlineDesktop(String... apps) {
        // Each call builds in a new area. The blocks run along x: the UPS at 4, the router at 5,
        // cables at 6 and 7, and the laptop at 8, so power and network reach the laptop through
        // the router.
        BlockPos o = area();
        ItemStack pc = laptop(apps);
        place(ups(1_000_000), o.offset(4, 0, 2));
        place(new ItemStack(ModBlocks.ROUTER.get()), o.offset(5, 0, 2));
        // Using an emerald on the router is what pays for it.
        hold(new ItemStack(Items.EMERALD));
        useOn(o.offset(5, 0, 2), Direction.NORTH);
        // cabled to the router too: a route to the backbone (mining needs one)
        place(new ItemStack(ModBlocks.CABLE.get()), o.offset(6, 0, 2));
        place(new ItemStack(ModBlocks.CABLE.get()), o.offset(7, 0, 2));
        BlockPos pos = place(pc, o.offset(8, 0, 2));
        tick(2);
        return openDesktop(pos);
    }

    /** The message of an answer, as "key[args]". */
    private static String msg(CompoundTag answer) {
        // The answer's "msg" holds a JSON chat component, parsed with the level's registry access
        // before it is rendered.
        return show(Component.Serializer.fromJson(answer.getString("msg"), level().registryAccess()));
    }

    /** Runs the world {@code days} in-game days on, one tick after the jump. */
    private static void days(int days) {
        // One Minecraft day is 24000 ticks. The long literal keeps days * 24000 from overflowing
        // int.
        level().setDayTime(level().getDayTime() + days * 24000L);
        // One tick lets the server act on the new day time.
        tick(1);
    }

    // ---- E5 ----

    @Test
    void e05_transferToAccountNumber() {
        onlineDesktop("bank");
        BankData.Account a = balance(1000);
        ServerPlayer bob = otherPlayer("EcoPayee");
        BankData.Account b = Bank.account(bob);
        // Writes the account number as four digits, a space, four digits, a hyphen and the rest,
        // to show that transfers accept the grouped form. This assumes a number of at least eight
        // characters.
        String number = b.number.substring(0, 4) + " " + b.number.substring(4, 8) + "-" + b.number.substring(8);
        CompoundTag r = send("bank_transfer", tag("cents", 250, "number", number), "bank_info");
        assertEquals("os.laptopmod.bank.sent[$2.50, EcoPayee]", msg(r));
        assertEquals(750, a.balance);
        assertEquals(250, b.balance);
        assertEquals("bank.history.sent", a.history.get(0).getString("what"));
        assertEquals("bank.history.received", b.history.get(0).getString("what"));
        assertEquals("message.laptopmod.bank.received[$2.50, " + player().getGameProfile().getName() + "]",
                show(bob.messages.get(bob.messages.size() - 1).text()));
        // "1234" matches no account. The refusal leaves the balance at 750.
        r = send("bank_transfer", tag("cents", 250, "number", "1234"), "bank_info");
        assertEquals("os.laptopmod.bank.no_account[]", msg(r));
        assertEquals(750, a.balance);
    }

    // ---- E6 ----

    @Test
    void e06_fixedTermDeposit() {
        onlineDesktop("bank");
        BankData.Account a = balance(10000);
        // Clears older deposits so index 0 is the one opened here.
        a.deposits.clear();
        CompoundTag r = send("bank_deposit", tag("cents", 10000, "days", 30), "bank_info");
        assertEquals("os.laptopmod.bank.done.deposit[]", msg(r));
        assertEquals(0, a.balance);
        // 10000 cents for 30 days earns 360 cents of interest.
        assertEquals(360, a.deposits.get(0).getLong("interest"));
        // 100 cents for 5 days is refused as a bad amount, and nothing is deducted.
        assertEquals("os.laptopmod.bank.bad_amount[]", msg(send("bank_deposit", tag("cents", 100, "days", 5), "bank_info")));
        // After 29 days the balance is still 0. The 30th day pays back 10000 + 360 = 10360,
        // notified as $103.60.
        days(29);
        assertEquals(0, a.balance, "not before its term");
        days(1);
        assertEquals(10360, a.balance);
        assertEquals("bank.history.interest", a.history.get(0).getString("what"));
        assertEquals(360, a.history.get(0).getLong("cents"));
        assertEquals("bank.history.deposit_close", a.history.get(1).getString("what"));
        List<CompoundTag> notes = NotificationLog.entries(OsWorldData.get(player().server).noticeLog(player().getUUID()));
        assertTrue(notes.stream().anyMatch(n -> n.getString("msg").contains("os.laptopmod.notify.deposit")
                && n.getString("msg").contains("$103.60")), "the maturity is notified");
    }

    // ---- E7 ----

    @Test
    void e07_loanAndCreditScore() {
        onlineDesktop("bank");
        BankData.Account a = balance(0);
        // An empty loan tag and a score of 1000 give a borrowing limit of 350000 cents.
        a.loan = new CompoundTag();
        a.score = 1000;
        assertEquals(350000, Lending.toTag(a).getLong("limit"));
        assertEquals("os.laptopmod.bank.done.loan[]", msg(send("bank_loan", tag("cents", 10000, "days", 7), "bank_info")));
        assertEquals(10000, a.balance);
        // A 10000-cent loan over 7 days owes 10350. Each instalment of 1479 equals 10350 / 7 =
        // 1478.57 rounded up.
        assertEquals(10350, a.loan.getLong("left"));
        assertEquals(1479, a.loan.getLong("installment"));
        // A second loan is refused while one is open.
        assertEquals("os.laptopmod.bank.has_loan[]", msg(send("bank_loan", tag("cents", 100, "days", 7), "bank_info")));
        // A paid day takes 1479 from the balance and raises the score from 1000 to 1010.
        days(1);
        assertEquals(10000 - 1479, a.balance);
        assertEquals(1010, a.score);
        // With the balance emptied, the next day's instalment is missed. The debt grows by 147
        // (1479 / 10, rounded down) and the score drops to 950.
        balance(0);
        days(1);
        assertEquals(10350 - 1479 + 147, a.loan.getLong("left"), "a missed day adds a tenth of the instalment");
        assertEquals(950, a.score);
        // A balance equal to what is left lets bank_repay clear the loan, which raises the score
        // to 990.
        balance(a.loan.getLong("left"));
        assertEquals("os.laptopmod.bank.done.repay[]", msg(send("bank_repay", new CompoundTag(), "bank_info")));
        assertTrue(a.loan.isEmpty());
        assertEquals(990, a.score);
    }

    // ---- E8 ----

    @Test
    void e08_economyCommand() {
        area();
        // At permission level 0 the command fails and yields no success lines.
        player().setPermissionLevel(0);
        var src = command("fsc economy");
        assertTrue(src.successes.isEmpty() && !src.failures.isEmpty(), "a non-operator does not see the command");
        player().setPermissionLevel(2);
        // The finally block puts the permission level back to 0 even when an assertion fails.
        try {
            BankData bank = BankData.get(player().server);
            src = command("fsc economy");
            List<String> lines = src.successes.stream().map(EconomyJobsTest::show).toList();
            assertEquals("commands.laptopmod.economy.accounts[" + bank.accounts().size() + ", " + Money.format(bank.totalBalance()) + "]", lines.get(1));
            assertEquals("commands.laptopmod.economy.treasury[" + Money.format(ExchangeData.get(player().server).treasury()) + "]", lines.get(3));
            src = command("fsc economy audit");
            // The audit reports ok with the same count and total. On failure, the assertion
            // message lists the audit's failure lines.
            assertEquals("commands.laptopmod.economy.ok[" + bank.accounts().size() + ", " + Money.format(bank.totalBalance()) + "]",
                    show(src.successes.get(0)), "the books add up: " + src.failures.stream().map(EconomyJobsTest::show).toList());
        } finally {
            player().setPermissionLevel(0);
        }
    }

    // ---- the exchange ----

    private static ExchangeData ex() {
        return ExchangeData.get(player().server);
    }

    /** Puts a listing at a known state: the price (also the day's close) and its stock at target. */
    private static ExchangeData.Quote quoteAt(String sym, long pips) {
        // Setting price, previous close, open, high and low to one value means no day movement.
        // Prices are in pips: 8000 shows as $0.8000, so 10000 pips make a dollar.
        ExchangeData.Quote q = ex().quote(sym);
        q.price = q.prevClose = q.open = q.high = q.low = pips;
        q.stock = q.listing.target();
        return q;
    }

    /** Types a console line on the computer; returns the output lines as "key[args]". */
    private static List<String> console(String line) {
        // Sends the line as console_exec and parses each returned JSON line into "key[args]".
        ListTag lines = send("console_exec", tag("line", line), "console_exec").getList("lines", Tag.TAG_STRING);
        return lines.stream().map(t -> show(Component.Serializer.fromJson(t.getAsString(), level().registryAccess()))).toList();
    }

    /** The output lines of the exchange app's last answer. */
    private static List<String> lines(CompoundTag info) {
        return info.getList("lines", Tag.TAG_STRING).stream()
                .map(t -> show(Component.Serializer.fromJson(t.getAsString(), level().registryAccess()))).toList();
    }

    private static ExchangeData.Holding holding(String sym, long qty, long cost) {
        // Overwrites the quantity and cost of the player's holding in place and returns it, so
        // later reads see the new values.
        ExchangeData.Holding h = ex().holding(player().getUUID(), sym);
        h.qty = qty;
        h.cost = cost;
        return h;
    }

    // ---- E9 ----

    @Test
    void e09_quotesOnTheConsole() {
        onlineDesktop("exchange", "console");
        ExchangeData.Quote q = quoteAt("APL", 8000);
        List<String> out = console("quote APL");
        assertTrue(out.get(0).startsWith("APL ") && out.get(0).contains("$0.8000"), out.get(0));
        // At a price of 8000, bid and ask sit 20 pips on either side (0.7980 and 0.8020).
        assertEquals("os.laptopmod.exchange.con.bidask[$0.7980, $0.8020]", out.get(2));
        assertEquals("os.laptopmod.exchange.con.stock[2500, 2500, " + Listing.price(Market.fair(q)) + "]", out.get(3));
        long fair = Market.fair(q);
        // Halving the stock from its target of 2500 to 1250 must raise the fair price.
        q.stock = 1250;
        assertTrue(Market.fair(q) > fair, "fair price rises when stock is low");
        assertTrue(console("quote CPU1").get(0).startsWith("CPU1 "), "hardware parts are listed");
        // An unknown symbol gives only the no_symbol line.
        assertEquals(List.of("os.laptopmod.exchange.msg.no_symbol[XYZ]"), console("quote XYZ"));
    }

    // ---- E10 ----

    @Test
    void e10_marketAndLimitOrders() {
        onlineDesktop("exchange");
        quoteAt("APL", 8000);
        BankData.Account a = balance(10000);
        // Zeroing the holding makes the quantity afterwards equal to what this order bought.
        holding("APL", 0, 0);
        CompoundTag r = send("exchange_order", tag("s", "APL", "buy", true, "qty", "10", "limit", ""), "exchange_info");
        assertTrue(lines(r).get(0).startsWith("os.laptopmod.exchange.msg.bought[10, APL, $0.803"), lines(r).toString());
        // Ten shares at about $0.803 cost 804 cents, plus a 2-cent fee, for 806 in all.
        assertEquals(10000 - 806, a.balance, "804 cents and a 2-cent fee");
        assertEquals(10, ex().holding(player().getUUID(), "APL").qty);
        // A limit of 1.00, far above the 0.80 price, is refused as outside the price band.
        r = send("exchange_order", tag("s", "APL", "buy", true, "qty", "10", "limit", "1.00"), "exchange_info");
        assertTrue(lines(r).get(0).startsWith("os.laptopmod.exchange.msg.price_band["), lines(r).toString());
    }

    // ---- E11 ----

    @Test
    void e11_cancelRestingOrder() {
        onlineDesktop("exchange");
        quoteAt("APL", 8000);
        BankData.Account a = balance(10000);
        // A buy limit of 0.70 sits below the ask, so the order rests on the book instead of
        // filling.
        CompoundTag r = send("exchange_order", tag("s", "APL", "buy", true, "qty", "10", "limit", "0.70"), "exchange_info");
        assertTrue(lines(r).get(0).startsWith("os.laptopmod.exchange.msg.resting["), lines(r).toString());
        ExchangeData.Order o = ex().orders().stream().filter(x -> x.owner.equals(player().getUUID())).findFirst().orElseThrow();
        assertEquals(10000 - o.escrow, a.balance, "the buy holds its cash in escrow");
        ServerPlayer bob = otherPlayer("EcoSeller");
        ex().holding(bob.getUUID(), "APL").qty = 10;
        // Bob's sell of 5 at 9000 pips also rests, giving an order that belongs to someone else.
        Market.order(bob.server, ex(), bob.getUUID(), "EcoSeller", Listing.get("APL"), false, 5, 9000);
        long bobs = ex().orders().stream().filter(x -> x.owner.equals(bob.getUUID())).findFirst().orElseThrow().id;
        // Cancelling Bob's order from this player's laptop is refused as not_yours.
        r = send("exchange_cancel", tag("id", bobs), "exchange_info");
        assertEquals("os.laptopmod.exchange.msg.not_yours[]", lines(r).get(0));
        // Cancelling the player's own order returns its whole escrow, so the balance is 10000
        // again.
        r = send("exchange_cancel", tag("id", o.id), "exchange_info");
        assertEquals("os.laptopmod.exchange.msg.cancelled[" + o.id + "]", lines(r).get(0));
        assertEquals(10000, a.balance, "the escrow is back");
        assertTrue(ex().orders().stream().noneMatch(x -> x.owner.equals(player().getUUID())));
    }

    // ---- E12 ----

    @Test
    void e12_marketStepsNewsAndExpiry() {
        onlineDesktop("exchange");
        quoteAt("APL", 8000);
        BankData.Account a = balance(10000);
        send("exchange_order", tag("s", "APL", "buy", true, "qty", "10", "limit", "0.70"), "exchange_info");
        assertTrue(a.balance < 10000);
        // Keeps the current newest story, if any, so the loop can tell when a new one has been
        // published.
        CompoundTag first = ex().news().isEmpty() ? null : ex().news().get(0);
        // Closes the laptop so the hours can pass without the menu open.
        mc().player.closeContainer();
        // in-game hours pass, each ending on a market step
        for (int h = 0; h < 200 && (ex().news().isEmpty() || ex().news().get(0) == first); h++) {
            level().getLevelData().setGameTime((level().getGameTime() / 1000 + 1) * 1000 - 1);
            tick(1);
        }
        assertTrue(!ex().news().isEmpty() && ex().news().get(0) != first, "a story comes out within the hours");
        // a week later the resting order lapses and its escrow comes back
        level().getLevelData().setGameTime((level().getGameTime() / 100 + 1) * 100 + Market.ORDER_DAYS * Market.DAY_TICKS - 1);
        tick(1);
        assertTrue(ex().orders().stream().noneMatch(x -> x.owner.equals(player().getUUID())), "the order expired");
        assertEquals(10000, a.balance);
        assertEquals("bank.history.exchange_release", a.history.get(0).getString("what"));
    }

    // ---- E13 ----

    @Test
    void e13_deliverAndDepositItems() {
        onlineDesktop("exchange");
        quoteAt("APL", 8000);
        // Ten units with a cost of 1000 give 100 per unit.
        ExchangeData.Holding h = holding("APL", 10, 1000);
        CompoundTag r = send("exchange_deliver", tag("s", "APL", "qty", "4"), "exchange_info");
        assertTrue(lines(r).get(0).startsWith("os.laptopmod.exchange.msg.delivered[4"), lines(r).toString());
        // Delivering 4 leaves 6 units, and the cost falls in proportion, to 600.
        assertEquals(6, h.qty);
        assertEquals(600, h.cost);
        // The delivered apples appear in the laptop's stored items, four in total.
        assertEquals(4, menu().fileTypes().stream().filter(f -> f.is(Items.APPLE)).mapToInt(ItemStack::getCount).sum());
        // Depositing "all" takes back the 4 delivered apples, so the holding returns to 10.
        r = send("exchange_deposit", tag("s", "APL", "qty", "all"), "exchange_info");
        assertTrue(lines(r).get(0).startsWith("os.laptopmod.exchange.msg.deposited[4"), lines(r).toString());
        assertEquals(10, h.qty);
        holding("APL", 100000, 0);
        // 100000 apples will not fit, so nothing is delivered and the count is echoed.
        r = send("exchange_deliver", tag("s", "APL", "qty", "100000"), "exchange_info");
        assertEquals("os.laptopmod.exchange.msg.no_room[100000]", lines(r).get(0));
        // Zeroes the holding so the large quantity does not carry over.
        holding("APL", 0, 0);
    }

    // ---- E14 ----

    @Test
    void e14_mineCoin() {
        // any stale mining round runs out first (four block spans at the latest), on a market step
        level().getLevelData().setGameTime((level().getGameTime() / 100 + 1) * 100 + 4L * Mining.blockTicks() - 1);
        // One tick on the market step lets any round left from an earlier test end before this one
        // starts.
        tick(1);
        onlineDesktop("console");
        // Without the exchange app, the console refuses to mine.
        assertEquals(List.of("os.laptopmod.exchange.msg.needs_app[]"), console("mine on"));
        onlineDesktop("exchange", "console");
        CompoundTag r = send("exchange_mine", tag("on", true), "exchange_info");
        // The answer's "chain" compound reports the laptop's hash rate and wattage, which the
        // mine_on message repeats.
        long hash = r.getCompound("chain").getLong("pcHash");
        assertTrue(hash > 0);
        assertEquals("os.laptopmod.exchange.msg.mine_on[" + hash + ", " + r.getCompound("chain").getInt("pcWatts") + "]", lines(r).get(0));
        mc().player.closeContainer();
        long height = ex().height(), mined = ex().mined(player().getUUID()), work = ex().roundWork();
        // 100 ticks are five seconds, and one share of hash is added each second, so the round's
        // work grows by 5 * hash.
        tick(100);
        assertEquals(5 * hash, ex().roundWork() - work, "hash shares: hash/s x 20 ticks / 20, once a second");
        // the round runs out on a market step and the block is paid by share
        level().getLevelData().setGameTime((level().getGameTime() / 100 + 1) * 100 + 4L * Mining.blockTicks() - 1);
        // The same jump as at the start ends the round. The block height rises by 1 and the
        // player's mined total grows.
        tick(1);
        assertEquals(height + 1, ex().height(), "a block is found");
        assertTrue(ex().mined(player().getUUID()) > mined, "and paid to the miner by share");
    }

    // ---- E15 ----

    @Test
    void e15_sendCoinFromTheWallet() {
        onlineDesktop("exchange", "console");
        ServerPlayer bob = otherPlayer("EcoWallet");
        // BLK counts thousandths of a coin, so 1000 units are 1 coin.
        ExchangeData.Holding mine = holding("BLK", 1000, 0);
        long bobs = ex().holding(bob.getUUID(), "BLK").qty, fees = ex().feePool();
        List<String> out = console("wallet send EcoWallet 0.5");
        // Sending 0.5 moves 500 units to the payee and costs a fee of 1 unit, which leaves 499 and
        // adds 1 to the fee pool.
        assertEquals("os.laptopmod.exchange.msg.sent[0.500, EcoWallet, 0.001]", out.get(0));
        assertEquals(499, mine.qty);
        assertEquals(bobs + 500, ex().holding(bob.getUUID(), "BLK").qty);
        assertEquals(fees + 1, ex().feePool());
        // With 500 units, sending 0.500 lacks the 1-unit fee and is refused.
        holding("BLK", 500, 0);
        assertEquals("os.laptopmod.exchange.msg.not_enough_coin[0.001]", console("wallet send EcoWallet 0.500").get(0));
    }

    // ---- E16 ----

    @Test
    void e16_foundAndTradeCompanies() {
        onlineDesktop("stocks", "bank");
        BankData.Account a = balance(100000);
        // Founding ABC with 1000 shares at 100 cents takes the balance from 100000 to 50000, and
        // the founder holds all 1000 shares.
        CompoundTag r = send("stocks_found", tag("sym", "ABC", "name", "Acme", "shares", 1000L, "price", 100L), "stocks");
        assertEquals("os.laptopmod.stocks.founded[ABC]", msg(r));
        assertEquals(50000, a.balance);
        Companies.Company c = Companies.get(player().server).get("ABC");
        assertEquals(1000, c.held(player().getUUID()));
        // Offers 100 of the founder's shares at 120 cents ($1.20).
        assertEquals("os.laptopmod.stocks.offered[100, ABC, $1.20]", msg(send("stocks_offer", tag("sym", "ABC", "qty", 100L, "price", 120L), "stocks")));
        ServerPlayer bob = otherPlayer("EcoInvestor");
        BankData bank = BankData.get(player().server);
        // Gives Bob 10000 cents so he can buy 50 shares from the offer.
        bank.book(bob.getUUID(), "EcoInvestor", 10000, 1, "test", "");
        Companies.Bought b = Companies.get(player().server).buy(bank, bob.getUUID(), "EcoInvestor", "ABC", 50, 0, 1);
        // 50 × 120 = 6000 plus a 15-cent fee. The seller receives the 6000, so the founder's
        // balance becomes 56000.
        assertEquals(6015, b.cost(), "6000 and the fee");
        assertEquals(56000, a.balance);
        // fund the company through its account number, then pay 5 a share
        send("bank_transfer", tag("cents", 5000, "number", bank.account(c.account(), "").number), "bank_info");
        r = send("stocks_dividend", tag("sym", "ABC", "perShare", 5L), "stocks");
        assertEquals("os.laptopmod.stocks.dividend_paid[$0.05, ABC]", msg(r));
        // At 5 cents a share, Bob's 50 shares earn 250, so his balance is 10000 - 6015 + 250.
        assertEquals(10000 - 6015 + 250, Bank.account(bob).balance);
        // The two-letter symbol "AB" is refused.
        assertEquals("os.laptopmod.stocks.bad_symbol[]", msg(send("stocks_found", tag("sym", "AB", "name", "X", "shares", 10L, "price", 1L), "stocks")));
    }

    // ---- E17, E18: the villager market ----

    /** A villager market placed by the player beside a cable from a charged UPS (or without the cable). */
    private static BlockPos market(BlockPos o, boolean cabled) {
        // The market stands at (8, 0, 1). When cabled, the UPS is two blocks west and a cable
        // fills the gap.
        BlockPos at = o.offset(8, 0, 1);
        if (cabled) {
            place(ups(1_000_000), at.west().west());
            place(new ItemStack(ModBlocks.CABLE.get()), at.west());
        }
        place(new ItemStack(ModItems.VILLAGER_MARKET.get()), at);
        // 45 ticks give the market time to settle its network status.
        tick(45);
        return at;
    }

    private static Villager farmer(BlockPos at) {
        // A level-1 plains farmer whose one offer takes 20 wheat for an emerald, with up to 16
        // uses, 2 experience and a 0.05 price multiplier.
        Villager v = new Villager(EntityType.VILLAGER, level());
        v.setVillagerData(new VillagerData(VillagerType.PLAINS, VillagerProfession.FARMER, 1));
        v.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        level().addFreshEntity(v);
        v.getOffers().add(new MerchantOffer(new ItemCost(Items.WHEAT, 20), new ItemStack(Items.EMERALD), 16, 2, 0.05F));
        return v;
    }

    @Test
    void e17_villagerMarketOnline() {
        BlockPos o = area();
        Villager v = farmer(o.offset(3, 0, 8));
        BlockPos at = market(o, true);
        var m = (VillagerMarketBlock.Entity) level().getBlockEntity(at);
        // Online markets emit light level 7.
        assertEquals(VillagerMarketBlock.Status.ONLINE, m.status());
        assertEquals(7, level().getBlockState(at).getLightEmission());
        assertTrue(m.traders(level()).contains(v), "the farmer in range is listed");
        // A second market in a new area without the cable reports NO_NETWORK and lists no traders.
        BlockPos off = market(area(), false);
        var n = (VillagerMarketBlock.Entity) level().getBlockEntity(off);
        assertEquals(VillagerMarketBlock.Status.NO_NETWORK, n.status());
        assertTrue(n.traders(level()).isEmpty());
        // Removes the villager so later tests do not find it.
        v.discard();
    }

    @Test
    void e18_tradeWithVillagers() {
        BlockPos o = area();
        Villager v = farmer(o.offset(8, 0, 4));
        BlockPos at = market(o, true);
        // The emerald quote is set to 15000 pips, that is $1.50.
        quoteAt("EMR", 15000);
        BankData.Account a = balance(0);
        player().getInventory().setItem(9, new ItemStack(Items.WHEAT, 64));
        player().getInventory().setItem(10, new ItemStack(Items.EMERALD, 5));
        // Five emeralds in the main inventory and five in the off hand, so the reported count of
        // 10 covers both places.
        player().getInventory().offhand.set(0, new ItemStack(Items.EMERALD, 5));
        useOn(at, Direction.NORTH);
        tick(1);
        assertInstanceOf(VillagerMarketScreen.class, mc().screen);
        var menu = (VillagerMarketMenu) mc().player.containerMenu;
        CompoundTag[] got = new CompoundTag[2];
        // The listener stores the villager_list answer in got[0] and any other answer in got[1].
        menu.setListener((action, data) -> got[action.equals("villager_list") ? 0 : 1] = data);
        PacketDistributor.sendToServer(new OsPayload(menu.containerId, "villager_list", new CompoundTag()));
        receive();
        assertEquals(10, got[0].getInt("emeralds"), "main inventory and off hand");
        tradeTwice(menu, v);
        // Two trades of 20 wheat take 40 of the 64.
        assertEquals(24, player().getInventory().getItem(9).getCount(), "40 wheat leave");
        assertEquals("bank.history.villager_sell", a.history.get(0).getString("what"));
        long earned = a.history.get(0).getLong("cents");
        // The two emeralds received are sold at about $1.48 each, below the $1.50 quote, for 290
        // to 298 cents, and the sale is booked to the bank.
        assertTrue(earned >= 290 && earned <= 298, "two emeralds sold at about $1.48 each: " + earned);
        assertEquals("os.laptopmod.villagers.traded_money[2, " + Money.format(earned) + "]",
                show(Component.Serializer.fromJson(got[1].getString("msg"), level().registryAccess())));
        v.discard();
        // Trading after the villager is discarded reports that it is gone.
        tradeTwice(menu, v);
        assertEquals("os.laptopmod.villagers.gone[]", show(Component.Serializer.fromJson(got[1].getString("msg"), level().registryAccess())));
        player().getInventory().clearContent();
    }

    /** Sends villager_trade for two of the villager's first offer through the open market menu. */
    private static void tradeTwice(VillagerMarketMenu menu, Villager v) {
        // Trades the villager's first offer (index 0) twice, naming the villager by UUID.
        CompoundTag trade = new CompoundTag();
        trade.putUUID("id", v.getUUID());
        trade.putInt("index", 0);
        trade.putInt("times", 2);
        PacketDistributor.sendToServer(new OsPayload(menu.containerId, "villager_trade", trade));
        receive();
    }

    @Test
    void e18_heroPaysTheListedPrice() {
        BlockPos o = area();
        Villager v = farmer(o.offset(8, 0, 4));
        BlockPos at = market(o, true);
        quoteAt("EMR", 15000);
        balance(0);
        // The hero effect lasts 40 ticks.
        player().addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 40, 0));
        player().getInventory().setItem(9, new ItemStack(Items.WHEAT, 64));
        useOn(at, Direction.NORTH);
        tick(1);
        var menu = (VillagerMarketMenu) mc().player.containerMenu;
        tradeTwice(menu, v);
        // With the effect, each trade takes 14 wheat instead of 20, so 64 - 28 = 36 remain.
        assertEquals(36, player().getInventory().getItem(9).getCount(), "the hero pays 14 wheat a trade, as listed");
        v.discard();
        player().getInventory().clearContent();
        // 40 ticks let the effect run out before the next test.
        tick(40);
    }

    // ---- the mistakes the bank checks for ----

    @Test
    void bankMistakes() {
        // E1: two different entries while setting the card's PIN
        freshPin();
        ItemStack card = hold(new ItemStack(ModItems.BANK_CARD.get()));
        useItem();
        receive();
        // Entering 1111 and then 2222 leaves the pad open with a mismatch note and issues no card.
        type("1111\n2222\n");
        assertEquals("gui.laptopmod.pin.mismatch[]", note());
        assertNull(BankCardItem.holder(card), "nothing is issued");
        mc().setScreen(null);
        // E2: using the ATM from its side
        BlockPos atm = placeAtm(area());
        issueCard();
        // Moves the player to the ATM's east side, facing west, and uses that face. The ATM asks
        // the player to stand in front.
        player().moveTo(atm.getX() + 1.5, atm.getY(), atm.getZ() + 0.5, 90, 0);
        useOn(atm, Direction.WEST);
        assertEquals("message.laptopmod.atm.stand_front[]", last());
        // E4: a deposit with nothing of value in the tray; a configured value is clamped to the ceiling
        reset();
        openAtm();
        // Depositing with an empty tray reports that there is nothing to deposit.
        click("gui.laptopmod.atm.deposit");
        receive();
        assertEquals("gui.laptopmod.atm.nothing[]", atmMessage());
        var values = Config.ORE_VALUES;
        var before = values.get();
        // Sets dirt to 900 in the ore values, but the value read back is 500, the ceiling. The
        // finally block restores the previous list.
        values.set(List.of("minecraft:dirt=900"));
        try {
            assertEquals(500, Money.valueOf(new ItemStack(Items.DIRT)));
        } finally {
            values.set(before);
        }
    }

    @Test
    void exchangeSellWaitsForTheTreasury() {
        onlineDesktop("exchange");
        quoteAt("APL", 8000);
        holding("APL", 10, 0);
        long treasury = ex().treasury();
        // Adding the negative of the treasury brings it to 0.
        ex().addTreasury(-treasury);
        try {
            // A sell at a 0.70 limit, under the 0.80 price, still rests, because no maker bid
            // exists while the treasury is 0.
            CompoundTag r = send("exchange_order", tag("s", "APL", "buy", false, "qty", "10", "limit", "0.70"), "exchange_info");
            assertTrue(lines(r).get(0).startsWith("os.laptopmod.exchange.msg.resting["), "no maker bid without a treasury: " + lines(r));
            mc().player.closeContainer();
            // After 200 ticks the order is still there with all 10 left.
            tick(200);
            assertTrue(ex().orders().stream().anyMatch(o -> o.owner.equals(player().getUUID()) && o.left() == 10), "the sell waits");
            ex().addTreasury(treasury);
            // With the treasury restored, 100 ticks are enough for the sell to fill and leave the
            // book.
            tick(100);
            assertTrue(ex().orders().stream().noneMatch(o -> o.owner.equals(player().getUUID())), "and fills once the treasury can pay");
        } finally {
            // Restores the treasury only if it is still 0, so it is not added twice after the
            // restore above.
            if (ex().treasury() == 0) ex().addTreasury(treasury);
        }
    }
}
