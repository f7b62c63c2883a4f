/*
 * Implements a passive thief skill whose effect runs only through the static onMarkedTargetDied,
 * because onEvent is empty and the trigger class is the base Event. A call for a player wearing a
 * card with this skill above level 0 first checks a per-player internal cooldown kept in
 * LAST_TRIGGER. It then restores a share of the player's max mana, posts a spell cooldown
 * reduction request, and shows particles. The unlock tier and the level shown in the tooltip come
 * from VoleurSkillTierTable, and every percentage comes from VoleurConfigLoader.
 */
package com.calnotia.aylelrpgleveling.classes.skill.voleur;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaSpellCooldownReductionRequestEvent;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.VoleurSkillTierTable;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * Voleur : Instinct du Tueur — la mort d'une cible marquée rend du mana et demande
 * une réduction de cooldown des sorts, avec cooldown interne.
 */
public class VoleurInstinctDuTueurSkill implements IPassiveSkill {

    public static final VoleurInstinctDuTueurSkill INSTANCE = new VoleurInstinctDuTueurSkill();
    public static final String ID = "voleur.instinct_du_tueur";
    private static final String NAME = "skill.aylelrpgleveling.voleur.instinct_du_tueur.name";
    /**
     * Last trigger tick per player UUID, in a concurrent map; an entry stays until forget removes
     * it.
     */
    private static final Map<UUID, Long> LAST_TRIGGER = new ConcurrentHashMap<>();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getNameKey() {
        return NAME;
    }

    @Override
    public int getRequiredTier() {
        return VoleurSkillTierTable.INSTANCE.getUnlockTier(ID);
    }

    @Override
    public int getSkillLevel(int cardTier) {
        return VoleurSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    public static void onMarkedTargetDied(ServerPlayer thief) {
        if (thief == null || !thief.m_6084_()) {
            return;
        }
        // A missing capability gives an empty stack, so the emptiness check below covers both
        // cases.
        ItemStack card = thief.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(PlayerRPGData::getEquippedCardStack)
                .orElse(ItemStack.f_41583_);
        if (card == null || card.m_41619_()) {
            return;
        }
        // The effect level is read from the card stack itself, not from the tier table used by
        // getDescription, so the two can differ.
        int skillLevel = ClassCardItem.getSkillLevel(card, ID);
        if (skillLevel <= 0) {
            return;
        }
        long tick = thief.m_9236_().m_46467_();
        Long last = LAST_TRIGGER.get(thief.m_20148_());
        // Example: with a 100-tick cooldown and last = 1000, tick 1050 gives 50 < 100 and returns,
        // while tick 1100 goes on; a tick lower than last also gives a difference below the
        // cooldown and blocks.
        if (last != null && tick - last < com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader.getInstinctInternalCooldownTicks()) {
            return;
        }
        // The new tick is stored before any effect, so the cooldown starts from this trigger.
        LAST_TRIGGER.put(thief.m_20148_(), tick);

        float maxMana = CalnotiaRPGAPI.getPlayerMaxMana(thief);
        // The config percent runs on a 0–100 scale: max mana 200 at 15 percent restores 30.
        float restore = (float) (maxMana * com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader.getInstinctManaPercent(skillLevel) / 100.0);
        CalnotiaRPGAPI.restorePlayerMana(thief, restore);
        // Only a request is posted, carrying the percent and this skill's ID as its source;
        // listeners on the bus apply the actual reduction.
        MinecraftForge
                .EVENT_BUS
                .post(new CalnotiaSpellCooldownReductionRequestEvent(
                    thief,
                    com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader.getInstinctCooldownPercent(skillLevel),
                    ID
                ));
        // Visual feedback at the player's position, raised by one block.
        thief.m_284548_().m_8767_(ParticleTypes.f_123797_, thief.m_20185_(), thief.m_20186_() + 1.0D, thief.m_20189_(), 6, 0.3D, 0.4D, 0.3D, 0.05D);
    }

    /**
     * Skips the removal when the map is empty; removing an absent UUID changes nothing.
     */
    public static void forget(UUID playerId) {
        if (!LAST_TRIGGER.isEmpty()) {
            LAST_TRIGGER.remove(playerId);
        }
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData playerData) {
        int s = getSkillLevel(cardTier);
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.voleur.instinct_du_tueur.desc",
                format(com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader.getInstinctManaPercent(s)),
                format(com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader.getInstinctCooldownPercent(s))
        ));
    }

    /**
     * Whole values print without decimals (15.0 becomes "15"), others with one decimal in the
     * default locale (12.5 becomes "12.5").
     */
    private static String format(double value) {
        return value == Math.rint(value)
                ? String.valueOf((long) value)
                : String.format("%.1f", value);
    }

    /**
     * The base Event class paired with an empty onEvent means this skill reacts to no event
     * through the generic dispatch.
     */
    @Override
    public Class<? extends Event> getTriggerEventClass() {
        return Event.class;
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData playerData, int cardTier) {
        // Géré via onMarkedTargetDied.
    }
}
