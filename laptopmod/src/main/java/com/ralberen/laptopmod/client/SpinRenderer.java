/*
 * Draws baked child models that rotate about a pivot on a block entity, using one generic renderer
 * set up with two functions: one chooses the list of Spin pieces for a block entity, and one says
 * whether it is running. The factory methods build the generator, miner and case variants. render
 * turns each piece to the block's facing, then about its own axis by an angle that grows with game
 * time while running, and holds it at a fixed per-block angle otherwise. Lamp pieces are drawn at
 * full brightness and only while running.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.block.GeneratorBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.TowerBlock;
import com.ralberen.laptopmod.exchange.MinerBlock;
import com.ralberen.laptopmod.item.ComputerKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;

/**
 * Spins baked child models on a base block. Generators, miners and the assembled
 * desktop/server cases use the same renderer.
 */
public class SpinRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {

    /** One spinning piece: its model, the axis + pivot (block px) it turns about, speed. */
    public record Spin(ModelResourceLocation model, Direction.Axis axis,
                       float px, float py, float pz, float speed, boolean light) {
        /**
         * Shorter form for ordinary moving pieces; light defaults to false.
         */
        public Spin(ModelResourceLocation model, Direction.Axis axis, float px, float py,
                    float pz, float speed) {
            this(model, axis, px, py, pz, speed, false);
        }

        /**
         * A lamp pivots at the block center with speed 0 and light set, so render skips it while
         * stopped and draws it fully lit while running.
         */
        static Spin lamp(ModelResourceLocation model) {
            return new Spin(model, Direction.Axis.Y, 8.0f, 8.0f, 8.0f, 0.0f, true);
        }
    }

    // standalone models under block/anim/
    public static final ModelResourceLocation WIND = anim("wind_rotor");
    public static final ModelResourceLocation WATER = anim("water_wheel");
    public static final ModelResourceLocation FAN = anim("asic_fan");
    public static final ModelResourceLocation CASE_FAN = anim("case_fan_desktop");
    public static final ModelResourceLocation SERVER_FAN_L = anim("case_fan_server_l");
    public static final ModelResourceLocation SERVER_FAN_R = anim("case_fan_server_r");
    public static final ModelResourceLocation CASE_LED = anim("case_led_desktop");
    public static final ModelResourceLocation SERVER_LED = anim("case_led_server");
    /**
     * All eight standalone models referenced by the spin lists and factories below.
     */
    public static final List<ModelResourceLocation> MODELS = List.of(
            WIND, WATER, FAN, CASE_FAN, SERVER_FAN_L, SERVER_FAN_R, CASE_LED, SERVER_LED);

    /**
     * Desktop case: one fan turning about Z at 30 degrees per tick, pivoting at (10.5, 4.5, 14.15)
     * px, plus the case LED.
     */
    private static final List<Spin> DESKTOP = List.of(
            new Spin(CASE_FAN, Direction.Axis.Z, 10.5f, 4.5f, 14.15f, 30f),
            Spin.lamp(CASE_LED));
    /**
     * Server case: two fans at slightly different speeds (36 and 33), so they drift out of step,
     * plus the server LED.
     */
    private static final List<Spin> SERVER = List.of(
            new Spin(SERVER_FAN_L, Direction.Axis.Z, 5.0f, 4.0f, 15.15f, 36f),
            new Spin(SERVER_FAN_R, Direction.Axis.Z, 11.5f, 4.0f, 15.15f, 33f),
            Spin.lamp(SERVER_LED));

    private final Function<T, List<Spin>> spins;
    private final Function<T, Boolean> running;

    /**
     * Builds the standalone location laptopmod:block/anim/<name>.
     */
    private static ModelResourceLocation anim(String name) {
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("laptopmod", "block/anim/" + name));
    }

    /**
     * Private, so the three factories below are the only way to configure an instance.
     */
    private SpinRenderer(Function<T, List<Spin>> spins, Function<T, Boolean> running) {
        this.spins = spins;
        this.running = running;
    }

    /** Generators — turning only while lit. */
    public static SpinRenderer<GeneratorBlock.GeneratorEntity> generators() {
        // Only wind and water generators have pieces; other types get an empty list, so render
        // returns at once. Running needs the LIT property both present and true.
        return new SpinRenderer<>(be -> switch (be.type()) {
            case WIND -> List.of(new Spin(WIND, Direction.Axis.Z, 8f, 14f, 1.7f, 9f));
            case WATER -> List.of(new Spin(WATER, Direction.Axis.X, 8f, 8f, 8f, 4f));
            default -> List.of();
        }, be -> be.getBlockState().hasProperty(GeneratorBlock.LIT)
                && be.getBlockState().getValue(GeneratorBlock.LIT));
    }

    /** ASIC miners — the fan spins while the block is powered. */
    public static SpinRenderer<MinerBlock.MinerEntity> miners() {
        return new SpinRenderer<>(be -> List.of(new Spin(FAN, Direction.Axis.Z, 8f, 5f, 8f, 24f)),
                be -> be.getBlockState().getValue(MinerBlock.POWERED));
    }

    /** Assembled cases; turns while the computer is running. */
    public static SpinRenderer<LaptopBlockEntity> cases() {
        // A tower whose kind is SERVER gets the server pieces; any other block, tower or not, gets
        // the desktop pieces.
        return new SpinRenderer<>(be -> be.getBlockState().getBlock() instanceof TowerBlock t
                && t.kind == ComputerKind.SERVER ? SERVER : DESKTOP, LaptopBlockEntity::clientRunning);
    }

    @Override
    public void render(T be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        List<Spin> list = spins.apply(be);
        // The level is needed for game time, so nothing is drawn without one.
        if (list.isEmpty() || be.getLevel() == null) return;
        BlockState state = be.getBlockState();
        // Same quarter-turn mapping as the facing; blocks without a FACING property get no turn.
        int rot = state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? (state.getValue(HorizontalDirectionalBlock.FACING).get2DDataValue() + 2) % 4 : 0;
        boolean on = running.apply(be);
        // free-running clock + per-block phase so identical blocks are not all synchronized
        double time = be.getLevel().getGameTime() + (double) partialTick;
        // Takes the low 8 bits of the position hash times 1.4, giving a phase from 0 to 357
        // degrees; for example, 100 gives 140°.
        float phase = (be.getBlockPos().hashCode() & 255) * 1.4f;

        for (Spin s : list) {
            if (s.light() && !on) continue;
            BakedModel model = Minecraft.getInstance().getModelManager().getModel(s.model());
            // Speed is in degrees per tick; for example, speed 30, time 100.5 and phase 140 give
            // (3015 + 140) mod 360 = 275°, while a stopped piece stays at its phase.
            float angle = on ? (float) ((time * s.speed() + phase) % 360.0) : phase;
            pose.pushPose();
            // turn the unrotated model to the block's facing
            pose.translate(0.5f, 0.0f, 0.5f);
            pose.mulPose(Axis.YP.rotationDegrees(-90f * rot));
            pose.translate(-0.5f, 0.0f, -0.5f);
            // Moving the pivot to the origin, rotating, then moving back makes the piece turn
            // about its own pivot point instead of the block corner.
            pose.translate(s.px() / 16f, s.py() / 16f, s.pz() / 16f);
            pose.mulPose(switch (s.axis()) {
                case X -> Axis.XP.rotationDegrees(angle);
                case Y -> Axis.YP.rotationDegrees(angle);
                case Z -> Axis.ZP.rotationDegrees(angle);
            });
            pose.translate(-s.px() / 16f, -s.py() / 16f, -s.pz() / 16f);
            Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(
                    pose.last(), buffers.getBuffer(RenderType.cutout()), state, model,
                    1f, 1f, 1f, s.light() ? 0xF000F0 : light, overlay);
            pose.popPose();
        }
    }

    /**
     * Grows the box by one block on every side, a 3×3×3 volume, so the renderer is not culled
     * while parts stick out past the block.
     */
    @Override
    public AABB getRenderBoundingBox(T be) {
        // spinning parts may reach past the block itself
        return new AABB(be.getBlockPos()).inflate(1.0);
    }
}
