package com.ralberen.laptopmod.electronics;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The discrete logic-gate family — combinational gates, a multiplexer,
 * edge-triggered flip-flops and a one-shot pulse chip.
 *
 * <p>Evaluation reads the chip's left, right and back inputs. Each gate's rule and
 * edge handling live in {@link #eval} and {@link #output}.</p>
 */
public class GateBlock extends FlatLogicBlock {
    public enum Kind {
        AND, OR, NOT, XOR, NAND, NOR, XNOR, BUFFER, MUX,
        D_FLIPFLOP, T_FLIPFLOP, PULSE;

        /**
         * Lower-case enum name, e.g. AND → "and", giving blockId "and_gate".
         */
        public final String id = name().toLowerCase(Locale.ROOT);

        /** The registry path for this kind's block. */
        public String blockId() {
            return switch (this) {
                case MUX -> "multiplexer";
                case D_FLIPFLOP -> "d_flipflop";
                case T_FLIPFLOP -> "t_flipflop";
                case PULSE -> "pulse_chip";
                default -> id + "_gate";
            };
        }

        /** Whether this kind stores state in POWERED. */
        public boolean sequential() {
            // The sequential kinds keep their output in POWERED and their last input in CLOCK;
            // eval returns false for them.
            return this == D_FLIPFLOP || this == T_FLIPFLOP || this == PULSE;
        }
    }

    /** The last seen clock input, for edge detection. */
    public static final BooleanProperty CLOCK = BooleanProperty.create("clock");

    /**
     * The kind is not part of the block state; each kind is its own block instance.
     */
    public final Kind kind;

    public GateBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false)
                .setValue(CLOCK, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block with this instance's kind.
        return simpleCodec(p -> new GateBlock(p, kind));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(CLOCK);
    }

    /**
     * The combinational rule over the left, right and back inputs. Binary gates use
     * left and right; NOT and BUFFER use back; MUX picks right when back is on, else left.
     */
    public static boolean eval(Kind kind, boolean left, boolean right, boolean back) {
        return switch (kind) {
            case AND -> left && right;
            case OR -> left || right;
            case NOT -> !back;
            case XOR -> left != right;
            case NAND -> !(left && right);
            case NOR -> !(left || right);
            case XNOR -> left == right;
            case BUFFER -> back;
            case MUX -> back ? right : left;
            default -> false; // the sequential kinds evaluate in output()
        };
    }

    @Override
    protected BlockState output(BlockState state, Level level, BlockPos pos) {
        boolean left = on(level, pos, left(state));
        boolean right = on(level, pos, right(state));
        boolean back = on(level, pos, back(state));
        // Starting from the stored output lets the flip-flops hold Q when no edge arrives.
        boolean q = state.getValue(POWERED);
        return switch (kind) {
            case D_FLIPFLOP -> {
                // Edge-triggered: latch the back input when either side input rises.
                boolean clk = left || right;
                // An edge is a high input whose CLOCK from the previous evaluation was low.
                if (clk && !state.getValue(CLOCK)) q = back;
                yield state.setValue(POWERED, q).setValue(CLOCK, clk);
            }
            case T_FLIPFLOP -> {
                // Edge-triggered: each rising edge of the back input toggles Q.
                if (back && !state.getValue(CLOCK)) q = !q;
                yield state.setValue(POWERED, q).setValue(CLOCK, back);
            }
            case PULSE -> {
                // A one-shot: Q is high only on the evaluation that sees the back input rise.
                boolean fire = back && !state.getValue(CLOCK);
                yield state.setValue(POWERED, fire).setValue(CLOCK, back);
            }
            default -> state.setValue(POWERED, eval(kind, left, right, back));
        };
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        super.tick(state, level, pos, random);
        // The state parameter predates super.tick, so the level is read for the current output.
        if (kind == Kind.PULSE && level.getBlockState(pos).getValue(POWERED)) {
            level.scheduleTick(pos, this, 2); // re-evaluate again so the pulse can fall
        }
    }
}
