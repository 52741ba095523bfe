// Stand-in for Minecraft's Villager (net.minecraft.world.entity.npc): a villager with career data, xp and reputation.
package net.minecraft.world.entity.npc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1);
    private int villagerXp;
    private final Map<UUID, Integer> reputation = new HashMap<>();

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    public int getVillagerXp() {
        return villagerXp;
    }

    public int getPlayerReputation(Player player) {
        return reputation.getOrDefault(player.getUUID(), 0);
    }

    /** Adds the offer's xp; reaching the next level's threshold raises the career level. */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        villagerXp += offer.getXp();
        int level = villagerData.getLevel();
        // This stub raises the level at once; vanilla only flags the rise, applies it after a
        // short timer and may also spawn xp orbs.
        if (VillagerData.canLevelUp(level) && villagerXp >= VillagerData.getMaxXpPerLevel(level)) {
            villagerData = villagerData.setLevel(level + 1);
        }
    }
}
