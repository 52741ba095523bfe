/*
 * Runs a player-to-player marketplace between owners' server computers and trading with villagers
 * reached over a laptop's device network. Owners configure shops through shopMine and shopSave,
 * and shopSave registers or unregisters each shop in OsWorldData. marketOffers reads that registry
 * to build the offer list for the app and the console. A purchase goes through tradeMarket, which
 * checks everything first, then moves items between the buyer's files and inventory and the shop's
 * stored files. Villager actions find markets by walking the cable network, merge their traders by
 * UUID and hand the actual trade to VillagerTrading.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.VillagerMarketBlock;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.trade.VillagerTrading;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The marketplace, villager trading and their console commands. */
final class MarketOs extends OsContext {
    /**
     * Upper bound on lots in one purchase; tradeMarket clamps the requested count into
     * 1..MAX_LOTS.
     */
    public static final int MAX_LOTS = 999;
    /**
     * Upper bound applied by shopSave to both an entry's lot size and its price.
     */
    public static final int MAX_AMOUNT = 9999;

    /**
     * Shares the session state (player, level, menu, server) of the given base context.
     */
    MarketOs(OsContext base) { super(base); }

    // --- server market (market app + `market` console) ---

    void marketList() {
        if (!requireOnline("market_list")) return;
        CompoundTag out = new CompoundTag();
        out.put("offers", marketOffers());
        // Sends the same free-space figure that tradeMarket's room check uses, so the app can show
        // how much the laptop can still take.
        out.putInt("free", freeSpace());
        reply("market_list", out);
    }

    /** An entry's price: the one-item currency stack and how many of it. */
    record Price(ItemStack item, int amount) {}

    /** A shop entry's price - falls back to plain emeralds, the default market currency; null when unpriced. */
    Price priceOf(CompoundTag e) {
        // The amount is read from "price", and from "sell" when "price" is absent. getInt gives 0
        // for a missing key, so an entry with neither key comes out unpriced, and the method
        // returns null. Example: priceItem = 5 diamonds with price 3 gives Price(1 diamond, 3);
        // the currency stack is always reduced to count 1.
        ItemStack item = e.contains("priceItem") ? readItem(e.getCompound("priceItem")) : new ItemStack(Items.EMERALD);
        int amount = e.contains("price") ? e.getInt("price") : e.getInt("sell");
        return item.isEmpty() || amount <= 0 ? null : new Price(item.copyWithCount(1), amount);
    }

    /** A shop's display name - its custom shopName, else the server's own alias. */
    static String shopName(LaptopBlockEntity shop) {
        String name = OsData.get(shop.getComputer()).getString("shopName");
        // A blank shopName, including one that was never set, falls back to the computer item's
        // hover name.
        return name.isBlank() ? shop.getComputer().getHoverName().getString() : name;
    }

    /** Every registered shop's offers in loaded chunks. Shops whose dimension or computer is
     * gone, or that list nothing, are forgotten; unloaded chunks are skipped, their
     * registration kept. Capped at 200 offers. */
    ListTag marketOffers() {
        OsWorldData data = OsWorldData.get(server);
        ListTag offers = new ListTag();
        // Walks a copy because data.forget drops entries from the registry while the loop runs.
        for (GlobalPos g : new ArrayList<>(data.shops())) {
            ServerLevel serverLevel = server.getLevel(g.dimension());
            if (serverLevel == null) { data.forget(g); continue; }
            // An unloaded shop is skipped without calling forget, so it shows up again once its
            // chunk loads.
            if (!serverLevel.isLoaded(g.pos())) continue;
            if (!(serverLevel.getBlockEntity(g.pos()) instanceof LaptopBlockEntity shop)) { data.forget(g); continue; }
            CompoundTag os = OsData.get(shop.getComputer());
            ListTag entries = OsData.list(os, "shop");
            if (entries.isEmpty()) { data.forget(g); continue; }
            // open = running AND not in use: a closed shop keeps showing its prices, greyed out.
            boolean open = shop.isRunning() && !shop.inUse();
            List<ItemStack> files = LaptopStorage.readStorage(shop.getComputer());
            // The 200 cap counts offers from all shops together. After it is reached, the outer
            // loop still visits the remaining shops and still forgets dead ones, but adds no more
            // offers.
            for (int i = 0; i < entries.size() && offers.size() < 200; i++) {
                CompoundTag e = entries.getCompound(i);
                ItemStack item = readItem(e.getCompound("item"));
                Price price = priceOf(e);
                // Entries with no item or no price are skipped. The index stored at 98 still holds
                // the entry's real position, so tradeMarket can address the same entry.
                if (item.isEmpty() || price == null) continue;
                // A lot of at least 1 keeps the stock division at 103 from dividing by zero.
                int lot = Math.max(1, e.getInt("lot"));
                CompoundTag o = new CompoundTag();
                o.putString("dim", g.dimension().location().toString());
                o.putLong("shop", g.pos().asLong());
                o.putInt("index", i);
                o.put("item", e.getCompound("item").copy());
                o.putInt("lot", lot);
                o.put("priceItem", itemTag(price.item(), registries()));
                o.putInt("price", price.amount());
                // Stock counts whole lots only. Example: 70 stored items with a lot of 16 gives 70
                // / 16 = 4.
                o.putInt("stock", countIn(files, item) / lot);
                o.putBoolean("open", open);
                o.putString("shopName", shopName(shop));
                o.putString("owner", OsData.ownerName(os));
                // Marks offers from shops this player owns, so the app can tell them apart.
                o.putBoolean("mine", player.getUUID().equals(OsData.owner(os)));
                offers.add(o);
            }
        }
        return offers;
    }

    void marketTrade(CompoundTag in) {
        if (!requireOnline("market_trade")) return;
        var answer = tradeMarket(in);
        CompoundTag out = new CompoundTag();
        out.putBoolean("ok", answer.ok());
        out.putString("msg", Component.Serializer.toJson(answer.msg(), registries()));
        // room is above zero only for a no_room answer. It is the number of items that did not
        // fit.
        if (answer.room() > 0) out.putInt("room", answer.room());
        reply("market_trade", out);
        if (answer.ok()) marketList(); // refresh the offers with the new stock counts
    }

    /** Buy market offer index (x lots) from the shop (dim/shop in the tag) - the same
     * transaction whether a click in the app or the market console sends it. The price comes
     * from this laptop's files first, the inventory covers the rest, and the items land in
     * this computer's files. */
    OsContext.Answer tradeMarket(CompoundTag in) {
        // The shop is addressed by dimension id and packed BlockPos, the same "dim"/"shop" pair
        // that marketOffers puts into each offer.
        GlobalPos g = GlobalPos.of(
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(in.getString("dim"))),
                BlockPos.of(in.getLong("shop")));
        LaptopBlockEntity shop = computerAt(g);
        // The shop must still exist and still be registered. A shop saved with no entries is
        // unregistered, so its offers cannot be bought.
        if (shop == null || !OsWorldData.get(server).shops().contains(g))
            return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.offline"));
        if (isThisComputer(g))
            return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.own"));
        // Same open rule as the offer list: the shop must be running and not in use.
        if (!shop.isRunning() || shop.inUse())
            return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.busy"));
        CompoundTag os = OsData.get(shop.getComputer());
        ListTag entries = OsData.list(os, "shop");
        int index = in.getInt("index");
        // The index is checked against the live entry list, because the shop may have changed
        // since the client received its offers.
        if (index < 0 || index >= entries.size())
            return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.gone"));
        CompoundTag e = entries.getCompound(index);
        ItemStack item = readItem(e.getCompound("item"));
        Price price = priceOf(e);
        if (item.isEmpty() || price == null)
            return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.gone"));
        int lot = Math.max(1, e.getInt("lot"));
        // A missing, zero or negative lots value becomes 1, and anything above MAX_LOTS becomes
        // 999.
        int lots = Math.max(1, Math.min(MAX_LOTS, in.getInt("lots")));
        // Example: a lot of 16, lots 3 and price 5 give items = 48 and cost = 15. With shopSave's
        // clamps the largest product is 9999 * 999 = 9,989,001, well within int range.
        int items = lot * lots;
        int cost = price.amount() * lots;
        ItemStack pay = price.item();

        // Check everything BEFORE moving a thing, work on a copy, write the shop back once.
        List<ItemStack> shopFiles = new ArrayList<>(LaptopStorage.readStorage(shop.getComputer()));
        if (countIn(shopFiles, item) < items)
            return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.no_stock"));

        // The payment: the LAPTOP's files first, the inventory only for the rest.
        Predicate<ItemStack> isPay = s -> same(s, pay);
        // Example: a cost of 15 with 10 of the currency in the laptop's files gives fromFiles = 10
        // and fromInventory = 5.
        int fromFiles = Math.min(cost, countIn(menu.fileTypes(), pay));
        int fromInventory = cost - fromFiles;
        if (countInventory(player.getInventory(), isPay) < fromInventory)
            return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.no_money",
                    cost, pay.getHoverName()));

        // Room check: the bought items go into THIS laptop's files; the payment taken
        // from them frees room.
        int lacking = items - fromFiles - freeSpace();
        if (lacking > 0) {
            // Only the no-room refusal plays this bass note, on top of the message.
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.PLAYERS, 0.6F, 0.7F);
            return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.no_room", items, lacking), lacking);
        }
        // The shop machine's own files must fit the payment it takes in.
        int shopCapacity = LaptopStorage.capacity(shop.parts());
        // The shop ends up holding its used count, minus the sold items, plus the payment.
        // Example: 200 used, 48 sold and 15 received gives 167, which must not exceed its
        // capacity.
        if (LaptopStorage.usedItems(shop.getComputer()) - items + cost > shopCapacity)
            return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.shop_full"));

        // Settle the shop's books in memory, then move the payment and the bought items in
        // this laptop's files in one edit - nothing is written before that edit succeeds.
        change(shopFiles, item, -items);
        addFiles(shopFiles, pay, cost);
        shopFiles.removeIf(ItemStack::isEmpty); // drop stacks the sale emptied
        // The shop's file list must stay within 32000 entries.
        if (shopFiles.size() > 32000)
            return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.shop_full"));
        // The buyer's file edit is the first real change. If editFiles reports failure, the method
        // returns before the inventory is taken or the shop is written, so nothing has moved.
        boolean stored = menu.editFiles(files -> {
            if (fromFiles > 0) change(files, pay, -fromFiles);
            addFiles(files, item, items);
        });
        // On a failed edit, all bought items count as lacking room.
        if (!stored) return new OsContext.Answer(false, Component.translatable("os.laptopmod.market.no_room", items, items), items);
        // The inventory is charged only after the files accepted the purchase. Enough currency was
        // already confirmed at 165.
        if (fromInventory > 0) takeInventory(player.getInventory(), isPay, fromInventory);
        LaptopStorage.writeStorage(shop.getComputer(), shopFiles);
        // Marks the shop's computer as changed, so the storage written just before is kept.
        shop.markComputerChanged();

        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.PLAYERS, 0.5F, 1.2F);
        return new OsContext.Answer(true, Component.translatable("os.laptopmod.market.bought", items, item.getHoverName(), cost, pay.getHoverName()));
    }

    /** The computer at g if it is a server owned by this player, or null. */
    LaptopBlockEntity ownServer(GlobalPos g) {
        LaptopBlockEntity c = computerAt(g);
        if (c == null || !c.isServer()) return null;
        // The owner UUID in the server's stored OS data must equal this player's UUID; otherwise
        // the server is treated as not owned.
        return player.getUUID().equals(OsData.owner(OsData.get(c.getComputer()))) ? c : null;
    }

    /** Whether g is the computer this session runs on, matched by its placed position. */
    boolean isThisComputer(GlobalPos g) {
        // Compares the placed position of this session's computer. When the laptop is not placed,
        // placedPos() cannot equal a real position, so the result is false.
        return g.dimension() == level.dimension() && g.pos().equals(menu.placedPos());
    }

    void shopMine() {
        if (!requireOnline("shop_mine")) return;
        CompoundTag out = new CompoundTag();
        ListTag servers = new ListTag();
        // Distinct item types (without counts) offered as currency besides the default emerald.
        List<ItemStack> currencies = new ArrayList<>();
        // Emerald always leads the currency list, matching the default currency used by priceOf
        // and shopSave.
        currencies.add(new ItemStack(Items.EMERALD));
        // Up to 16 of the player's own servers.
        for (GlobalPos g : new ArrayList<>(OsWorldData.get(server).computersOf(player.getUUID()))) {
            LaptopBlockEntity c = ownServer(g);
            if (c == null || servers.size() >= 16) continue;
            // This computer's config comes from the live copy, not the stored one.
            CompoundTag os = isThisComputer(g) ? os() : OsData.get(c.getComputer());
            CompoundTag s = new CompoundTag();
            s.putString("dim", g.dimension().location().toString());
            s.putLong("pos", g.pos().asLong());
            s.putString("name", c.getComputer().getHoverName().getString());
            s.putString("shopName", os.getString("shopName"));
            s.putBoolean("running", c.isRunning());
            ListTag entries = new ListTag();
            // Entries that priceOf finds unpriced are left out of the editor's list.
            for (Tag t : OsData.list(os, "shop")) {
                CompoundTag e = (CompoundTag) t;
                Price price = priceOf(e);
                if (price == null) continue;
                CompoundTag n = new CompoundTag();
                n.put("item", e.getCompound("item").copy());
                n.putInt("lot", Math.max(1, e.getInt("lot")));
                n.put("priceItem", itemTag(price.item(), registries()));
                n.putInt("price", price.amount());
                entries.add(n);
            }
            s.put("entries", entries);
            // Their files: distinct file types, summed counts.
            List<ItemStack> stored = isThisComputer(g) ? menu.fileTypes() : LaptopStorage.readStorage(c.getComputer());
            Map<String, CompoundTag> seen = new LinkedHashMap<>();
            for (ItemStack f : stored) {
                if (f.isEmpty() || !LaptopStorage.storable(f)) continue;
                CompoundTag fileTag = itemTag(f, registries());
                // Stacks whose serialized tags have the same text share one row, and their counts
                // add up at 255.
                String key = fileTag.toString();
                CompoundTag known = seen.get(key);
                if (known != null) { known.putInt("count", known.getInt("count") + f.getCount()); continue; }
                // Past 300 distinct types, new types are dropped, but counts still add to types
                // already seen.
                if (seen.size() >= 300) continue; // cap at 300 file types
                CompoundTag ft = new CompoundTag();
                ft.put("item", fileTag);
                ft.putInt("count", f.getCount());
                seen.put(key, ft);
                // The 120-currency cap is shared by all servers' files and the inventory pass
                // below. Each currency kind appears once, stored with count 1.
                if (currencies.size() < 120 && currencies.stream().noneMatch(x -> same(x, f)))
                    currencies.add(f.copyWithCount(1));
            }
            ListTag files = new ListTag();
            files.addAll(seen.values());
            s.put("files", files);
            servers.add(s);
        }
        // Inventory and offhand item types are offered as currencies too.
        for (List<ItemStack> list : List.of(player.getInventory().items, player.getInventory().offhand))
            for (ItemStack f : list) {
                if (f.isEmpty() || currencies.size() >= 120
                        || currencies.stream().anyMatch(x -> same(x, f))) continue;
                currencies.add(f.copyWithCount(1));
            }
        ListTag cur = new ListTag();
        for (ItemStack c : currencies) cur.add(itemTag(c, registries()));
        out.put("servers", servers);
        out.put("currencies", cur);
        reply("shop_mine", out);
    }

    /** Save the market shop of one of this player's servers; the entries are cleaned and
     * clamped, and no stock is stored. */
    void shopSave(CompoundTag in) {
        if (!requireOnline("shop_save")) return;
        // The position comes under the key "pos" here, while trade requests use "shop".
        GlobalPos g = GlobalPos.of(
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(in.getString("dim"))),
                BlockPos.of(in.getLong("pos")));
        // Only a server owned by this player can be saved; anything else ends with the no_server
        // message.
        LaptopBlockEntity c = ownServer(g);
        if (c == null) { message("shop_save", false, Component.translatable("os.laptopmod.shop.no_server")); return; }
        // This computer saves into its live copy; another server must not be in use.
        boolean self = isThisComputer(g);
        if (!self && c.inUse()) { message("shop_save", false, Component.translatable("os.laptopmod.shop.in_use")); return; }
        ListTag clean = new ListTag();
        // Type 10 is the NBT compound tag id, so list elements of any other type are ignored.
        for (Tag t : in.getList("entries", 10)) {
            CompoundTag e = (CompoundTag) t;
            ItemStack item = readItem(e.getCompound("item"));
            ItemStack pay = readItem(e.getCompound("priceItem"));
            // Entries with an empty or non-storable item are dropped silently instead of failing
            // the whole save.
            if (item.isEmpty() || !LaptopStorage.storable(item)) continue;
            if (pay.isEmpty()) pay = new ItemStack(Items.EMERALD); // an empty field = default emerald
            CompoundTag n = new CompoundTag();
            n.put("item", itemTag(item, registries()));
            // Lot and price are each clamped into 1..MAX_AMOUNT. Example: a price of 0 becomes 1,
            // and 20000 becomes 9999.
            n.putInt("lot", Math.max(1, Math.min(MAX_AMOUNT, e.getInt("lot"))));
            n.put("priceItem", itemTag(pay, registries()));
            n.putInt("price", Math.max(1, Math.min(MAX_AMOUNT, e.getInt("price"))));
            clean.add(n);
            // Entries beyond OsData.MAX_SHOP are discarded.
            if (clean.size() >= OsData.MAX_SHOP) break;
        }
        CompoundTag os = self ? os() : OsData.get(c.getComputer());
        os.put("shop", clean);
        // The name is trimmed, then clipped to 32 characters. An empty result removes the key, so
        // shopName() falls back to the alias.
        String name = clip(in.getString("shopName").trim(), 32);
        if (name.isEmpty()) os.remove("shopName"); else os.putString("shopName", name); // empty = the default alias
        // The running computer saves through saveOs; another server gets its item data replaced
        // and is marked changed.
        if (self) saveOs(os); else { OsData.set(c.getComputer(), os); c.markComputerChanged(); }
        // An empty shop unregisters the position, which takes it out of marketOffers and makes
        // tradeMarket answer offline.
        OsWorldData.get(server).setShop(c.getLevel(), g.pos(), !clean.isEmpty());
        message("shop_save", true, Component.translatable(
                clean.isEmpty() ? "os.laptopmod.shop.closed" : "os.laptopmod.shop.saved", clean.size()));
        shopMine(); // send the updated list back
    }

    /** The villager markets on this laptop's device network; none when the laptop is not placed. */
    List<VillagerMarketBlock.Entity> villagerMarkets() {
        List<VillagerMarketBlock.Entity> out = new ArrayList<>();
        // An unplaced laptop has no cable network to walk, so the list comes back empty.
        if (menu.placedPos() == null) return out;
        // Each position the network walk reaches is checked for a villager market block entity.
        // The second callback is not used.
        DeviceNet.walk(level, menu.placedPos(), p -> {
            BlockEntity blockEntity = level.getBlockEntity(p);
            if (blockEntity instanceof VillagerMarketBlock.Entity m) out.add(m);
        }, ignored -> {});
        return out;
    }

    /** The traders of the network's online markets, merged by UUID and capped at 100;
     * marketOf receives the market each villager was found at. */
    Map<UUID, AbstractVillager> networkVillagers(Map<UUID, BlockPos> marketOf) {
        Map<UUID, AbstractVillager> out = new LinkedHashMap<>();
        for (VillagerMarketBlock.Entity m : villagerMarkets()) {
            // Offline markets add no traders, although they still count in villagerList's totals.
            if (!m.online()) continue;
            for (AbstractVillager v : m.traders(level)) {
                // Returns as soon as 100 villagers are held, even if more markets remain.
                if (out.size() >= 100) return out;
                // A villager served by two markets keeps the first market found. marketOf is
                // filled only for newly added UUIDs.
                if (out.putIfAbsent(v.getUUID(), v) == null) marketOf.put(v.getUUID(), m.getBlockPos());
            }
        }
        return out;
    }

    void villagerList() {
        Map<UUID, BlockPos> marketOf = new HashMap<>();
        Map<UUID, AbstractVillager> villagers = networkVillagers(marketOf);
        List<VillagerMarketBlock.Entity> markets = villagerMarkets();
        CompoundTag out = new CompoundTag();
        // The villager list, the market map and the player are handed to VillagerTrading to build
        // the entries.
        out.put("villagers", VillagerTrading.list(player, villagers, marketOf));
        out.putInt("markets", markets.size());
        out.putInt("online", (int) markets.stream().filter(VillagerMarketBlock.Entity::online).count());
        // cabled reports whether the laptop is placed, which is what lets the network walk find
        // any market.
        out.putBoolean("cabled", menu.placedPos() != null);
        out.putInt("emeralds", countInventory(player.getInventory(), s -> s.is(Items.EMERALD)));
        reply("villager_list", out);
    }

    /** Trade offer index with a villager on the network, times over. */
    OsContext.Answer tradeVillager(UUID id, int index, int times) {
        // The villager is looked up again on the current network, so one that has left every
        // online market's reach answers "gone".
        AbstractVillager v = networkVillagers(new HashMap<>()).get(id);
        if (v == null) return new OsContext.Answer(false, Component.translatable("os.laptopmod.villagers.gone"));
        VillagerTrading.Result r = VillagerTrading.trade(player, v, index, times);
        return new OsContext.Answer(r.ok(), r.message());
    }

    void villagerTrade(CompoundTag in) {
        // A request without a UUID gets the same "gone" answer as a villager that is no longer
        // reachable.
        OsContext.Answer a = in.hasUUID("id")
                ? tradeVillager(in.getUUID("id"), in.getInt("index"), in.getInt("times"))
                : new OsContext.Answer(false, Component.translatable("os.laptopmod.villagers.gone"));
        message("villager_trade", a.ok(), a.msg());
        villagerList(); // refresh the offers: a trade eats the supply (uses/maxUses)
    }

    // --- terminal commands ---

    void consoleMarket(String[] args) {
        // Checks the link directly and reports through fail, since the console has no reply
        // channel.
        if (!menu.link().online()) { fail(Component.translatable("os.laptopmod.offline")); return; }
        ListTag offers = marketOffers();
        if (args.length >= 3 && args[1].equalsIgnoreCase("buy")) {
            // Console offer numbers are 1-based positions in the full offer list, the same numbers
            // the listing below prints.
            int i = Integer.parseInt(args[2]) - 1;
            if (i < 0 || i >= offers.size()) { fail("market.no_such", args[2]); return; }
            CompoundTag o = offers.getCompound(i);
            CompoundTag t = new CompoundTag();
            t.putString("dim", o.getString("dim"));
            t.putLong("shop", o.getLong("shop"));
            t.putInt("index", o.getInt("index"));
            // Lots default to 1. Out-of-range values are clamped by tradeMarket.
            t.putInt("lots", args.length > 3 ? Integer.parseInt(args[3]) : 1);
            OsContext.Answer done = tradeMarket(t);
            answer(done);
            // After a room refusal, the console adds a hint with the number of items that would
            // not fit.
            if (done.room() > 0) fail(Component.translatable("os.laptopmod.market.make_room", done.room()));
            return;
        }
        // Every word after the command forms one lowercase filter, matched as a substring of
        // either the item name or the shop name.
        String filter = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)).toLowerCase(java.util.Locale.ROOT) : "";
        int shown = 0;
        // Numbering uses the position in the unfiltered list, so a filtered listing still shows
        // the numbers that "buy" expects.
        for (int i = 0; i < offers.size(); i++) {
            CompoundTag o = offers.getCompound(i);
            ItemStack item = readItem(o.getCompound("item"));
            if (!filter.isEmpty() && !item.getHoverName().getString().toLowerCase(java.util.Locale.ROOT).contains(filter)
                    && !o.getString("shopName").toLowerCase(java.util.Locale.ROOT).contains(filter)) continue;
            shown++;
            say(Component.literal("#" + (i + 1) + " ").withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(o.getInt("lot") + "x ").withStyle(ChatFormatting.WHITE))
                    .append(item.getHoverName())
                    .append(Component.translatable("os.laptopmod.console.market.prices",
                            o.getInt("price"), readItem(o.getCompound("priceItem")).getHoverName(),
                            o.getInt("stock"), o.getString("shopName"))
                            .withStyle(o.getBoolean("open") ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY)));
        }
        if (shown == 0) say("market.none"); else say("market.hint");
    }

    void consoleVillagers(String[] args) {
        List<VillagerMarketBlock.Entity> markets = villagerMarkets();
        // An unplaced laptop and a network without markets get different messages.
        if (markets.isEmpty()) { fail(menu.placedPos() == null ? "villagers.laptop" : "villagers.no_market"); return; }
        List<AbstractVillager> list = new ArrayList<>(networkVillagers(new HashMap<>()).values());
        if (list.isEmpty()) {
            // With no villagers found, the message tells whether any market is online at all.
            boolean online = markets.stream().anyMatch(VillagerMarketBlock.Entity::online);
            fail(online ? "villagers.none" : "villagers.offline"); return;
        }
        if (args.length < 2) {
            for (int i = 0; i < list.size(); i++) {
                AbstractVillager v = list.get(i);
                say(Component.literal("#" + (i + 1) + " ").withStyle(ChatFormatting.AQUA)
                        .append(villagerName(v))
                        .append(Component.translatable("os.laptopmod.console.villagers.line",
                                v.getOffers().size(), (int) Math.round(Math.sqrt(v.distanceToSqr(player))))
                                .withStyle(ChatFormatting.GRAY)));
            }
            say("villagers.hint");
            return;
        }
        // The villager number is 1-based, in the same merge order that networkVillagers produces
        // for the listing.
        int n = Integer.parseInt(args[1]) - 1;
        if (n < 0 || n >= list.size()) { fail("villagers.no_such", args[1]); return; }
        AbstractVillager v = list.get(n);
        say(villagerName(v).copy().withStyle(ChatFormatting.YELLOW));
        var offers = v.getOffers();
        for (int i = 0; i < offers.size(); i++) {
            var o = offers.get(i);
            // The first cost comes from VillagerTrading.costA for this villager, offer and player,
            // rather than straight from the offer.
            ItemStack costA = VillagerTrading.costA(v, o, player);
            ItemStack costB = o.getCostB();
            ItemStack result = o.getResult();
            var row = Component.literal("  #" + (i + 1) + " ").withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(costA.getCount() + "x ").withStyle(ChatFormatting.WHITE))
                    .append(costA.getHoverName());
            if (!costB.isEmpty())
                row.append(Component.literal(" + " + costB.getCount() + "x ").withStyle(ChatFormatting.WHITE))
                        .append(costB.getHoverName());
            row.append(Component.literal(" -> " + result.getCount() + "x ").withStyle(ChatFormatting.WHITE))
                    .append(result.getHoverName());
            // Shows uses out of max uses, in red once the offer is out of stock.
            row.append(Component.literal("  (" + o.getUses() + "/" + o.getMaxUses() + ")")
                    .withStyle(o.isOutOfStock() ? ChatFormatting.RED : ChatFormatting.GRAY));
            say(row);
        }
        say("villagers.trade_hint", n + 1);
    }

    /**
     * A custom name wins. A Villager gets its profession translation key plus its level, e.g.
     * profession path "farmer" at level 2 becomes "entity.minecraft.villager.farmer" followed by
     * "(merchant.level.2)". Any other trader falls back to its entity type's name.
     */
    static Component villagerName(AbstractVillager v) {
        if (v.hasCustomName()) return v.getCustomName();
        if (v instanceof Villager villager) {
            String prof = BuiltInRegistries.VILLAGER_PROFESSION.getKey(villager.getVillagerData().getProfession()).getPath();
            return Component.translatable("entity.minecraft.villager." + prof)
                    .append(" (").append(Component.translatable("merchant.level." + villager.getVillagerData().getLevel())).append(")");
        }
        return v.getType().getDescription();
    }

}
