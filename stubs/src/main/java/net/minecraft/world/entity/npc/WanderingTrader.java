// Stand-in for Minecraft's WanderingTrader (net.minecraft.world.entity.npc): a trader without a career.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
    }
}
