// Stand-in for Minecraft's ItemStack (net.minecraft.world.item): an item, a count and a patch of data components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import javax.annotation.Nullable;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    /** Marks a default component removed from this stack. */
    private static final Object REMOVED = new Object();

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());

    /** A non-empty stack in any format: the NBT form of save(), converted to the target ops. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty item stack");
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, stack.save(null)));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return ItemStack.parse(null, tag).map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Not an item stack: " + tag));
        }
    };
    /** As CODEC, with the empty stack written as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, stack.saveOptional(null)));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            if (tag instanceof CompoundTag c && c.isEmpty()) return DataResult.success(EMPTY);
            return CODEC.parse(NbtOps.INSTANCE, tag);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            StreamCodec.of(ItemStack::writeStream, ItemStack::readStream);

    @Nullable
    private final Item item;
    private int count;
    /** Differences from the item's default components; a value of REMOVED hides a default. */
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    // ---- item and count ----

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return net.minecraft.tags.HostTags.contains(tag, BuiltInRegistries.ITEM.getKey(getItem()));
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) count = max;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    /** Shrinks by n unless the entity is a player in creative mode. */
    public void consume(int n, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player p) || !p.hasInfiniteMaterials()) shrink(n);
    }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, new LinkedHashMap<>(patch));
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }

    public int getMaxStackSize() {
        Integer c = get(DataComponents.MAX_STACK_SIZE);
        return c != null && patch.containsKey(DataComponents.MAX_STACK_SIZE) ? c : getItem().getMaxStackSize(this);
    }

    public boolean isStackable() {
        // Here a damageable item is never stackable, even when undamaged; Minecraft only refuses
        // once the stack is actually damaged.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    // ---- damage ----

    public int getMaxDamage() {
        // The limit comes from the item's durability property, so a MAX_DAMAGE component set on
        // one stack has no effect here; in Minecraft that component sets the stack's maximum
        // damage.
        return getItem().getMaxDamage(this);
    }

    public boolean isDamageableItem() {
        // An UNBREAKABLE component does not stop damage here, unlike Minecraft, where such a stack
        // is not damageable.
        return !isEmpty() && getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        Integer d = get(DataComponents.DAMAGE);
        return d == null ? 0 : Math.max(0, Math.min(d, getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    /** Adds damage (server side); at the maximum the stack loses one item. Creative players take no damage. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0 || entity.level().isClientSide) return;
        if (entity instanceof Player p && p.hasInfiniteMaterials()) return;
        int d = getDamageValue() + amount;
        setDamageValue(d);
        // Unlike Minecraft, enchantments never reduce the amount and no break callback runs, so
        // the entity gets no break sound or particles; the stack just loses one item.
        if (d >= getMaxDamage()) shrink(1);
    }

    // ---- data components ----

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Object v = patch.containsKey(type) ? patch.get(type) : item.defaults.get(type);
        return v == REMOVED ? null : (T) v;
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a component; returns the previous value. */
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (value == null) {
            @SuppressWarnings("unchecked")
            T removed = (T) remove((DataComponentType<?>) type);
            return removed;
        }
        if (isEmpty()) return null;
        @SuppressWarnings("unchecked")
        T old = (T) get((DataComponentType<? extends T>) type);
        if (Objects.equals(item.defaults.get(type), value)) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        T old = get(type);
        if (item.defaults.containsKey(type)) patch.put(type, REMOVED);
        else patch.remove(type);
        return old;
    }

    // ---- names ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    // ---- use ----

    public InteractionResult useOn(UseOnContext context) {
        // Goes straight to the item, without Minecraft's adventure-mode placement check or use
        // statistics.
        return getItem().useOn(context);
    }

    public InteractionResult onItemUseFirst(UseOnContext context) {
        return getItem().onItemUseFirst(this, context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /** NeoForge: the item left behind when this stack is used up in crafting or as fuel. */
    public ItemStack getCraftingRemainingItem() {
        return getItem().getCraftingRemainingItem(this);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public java.util.stream.Stream<TagKey<Item>> getTags() {
        return net.minecraft.tags.HostTags.tagsOf(net.minecraft.core.registries.Registries.ITEM,
                BuiltInRegistries.ITEM.getKey(getItem()));
    }

    /** NeoForge's fuel time (IItemStackExtension.getBurnTime). */
    public int getBurnTime(@Nullable RecipeType<?> type) {
        return isEmpty() ? 0 : getItem().getBurnTime(this, type);
    }

    // ---- comparison ----

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }

    // ---- NBT save / parse: {id, count, components{type: value, "!type": {}}} ----

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag out = prefix instanceof CompoundTag c ? c : new CompoundTag();
        // An empty stack is written here as the air id with count 0, while Minecraft throws rather
        // than encode an empty stack.
        out.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        out.putInt("count", getCount());
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (id == null) continue;
            if (e.getValue() == REMOVED) {
                comps.put("!" + id, new CompoundTag());
                continue;
            }
            Tag t = encode(e.getKey(), e.getValue());
            if (t != null) comps.put(id.toString(), t);
        }
        if (!comps.isEmpty()) out.put("components", comps);
        return out;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        Codec<T> codec = type.codec();
        if (codec == null) return null; // transient component: not saved
        return codec.encodeStart(NbtOps.INSTANCE, (T) value).result().orElse(null);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        int count = c.contains("count") ? c.getInt("count") : 1;
        ItemStack stack = new ItemStack(item, count);
        if (stack.isEmpty()) return Optional.empty();
        CompoundTag comps = c.getCompound("components");
        for (String key : comps.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null) continue;
            if (removed) {
                stack.remove(type);
            } else {
                decodeInto(stack, type, comps.get(key));
            }
        }
        return Optional.of(stack);
    }

    private static <T> void decodeInto(ItemStack stack, DataComponentType<T> type, Tag tag) {
        Codec<T> codec = type.codec();
        if (codec == null) return;
        DataResult<T> r = codec.parse(NbtOps.INSTANCE, tag);
        r.result().ifPresent(v -> stack.set(type, v));
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    // ---- network: count, item id, then the patch through each component's stream codec ----

    private static void writeStream(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(stack.getCount());
        buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
        int n = 0;
        for (Map.Entry<DataComponentType<?>, Object> e : stack.patch.entrySet()) {
            if (e.getValue() == REMOVED || e.getKey().streamCodec() != null) n++;
        }
        buf.writeVarInt(n);
        for (Map.Entry<DataComponentType<?>, Object> e : stack.patch.entrySet()) {
            if (e.getValue() != REMOVED && e.getKey().streamCodec() == null) continue;
            buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
            buf.writeBoolean(e.getValue() == REMOVED);
            if (e.getValue() != REMOVED) writeComponent(buf, e.getKey(), e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeComponent(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        ((StreamCodec<? super RegistryFriendlyByteBuf, T>) type.streamCodec()).encode(buf, (T) value);
    }

    private static ItemStack readStream(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        Item item = BuiltInRegistries.ITEM.byId(buf.readVarInt());
        ItemStack stack = new ItemStack(item, count);
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt());
            if (buf.readBoolean()) stack.remove(type);
            else readComponent(buf, stack, type);
        }
        return stack;
    }

    @SuppressWarnings("unchecked")
    private static <T> void readComponent(RegistryFriendlyByteBuf buf, ItemStack stack, DataComponentType<T> type) {
        T v = ((StreamCodec<? super RegistryFriendlyByteBuf, T>) type.streamCodec()).decode(buf);
        stack.set(type, v);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
