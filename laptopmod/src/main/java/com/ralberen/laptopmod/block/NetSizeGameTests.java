/*
 * Game tests that build worst-case laptop stacks, encode them with the item stream codec and fail
 * if the byte count reaches BUDGET (2 MiB). One test fills the stored-stack component with every
 * registered item except air. The other fills it with 32,000 individually named paper stacks. Both
 * measure through encodedSize, log the result and assert it is strictly below the budget.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.LaptopMod;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.StoredStack;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Guard that large laptop states stay under the size budget,
 * measured against the actual codec.
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class NetSizeGameTests {
    /** Encoded-size ceiling, bytes. */
    static final int BUDGET = 2 * 1024 * 1024;

    /**
     * The buffer carries the level's registry access because the registry-aware codec needs it to
     * encode registry references. It starts empty, so writerIndex equals the encoded length. The
     * finally block releases the buffer even when encoding throws.
     */
    static int encodedSize(GameTestHelper h, ItemStack stack) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), h.getLevel().registryAccess());
        try {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
            return buf.writerIndex();
        } finally {
            buf.release();
        }
    }

    /** Every registered item exactly once. */
    @GameTest(template = "empty")
    public static void everyItemFitsAPacket(GameTestHelper h) {
        ItemStack laptop = ModItems.computer(ComputerKind.LAPTOP, 5);
        List<StoredStack> files = new ArrayList<>();
        // Air is skipped because a stack of air is empty. Each other item is stored once with a
        // count of 1,000,000.
        for (Item item : BuiltInRegistries.ITEM)
            if (item != Items.AIR) files.add(new StoredStack(new ItemStack(item), 1_000_000));
        laptop.set(ModComponents.STACKS.get(), files);
        int size = encodedSize(h, laptop);
        LaptopMod.LOGGER.info("Laptop with {} item types: {} bytes on the wire", files.size(), size);
        h.assertTrue(size < BUDGET, "a laptop with every item type is " + size + " bytes");
        h.succeed();
    }

    /**
     * 32,000 renamed files: every file carries its own custom name.
     */
    @GameTest(template = "empty")
    public static void fullFileListFitsAPacket(GameTestHelper h) {
        ItemStack laptop = ModItems.computer(ComputerKind.LAPTOP, 5);
        List<StoredStack> files = new ArrayList<>(32000);
        // Names run from "Document 0" to "Document 31999", so every one of the 32,000 stacks
        // carries its own distinct custom name component to encode.
        for (int i = 0; i < 32000; i++) {
            ItemStack s = new ItemStack(Items.PAPER);
            s.set(DataComponents.CUSTOM_NAME, Component.literal("Document " + i));
            files.add(new StoredStack(s, 64));
        }
        laptop.set(ModComponents.STACKS.get(), files);
        int size = encodedSize(h, laptop);
        LaptopMod.LOGGER.info("Laptop with 32000 renamed files: {} bytes on the wire", size);
        // The failure message includes the measured size, and the comparison is strict, so exactly
        // BUDGET bytes also fails.
        h.assertTrue(size < BUDGET, "a laptop with 32,000 files is " + size + " bytes");
        h.succeed();
    }
}
