package com.calnotia.aylelrpgleveling.classes.skill.assassin;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.AssassinConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.AssassinSkillTierTable;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Assassin — « Ombres affamées ».
 *
 * Chaque ombre du joueur apporte un pourcentage de perforation d'armure, selon le
 * niveau de la compétence ; le total est le cumul de toutes les ombres.
 *
 * Le compteur d'ombres est mis à jour via {@link #setShadowCount}.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class AssassinOmbresAffameesSkill implements IPassiveSkill {

    public static final AssassinOmbresAffameesSkill INSTANCE = new AssassinOmbresAffameesSkill();

    public static final String ID = "assassin.ombres_affamees";
    private static final String NAME = "skill.aylelrpgleveling.assassin.ombres_affamees.name";

    /** UUID joueur → nombre d'ombres. */
    private static final Map<UUID, Integer> SHADOW_COUNTS = new ConcurrentHashMap<>();

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return AssassinSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return AssassinSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /** Met à jour le compteur d'ombres ; un compte nul ou négatif retire l'entrée. */
    public static void setShadowCount(ServerPlayer player, int count) {
        if (player == null) return;
        if (count <= 0) SHADOW_COUNTS.remove(player.m_20148_());
        else SHADOW_COUNTS.put(player.m_20148_(), count);
    }

    public static int getShadowCount(UUID playerId) {
        // A null id returns 0 rather than querying the map.
        if (SHADOW_COUNTS.isEmpty() || playerId == null) return 0;
        return SHADOW_COUNTS.getOrDefault(playerId, 0);
    }

    /**
     * Pourcentage total d'armure perforée pour ce joueur (nombre d'ombres × perfo / ombre).
     * 0 si la compétence n'est pas sur la carte équipée ou que le joueur n'a aucune ombre.
     */
    public static double getArmorPenPercent(Player player, ItemStack equippedCard) {
        if (SHADOW_COUNTS.isEmpty() || player == null) return 0.0;
        int shadows = getShadowCount(player.m_20148_());
        if (shadows <= 0 || equippedCard == null || equippedCard.m_41619_()) return 0.0;
        int level = ClassCardItem.getSkillLevel(equippedCard, ID);
        if (level <= 0) return 0.0;
        // The percent scales linearly with the shadow count and no cap is applied here. For
        // example, 3 shadows at 2% each give 6%.
        return shadows * AssassinConfigLoader.getHungryShadowsArmorPenPercent(level);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Retire l'entrée du joueur à la déconnexion.
        if (SHADOW_COUNTS.isEmpty()) return;
        // Removing the entry on logout stops a stale count from applying when the player
        // reconnects.
        SHADOW_COUNTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static, so it would otherwise outlive the server that filled it and carry
        // counts into the next server started in the same process.
        SHADOW_COUNTS.clear();
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int level = getSkillLevel(cardTier);
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.assassin.ombres_affamees.desc",
                format(AssassinConfigLoader.getHungryShadowsArmorPenPercent(level))));
    }

    static String format(double value) {
        // Whole values print without a fractional part, so 5.0 becomes "5" while 2.5 becomes
        // "2.5". Other values are rounded to one decimal with the default locale's separator.
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.format("%.1f", value);
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() { return Event.class; }

    /**
     * There is no per-event work; the skill's effect is only what the static methods compute.
     */
    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int equippedTier) {
        // No-op : aucun traitement par événement
    }
}
