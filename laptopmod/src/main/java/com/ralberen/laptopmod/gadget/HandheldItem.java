/*
 * Phone, tablet and watch item that is limited to one per stack, with a gray tooltip keyed by its
 * kind. Using a phone on the server calls RemoteAccess.openHandheld with index 0. Using a tablet
 * on the server runs RemoteAccess.checkHandheld on each entry of the player's recent computer list
 * from OsWorldData and sends the results plus the online state through GadgetPayload. The watch
 * passes without doing anything.
 */
package com.ralberen.laptopmod.gadget;

import com.ralberen.laptopmod.net.GadgetPayload;
import com.ralberen.laptopmod.os.OsWorldData;
import com.ralberen.laptopmod.os.RemoteAccess;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Phone / Tablet / Watch. The phone opens remote access to the most recent
 * computer, the tablet lists the recent computers; the watch has no use action.
 */
public class HandheldItem extends Item {

    public enum Kind { PHONE, TABLET, WATCH }

    public final Kind kind;

    public HandheldItem(Properties properties, Kind kind) {
        super(properties.stacksTo(1));
        this.kind = kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The watch returns pass on both sides, so another use of the hand can still happen.
        if (kind == Kind.WATCH) return InteractionResultHolder.pass(stack);
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            if (kind == Kind.PHONE) {
                RemoteAccess.openHandheld(sp, 0);
            } else {
                // Tablet: send the recent computers with their check result,
                // plus the current online state.
                CompoundTag out = new CompoundTag();
                ListTag list = new ListTag();
                List<GlobalPos> recent = OsWorldData.get(sp.server).recentComputers(sp.getUUID());
                // The index given to checkHandheld is the same index as the position in the recent
                // list, so each entry pairs a location with its own check.
                for (int i = 0; i < recent.size(); i++) {
                    RemoteAccess.Check c = RemoteAccess.checkHandheld(sp, i);
                    CompoundTag t = new CompoundTag();
                    GlobalPos g = recent.get(i);
                    t.putString("dim", g.dimension().location().toString());
                    t.putLong("pos", g.pos().asLong());
                    // The failure reason goes out as the lowercase enum constant name.
                    t.putString("fail", c.fail().name().toLowerCase(Locale.ROOT));
                    if (c.computer() != null) {
                        // A name appears only when the check found a computer, so the client has
                        // to handle entries that lack it.
                        t.putString("name", c.computer().getComputer().getHoverName().getString());
                    }
                    list.add(t);
                }
                out.put("computers", list);
                out.putBoolean("online", RemoteAccess.handheldOnline(sp));
                GadgetPayload.toClient(sp, "tablet_list", out);
            }
            return InteractionResultHolder.consume(stack);
        }
        // The client, or a non-server player, reports success without acting; the server branch
        // does the work.
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The key comes from the lowercase kind, for example tooltip.laptopmod.tablet.
        tooltip.add(Component.translatable("tooltip.laptopmod." + kind.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GRAY));
    }
}
