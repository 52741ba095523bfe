/*
 * Loads part_specs JSON files from data packs on each reload, merges their top-level keys in
 * sorted id order and keeps the merged text. That text is applied over the built-in values in
 * PartSpecs and PartSpec, then sent unchanged to players on data pack sync. The client handler
 * runs the same applyJson, so both sides restore the defaults and then lay the same overrides on
 * top. Arrays write row 0 of a table, objects keyed by computer kind id write the row at that
 * kind's ordinal, and "parts" goes to single part figures.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.LaptopMod;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Data pack overrides for the part stats. A file may override any
 * value table, keeping its length, and figures of single parts:
 *
 * <pre>
 * {
 *   "screen_hz": [80, 95, 144, 165, 270],
 *   "saver_percent": [10, 15, 20, 25, 30],
 *   "parts": {
 *     "part_id": { "figure": 1000 }
 *   }
 * }
 * </pre>
 *
 * Anything not named keeps its built-in value. Files are merged in id
 * order, later keys replacing earlier ones. The merged JSON is sent to
 * the players on data pack sync.
 */
@EventBusSubscriber(modid = "laptopmod")
public final class PartSpecsData extends SimpleJsonResourceReloadListener {

    /**
     * Starts as an empty object, so a sync before any reload makes clients apply the defaults
     * only.
     */
    private static String loaded = "{}";

    private PartSpecsData() {
        // Gson parses every JSON file under the part_specs data folder into the map that apply
        // receives.
        super(new Gson(), "part_specs");
    }

    @SubscribeEvent
    public static void addListener(AddReloadListenerEvent event) {
        event.addListener(new PartSpecsData());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files,
            ResourceManager manager, ProfilerFiller profiler) {
        JsonObject merged = new JsonObject();
        // Sorting by resource location makes the merge independent of the map's order, so the last
        // file in id order wins each top-level key.
        files.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            if (!e.getValue().isJsonObject()) {
                LaptopMod.LOGGER.warn("part_specs {}: not a JSON object", e.getKey());
                return;
            }
            for (var entry : e.getValue().getAsJsonObject().entrySet()) {
                // The merge is shallow: if file a has "parts": {x: ...} and file b has "parts":
                // {y: ...}, only y is applied, because b's whole "parts" object replaces a's.
                merged.add(entry.getKey(), entry.getValue());   // later files win
            }
        });
        // Stored before applying, so the later sync sends exactly what the server applied.
        loaded = merged.toString();
        int rows = applyJson(loaded);
        if (rows > 0) {
            LaptopMod.LOGGER.info("part_specs: {} table rows and parts from data packs", rows);
        }
    }

    /**
     * Applies the JSON on top of the built-in values. Returns how many
     * table rows and parts were overridden; anything unknown is logged
     * and skipped.
     */
    public static int applyJson(String json) {
        // Resetting first stops overrides from an earlier reload or another server lingering; it
        // happens even when the JSON below turns out unreadable, which leaves the defaults in
        // place.
        PartSpecs.restoreDefaults();   // start from the built-in values
        int rows = 0;
        JsonObject root;
        try {
            // Both a syntax error and a root that is not an object throw a RuntimeException, which
            // is caught here.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            LaptopMod.LOGGER.warn("part_specs: unreadable ({})", e.getMessage());
            return 0;
        }
        for (var entry : root.entrySet()) {
            String table = entry.getKey();
            // Checked before the table lookup because "parts" is not a key of PartSpecs.TABLES.
            if (table.equals("parts")) {
                rows += parts(entry.getValue());
                continue;
            }
            if (!PartSpecs.TABLES.containsKey(table)) {
                LaptopMod.LOGGER.warn("part_specs: no table called {} (known: {})",
                        table, PartSpecs.TABLES.keySet());
                continue;
            }
            JsonElement v = entry.getValue();
            // A bare array targets row 0; a value that is neither an array nor an object is passed
            // over without a log.
            if (v.isJsonArray()) {
                rows += row(table, 0, v) ? 1 : 0;
            } else if (v.isJsonObject()) {
                for (var r : v.getAsJsonObject().entrySet()) {
                    int index = -1;
                    // Matches the key against each kind's id and takes that kind's ordinal as the
                    // row index.
                    for (ComputerKind kind : ComputerKind.values()) {
                        if (kind.id.equals(r.getKey())) {
                            index = kind.ordinal();
                        }
                    }
                    if (index < 0) {
                        LaptopMod.LOGGER.warn("part_specs {}: no computer kind called {}",
                                table, r.getKey());
                        continue;
                    }
                    // setRow refuses an index at or past the table's row count, so a kind whose
                    // ordinal has no row is logged as skipped.
                    rows += row(table, index, r.getValue()) ? 1 : 0;
                }
            }
        }
        return rows;
    }

    /** Applies {@code "part_id": {"figure": value}} overrides; returns how many parts took at least one. */
    private static int parts(JsonElement v) {
        if (!v.isJsonObject()) {
            LaptopMod.LOGGER.warn("part_specs parts: not a JSON object");
            return 0;
        }
        int taken = 0;
        for (var p : v.getAsJsonObject().entrySet()) {
            // Checking the part up front logs an unknown part once, not once per figure.
            if (PartSpec.byId(p.getKey()) == null || !p.getValue().isJsonObject()) {
                LaptopMod.LOGGER.warn("part_specs parts: no part called {} (or not an object)", p.getKey());
                continue;
            }
            boolean any = false;
            for (var f : p.getValue().getAsJsonObject().entrySet()) {
                boolean ok;
                try {
                    // getAsDouble throws on values that are not numbers; the catch turns that into
                    // a skipped figure. Each accepted figure also bumps PartSpecs.version.
                    ok = PartSpecs.setPartFigure(p.getKey(), f.getKey(), f.getValue().getAsDouble());
                } catch (RuntimeException e) {
                    ok = false;
                }
                if (ok) {
                    any = true;
                } else {
                    LaptopMod.LOGGER.warn("part_specs parts {}: figure {} skipped "
                            + "(unknown, negative or not a number)", p.getKey(), f.getKey());
                }
            }
            // A part counts once, however many of its figures were taken.
            if (any) {
                taken++;
            }
        }
        return taken;
    }

    /** Writes one table row. Returns whether it was taken. */
    private static boolean row(String table, int index, JsonElement v) {
        try {
            JsonArray array = v.getAsJsonArray();
            int[] values = new int[array.size()];
            for (int i = 0; i < values.length; i++) {
                // Every element is read before setRow, so a bad element throws here and nothing
                // from this row is written.
                values[i] = array.get(i).getAsInt();
            }
            if (PartSpecs.setRow(table, index, values)) {
                return true;
            }
        } catch (RuntimeException e) { // not an array of whole numbers
        }
        // One warning covers both a parse failure and a row that setRow rejected.
        LaptopMod.LOGGER.warn("part_specs {}: row {} skipped "
                + "(wrong length, negative or not whole numbers)", table, index);
        return false;
    }

    @SubscribeEvent
    public static void sync(OnDatapackSyncEvent event) {
        // One payload serves every player; OnDatapackSyncEvent names either the joining player or
        // all players.
        Payload payload = new Payload(loaded);
        event.getRelevantPlayers().forEach(player -> {
            // Players whose connection lacks this channel are sent nothing.
            if (player.connection != null && player.connection.hasChannel(Payload.TYPE)) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        });
    }

    public record Payload(String json) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Payload> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("laptopmod", "part_specs"));

        /**
         * The string codec caps the JSON at 65536 characters, so a longer merged text cannot be
         * encoded.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC =
                ByteBufCodecs.stringUtf8(65536).map(Payload::new, Payload::json).cast();

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Payload p, IPayloadContext ctx) {
            // Deferred to the main thread so the tables are not rewritten from the network thread
            // while game code reads them.
            ctx.enqueueWork(() -> applyJson(p.json));
        }
    }
}
