/*
 * Draws a top-down colour map of the terrain around the player into a 240 by 92 dynamic texture,
 * and overlays dots for certain nearby block entities plus the player's position and facing.
 * opened registers the texture and removed releases it; redraw and render both skip texture work
 * while it is null. tick calls redraw every 20 ticks, and zoom changes set ticks to 999 so the
 * next tick redraws at once. redraw records the centre it sampled from, and render places markers
 * relative to that centre, not the player's current position, so they stay aligned with the
 * texture between redraws.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.block.CameraBlock;
import com.ralberen.laptopmod.block.ChargerBlockEntity;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.block.RouterBlock;
import com.ralberen.laptopmod.block.TerminalBlock;
import com.ralberen.laptopmod.client.os.OsApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/** Live map: redraws its colour terrain texture once a second and marks the devices nearby. */
public class MapApp extends OsApp {

    /**
     * Texture size in pixels, which is also the on-screen size of the map, since it is blitted
     * 1:1.
     */
    private static final int MW = 240;
    private static final int MH = 92;
    /**
     * Blocks per map pixel, indexed by zoom; index 0 shows one block per pixel.
     */
    private static final int[] SCALES = {1, 2, 4, 8};

    private DynamicTexture texture;
    private ResourceLocation textureId;

    private int zoom = 1;
    /**
     * Starts above 20 so the first tick after opening redraws immediately.
     */
    private int ticks = 999;
    /**
     * Block position the texture and the marker scan were centred on at the last redraw.
     */
    private int centreX;
    private int centreZ;

    /** A named device found near the player at the last scan. */
    private record Marker(BlockPos pos, int color, Component name) {}

    /** Marker category with its swatch colour; the name also keys the translated legend. */
    private enum Kind {
        COMPUTER(0xFF4A9AE0),
        UPS(0xFF55DD77),
        PRODUCER(0xFFF0C040),
        ROUTER(0xFFB070F0),
        CAMERA(0xFFFF5050),
        REDSTONE(0xFFFF9030),
        TERMINAL(0xFF40E0E0),
        CHARGER(0xFFE0E0E0);

        final int color;

        Kind(int color) {
            this.color = color;
        }
    }

    private final List<Marker> markers = new ArrayList<>();

    @Override public Component title() { return Component.translatable("os.laptopmod.app.map"); }

    @Override
    public void opened() {
        texture = new DynamicTexture(MW, MH, true);
        textureId = Minecraft.getInstance().getTextureManager().register("laptopmod_map", texture);
    }

    @Override
    public void removed() {
        if (textureId != null) {
            Minecraft.getInstance().getTextureManager().release(textureId);
        }
        texture = null;
        textureId = null;
    }

    @Override
    public void tick() {
        // Redraws once every 20 ticks.
        if (++ticks >= 20) {
            ticks = 0;
            redraw();
        }
    }

    /** Resamples terrain around the player and re-scans nearby devices. */
    private void redraw() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || texture == null || texture.getPixels() == null) {
            return;
        }
        // Reads the scale at the start so the whole texture and the marker reach use one zoom
        // level.
        int scale = SCALES[zoom];
        centreX = mc.player.getBlockX();
        centreZ = mc.player.getBlockZ();
        // In dimensions with a ceiling, scan down from just above the player instead of
        // using the surface heightmap.
        boolean ceiling = level.dimensionType().hasCeiling();
        int playerY = mc.player.getBlockY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int[] prevRow = new int[MW];
        // Row -1 lies just north of the view and is never written to the texture; it only fills
        // prevRow so the first visible row gets slope shading too.
        for (int iz = -1; iz < MH; iz++) {
            for (int ix = 0; ix < MW; ix++) {
                // Pixel column 120 maps to the centre; with scale 2 and centreX 100, column 0
                // samples block 100 + (-120) * 2 = -140.
                int bx = centreX + (ix - MW / 2) * scale;
                int bz = centreZ + (iz - MH / 2) * scale;
                int colour = 0xFF0C0D10;
                int y = Integer.MIN_VALUE;
                // Unloaded chunks keep the dark fill and leave y at MIN_VALUE, which switches off
                // slope shading for the pixel south of them.
                if (level.hasChunk(bx >> 4, bz >> 4)) {
                    if (ceiling) {
                        y = playerY + 2;
                        // Starts two blocks above the player and steps down while the block is
                        // air, checking at most 48 positions; if all are air, y ends at playerY -
                        // 46.
                        for (int steps = 0; steps++ < 48 && level.getBlockState(pos.set(bx, y, bz)).isAir(); y--) {
                            // descend through air, at most 48 blocks
                        }
                    } else {
                        // The WORLD_SURFACE height is one above the top block, hence the -1.
                        y = level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz) - 1;
                    }
                    BlockState state = level.getBlockState(pos.set(bx, y, bz));
                    MapColor mapColor = state.getMapColor(level, pos);
                    MapColor.Brightness brightness = MapColor.Brightness.NORMAL;
                    if (mapColor == MapColor.WATER) {
                        // Water shades by depth: deeper water is darker.
                        int depth = 0;
                        // Counts water source blocks under the surface, up to 12: more than 7
                        // gives LOW, 3 to 7 gives NORMAL, and 0 to 2 gives HIGH brightness.
                        while (depth < 12
                                && level.getBlockState(pos.set(bx, y - depth - 1, bz)).getFluidState().isSource()) {
                            depth++;
                        }
                        brightness = depth > 7 ? MapColor.Brightness.LOW
                                : depth > 2 ? MapColor.Brightness.NORMAL
                                : MapColor.Brightness.HIGH;
                    } else if (iz >= 0 && prevRow[ix] != Integer.MIN_VALUE) {
                        // Slope shading: lighter when higher than the block to the north,
                        // darker when lower.
                        brightness = y > prevRow[ix] ? MapColor.Brightness.HIGH
                                : y < prevRow[ix] ? MapColor.Brightness.LOW
                                : MapColor.Brightness.NORMAL;
                    }
                    // MapColor.NONE, the colour of air, is drawn dark grey instead of being passed
                    // to calculateRGBColor.
                    colour = mapColor == MapColor.NONE
                            ? 0xFF202020
                            : mapColor.calculateRGBColor(brightness);
                }
                if (iz >= 0) {
                    texture.getPixels().setPixelRGBA(ix, iz, colour);
                }
                prevRow[ix] = y;
            }
        }
        // Pushes the finished pixel buffer to the GPU once, after all rows are written.
        texture.upload();
        // Markers: block entities in the loaded chunks around the view, measured from the
        // same centre as the texture.
        markers.clear();
        // Half the view in blocks plus one chunk of margin; at scale 1 that is 136 by 62 blocks,
        // so chunks crossing the edge are still scanned.
        int reachX = (MW / 2) * scale + 16;
        int reachZ = (MH / 2) * scale + 16;
        // Shifting by 4 turns block coordinates into chunk coordinates, rounding negative values
        // down.
        for (int cx = (centreX - reachX) >> 4; cx <= (centreX + reachX) >> 4; cx++) {
            for (int cz = (centreZ - reachZ) >> 4; cz <= (centreZ + reachZ) >> 4; cz++) {
                // Gives only chunks that are already loaded on the client, otherwise null.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be
                        : chunk.getBlockEntities().values()) {
                    Kind kind = kindOf(be);
                    if (kind != null) {
                        markers.add(new Marker(be.getBlockPos(), kind.color, nameOf(be)));
                    }
                }
            }
        }
    }

    /** The display category for a block entity, or null to leave it off the map. */
    private static Kind kindOf(BlockEntity be) {
        if (be instanceof LaptopBlockEntity) {
            return Kind.COMPUTER;
        }
        if (be instanceof PowerBoxBlock.PowerBoxEntity p) {
            return p.producer() ? Kind.PRODUCER : Kind.UPS;
        }
        if (be instanceof RouterBlock.RouterEntity) {
            return Kind.ROUTER;
        }
        if (be instanceof CameraBlock.CameraEntity) {
            return Kind.CAMERA;
        }
        if (be instanceof LampBlock.LampEntity) {
            return null; // lamps stay off the map
        }
        if (be instanceof NamedDeviceEntity) {
            // Any other nameable device.
            return Kind.REDSTONE;
        }
        if (be instanceof TerminalBlock.TerminalEntity) {
            return Kind.TERMINAL;
        }
        if (be instanceof ChargerBlockEntity) {
            return Kind.CHARGER;
        }
        return null;
    }

    /**
     * Named devices show their own display name; any other block entity shows its block's name.
     */
    private static Component nameOf(BlockEntity be) {
        if (be instanceof NamedDeviceEntity n) {
            return n.displayName();
        }
        return be.getBlockState().getBlock().getName();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // The minus button zooms out and is enabled until the largest scale; the plus button is
        // enabled above index 0.
        button(g, "out", x, y, 12, 12, Component.literal("-"), mx, my, zoom < SCALES.length - 1);
        button(g, "in", x + 14, y, 12, 12, Component.literal("+"), mx, my, zoom > 0);
        small(g, Component.literal("1:" + SCALES[zoom]), x + 29, y + 3, 0xFF9AA0AA, 0.7f);

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            small(g, Component.literal(mc.player.getBlockX() + " " + mc.player.getBlockY()
                    + " " + mc.player.getBlockZ()), x + 46, y + 3, 0xFFE6E6E6, 0.7f);
        }
        // Marker legend / key, drawn as solid swatches.
        int lx = x + 106;
        // One 3-pixel swatch every 17 pixels from x + 106; the hover test below uses the same
        // spacing, starting 2 pixels earlier.
        for (Kind k : Kind.values()) {
            g.fill(lx, y + 4, lx + 3, y + 7, k.color);
            lx += 17;
        }
        if (inside(mx, my, x + 104, y, 140, 12)) {
            // For example, mx = x + 140 gives 36 / 17 = 2, the third kind, PRODUCER.
            int i = (mx - (x + 104)) / 17;
            if (i >= 0 && i < Kind.values().length) {
                // The legend key comes from the lowercased enum name, for example
                // os.laptopmod.map.ups.
                shell.tooltip(Component.translatable("os.laptopmod.map." + Kind.values()[i].name().toLowerCase(Locale.ROOT)));
            }
        }
        int top = y + 14;
        // Frame one pixel wider than the texture on every side.
        g.fill(x + 1, top - 1, x + MW + 3, top + MH + 1, 0xFF3A3E4A);
        if (textureId != null) {
            g.blit(textureId, x + 2, top, 0.0F, 0.0F, MW, MH, MW, MH);
        }
        // Markers: each known device inside the view.
        int scale = SCALES[zoom];
        Marker hover = null;
        for (Marker m : markers) {
            // floorDiv keeps negative offsets rounding west or north: at scale 4, a device 10
            // blocks east sits 2 pixels right, and one 1 block west sits 1 pixel left, not 0.
            int px = x + 2 + MW / 2 + Math.floorDiv(m.pos.getX() - centreX, scale);
            int pz = top + MH / 2 + Math.floorDiv(m.pos.getZ() - centreZ, scale);
            // Skips markers on the outer pixel of the view, so the 3 by 3 dot stays inside the
            // frame.
            if (px < x + 3 || px >= x + 1 + MW || pz < top + 1 || pz >= top + MH - 1) {
                continue;
            }
            // A black 3 by 3 square with a 2 by 2 colour dot in its upper left gives each marker
            // an outline.
            g.fill(px - 1, pz - 1, px + 2, pz + 2, 0xFF000000);
            g.fill(px - 1, pz - 1, px + 1, pz + 1, m.color);
            // Hover reaches 2 pixels around the dot; when dots overlap, the last one in the list
            // wins.
            if (Math.abs(mx - px) <= 2 && Math.abs(my - pz) <= 2) {
                hover = m;
            }
        }
        // Player marker.
        if (mc.player != null) {
            int px = x + 2 + MW / 2;
            int pz = top + MH / 2;
            // Facing.
            double yaw = Math.toRadians(mc.player.getYRot());
            for (int s = 1; s <= 4; s++) {
                int lx2 = px + (int) Math.round(-Math.sin(yaw) * s);
                int lz2 = pz + (int) Math.round(Math.cos(yaw) * s);
                g.fill(lx2, lz2, lx2 + 1, lz2 + 1, 0xFFFFFFFF);
            }
            g.fill(px - 1, pz - 1, px + 2, pz + 2, 0xFFFFFFFF);
            g.fill(px, pz, px + 1, pz + 1, 0xFFE04040);
        }
        if (hover != null) {
            shell.tooltip(hover.name.copy()
                    .append(" (" + hover.pos.getX() + ", " + hover.pos.getY() + ", " + hover.pos.getZ() + ")"));
        }
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        // The in button lowers the zoom index, so each pixel covers fewer blocks.
        if (id.equals("in")) zoom = Math.max(0, zoom - 1);
        else if (id.equals("out")) zoom = Math.min(SCALES.length - 1, zoom + 1);
        // Any click forces a redraw on the next tick, so the texture and markers match the new
        // scale.
        ticks = 999;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // A positive wheel delta zooms in, clamped to the valid zoom indices.
        zoom = Math.max(0, Math.min(SCALES.length - 1, zoom - (int) Math.signum(delta)));
        ticks = 999;
        return true;
    }
}
