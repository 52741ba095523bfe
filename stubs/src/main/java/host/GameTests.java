// Stand-in launcher part (not a Minecraft class): finds the @GameTestHolder classes' @GameTest methods and runs each in its own area.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public final class GameTests {
    /** Test areas lie on a grid this far apart, so tests do not reach into each other's blocks. */
    private static final int SPACING = 48;
    private static final int PER_ROW = 8;
    private static final int BASE_Y = 64;

    private GameTests() {}

    public record TestCase(String name, Method method, ResourceLocation template, int timeoutTicks) {}

    public record Result(String name, boolean passed, String message) {}

    /** Every @GameTest method of the mod's @GameTestHolder classes, named {@code <class>.<method>} in lower case, sorted by name. */
    public static List<TestCase> discover() {
        List<TestCase> tests = new ArrayList<>();
        for (Class<?> holder : Scan.annotated(GameTestHolder.class)) {
            String namespace = holder.getAnnotation(GameTestHolder.class).value();
            for (Method m : holder.getDeclaredMethods()) {
                GameTest gt = m.getAnnotation(GameTest.class);
                if (gt == null) continue;
                if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1
                        || m.getParameterTypes()[0] != GameTestHelper.class) {
                    throw new IllegalStateException("@GameTest method must be static and take one GameTestHelper: " + m);
                }
                String className = holder.getSimpleName().toLowerCase(Locale.ROOT);
                String name = className + "." + m.getName().toLowerCase(Locale.ROOT);
                String template = gt.template().isEmpty() ? m.getName().toLowerCase(Locale.ROOT) : gt.template();
                PrefixGameTestTemplate prefix = m.isAnnotationPresent(PrefixGameTestTemplate.class)
                        ? m.getAnnotation(PrefixGameTestTemplate.class) : holder.getAnnotation(PrefixGameTestTemplate.class);
                if (prefix == null || prefix.value()) template = className + "." + template;
                m.setAccessible(true);
                tests.add(new TestCase(name, m, ResourceLocation.fromNamespaceAndPath(namespace, template), gt.timeoutTicks()));
            }
        }
        tests.sort(Comparator.comparing(TestCase::name));
        return tests;
    }

    /**
     * Runs the tests whose name contains one of the comma-separated parts of {@code filter} (all when null or blank),
     * prints each result and the closing count; returns the results.
     */
    public static List<Result> runAll(String filter) {
        List<TestCase> tests = new ArrayList<>();
        for (TestCase t : discover()) {
            if (filter == null || filter.isBlank()) tests.add(t);
            else for (String part : filter.split(",")) if (!part.isBlank() && t.name().contains(part.trim().toLowerCase(Locale.ROOT))) { tests.add(t); break; }
        }
        List<Result> results = new ArrayList<>();
        int index = 0;
        for (TestCase t : tests) {
            Result r = run(t, index++);
            results.add(r);
            System.out.println(r.passed() ? "[PASS] " + r.name() : "[FAIL] " + r.name() + ": " + r.message());
        }
        long passed = results.stream().filter(Result::passed).count();
        System.out.println(passed + " passed, " + (results.size() - passed) + " failed");
        return results;
    }

    /** Builds the template at the test's grid cell, runs the test function, then ticks the server until the test is done. */
    public static Result run(TestCase test, int index) {
        MinecraftServer server = Host.server();
        ServerLevel level = Host.level();
        // Tests run one after another on this thread, each in its own cell of an eight-wide grid
        // 48 blocks apart (index 9 gives x 48, z 48), where vanilla runs them in batches side by
        // side.
        BlockPos origin = new BlockPos((index % PER_ROW) * SPACING, BASE_Y, (index / PER_ROW) * SPACING);
        GameTestHelper helper = new GameTestHelper(level, origin, test.timeoutTicks());
        try {
            placeTemplate(level, origin, test.template());
            test.method().invoke(null, helper);
        } catch (InvocationTargetException e) {
            helper.failWith(GameTestHelper.describe(e.getCause()));
            if (!(e.getCause() instanceof net.minecraft.gametest.framework.GameTestAssertException)) e.getCause().printStackTrace();
        } catch (ReflectiveOperationException | IOException | RuntimeException e) {
            helper.failWith(GameTestHelper.describe(e));
            e.printStackTrace();
        }
        while (!helper.isDone()) {
            try {
                Launcher.tick();
            } catch (RuntimeException e) {
                helper.failWith("server tick failed: " + e);
                e.printStackTrace();
                break;
            }
            helper.tick();
        }
        for (ServerPlayer p : helper.mockPlayers()) server.getPlayerList().remove(p);
        return new Result(test.name(), helper.failure() == null, helper.failure());
    }

    /**
     * Clears the template's size to air, then places the non-air blocks of data/<ns>/structure/<path>.nbt with its lowest
     * corner at {@code origin} (block states by name, default properties).
     */
    @SuppressWarnings("unchecked")
    private static void placeTemplate(ServerLevel level, BlockPos origin, ResourceLocation template) throws IOException {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(template.getNamespace(), "structure/" + template.getPath() + ".nbt");
        Optional<Resource> resource = Host.resources().getResource(file);
        if (resource.isEmpty()) throw new IllegalStateException("Missing test structure: " + template);
        Map<String, Object> root;
        try (InputStream in = resource.get().open()) {
            root = Nbt.readCompressed(in);
        }
        List<Object> size = (List<Object>) root.get("size");
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int x = 0; x < (Integer) size.get(0); x++)
            for (int y = 0; y < (Integer) size.get(1); y++)
                for (int z = 0; z < (Integer) size.get(2); z++)
                    level.setBlock(origin.offset(x, y, z), air, 3);
        List<Object> palette = (List<Object>) root.get("palette");
        List<BlockState> states = new ArrayList<>();
        for (Object p : palette) {
            String name = (String) ((Map<String, Object>) p).get("Name");
            // Only the block name is used: palette Properties and each block's nbt are ignored,
            // and entities are not placed, unlike vanilla's structure templates.
            states.add(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(name)).defaultBlockState());
        }
        for (Object b : (List<Object>) root.get("blocks")) {
            Map<String, Object> block = (Map<String, Object>) b;
            List<Object> pos = (List<Object>) block.get("pos");
            BlockPos at = origin.offset((Integer) pos.get(0), (Integer) pos.get(1), (Integer) pos.get(2));
            BlockState state = states.get((Integer) block.get("state"));
            if (!state.isAir()) level.setBlock(at, state, 3);
        }
    }
}
