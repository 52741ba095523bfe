// Stand-in host side of Jade (not a Jade class): runs @WailaPlugin registration and builds a block's tooltip lines (server data, then components).
package host.compat;

import host.Scan;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

import java.util.ArrayList;
import java.util.List;

public final class JadeHost {
    private JadeHost() {}

    private record DataEntry(IServerDataProvider<BlockAccessor> provider, Class<? extends BlockEntity> type) {}

    private record ComponentEntry(IBlockComponentProvider provider, Class<? extends Block> type) {}

    private static final List<DataEntry> DATA = new ArrayList<>();
    private static final List<ComponentEntry> COMPONENTS = new ArrayList<>();
    private static final IPluginConfig CONFIG = new IPluginConfig() { };

    private static boolean loaded;

    /** Entry point (launcher, when "jade" is loaded; runs once): instantiates every @WailaPlugin, calls register then registerClient. */
    public static void load() throws ReflectiveOperationException {
        if (loaded) return;
        loaded = true;
        List<IWailaPlugin> plugins = new ArrayList<>();
        for (Class<?> c : Scan.annotated(WailaPlugin.class))
            plugins.add((IWailaPlugin) c.getDeclaredConstructor().newInstance());
        IWailaCommonRegistration common = (provider, type) -> DATA.add(new DataEntry(provider, type));
        IWailaClientRegistration client = (provider, type) -> COMPONENTS.add(new ComponentEntry(provider, type));
        for (IWailaPlugin p : plugins) p.register(common);
        for (IWailaPlugin p : plugins) p.registerClient(client);
    }

    /**
     * Tooltip lines for the block at pos: the server data providers run against serverLevel and write one tag; the
     * component providers then run against clientLevel (the client's view) with that tag. A null serverLevel is the
     * moment before the server's data has arrived: the components see an empty tag.
     */
    public static List<Component> tooltip(Level serverLevel, Level clientLevel, BlockPos pos) {
        CompoundTag data = new CompoundTag();
        BlockEntity serverBe = serverLevel == null ? null : serverLevel.getBlockEntity(pos);
        if (serverBe != null) {
            BlockAccessor server = accessor(serverLevel, pos, new CompoundTag());
            for (DataEntry e : DATA) if (e.type().isInstance(serverBe)) e.provider().appendServerData(data, server);
        }
        List<Component> lines = new ArrayList<>();
        BlockAccessor client = accessor(clientLevel, pos, data);
        for (ComponentEntry e : COMPONENTS)
            if (e.type().isInstance(client.getBlock())) e.provider().appendTooltip(lines::add, client, CONFIG);
        return lines;
    }

    private static BlockAccessor accessor(Level level, BlockPos pos, CompoundTag data) {
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        return new BlockAccessor() {
            @Override public Level getLevel() { return level; }
            @Override public BlockState getBlockState() { return state; }
            @Override public Block getBlock() { return state.getBlock(); }
            @Override public BlockEntity getBlockEntity() { return be; }
            @Override public CompoundTag getServerData() { return data; }
        };
    }
}
