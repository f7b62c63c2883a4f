package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.BardConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.bard.BardMelodieRestaurationSkill;
import com.calnotia.aylelrpgleveling.classes.skill.bard.BardMuseSkill;
import com.calnotia.aylelrpgleveling.combat.ShieldAbsorbManager;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientBardAuraPulseEffect;
import com.calnotia.aylelrpgleveling.party.PartyManager;
import com.calnotia.aylelrpgleveling.party.PartySavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Aura du Bard. À chaque intervalle d'aura (config, décalé par joueur),
 * chaque Bard vivant disposant de Mélodie de Restauration applique un
 * bouclier d'absorption {@value BardAuraRegenTickHandler#AURA_SHIELD_SOURCE_ID}
 * à lui-même, aux membres de sa party dans le rayon et aux compagnons
 * de ces joueurs eux aussi dans le rayon
 * ({@code max_mana × pourcentage de bouclier × multiplicateur Muse},
 * durée fixée en config).
 *
 * <p>Effet visuel d'impulsion : {@link PacketServerToClientBardAuraPulseEffect}
 * envoyé au Bard et aux joueurs qui le suivent.</p>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class BardAuraRegenTickHandler {

    /** Source du bouclier d'aura. */
    public static final String AURA_SHIELD_SOURCE_ID = "aylelrpgleveling:bard_aura";

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in two phases, so this guard limits each Bard to at most one pulse
        // per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        // This must be at least 1, because the modulo below throws an ArithmeticException on zero.
        int interval = BardConfigLoader.getAuraIntervalTicks();

        for (ServerLevel level : event.getServer().m_129785_()) {
            // Adding each player's entity id to their tick count staggers the pulses. With an
            // interval of 40, a player whose sum is 120 pulses now, and one whose sum is 121
            // pulses a tick later.
            for (ServerPlayer bard : level.m_6907_()) {
                // Fenêtre d'impulsion propre au joueur (décalée par son id d'entité).
                if ((bard.f_19797_ + bard.m_19879_()) % interval != 0) continue;
                if (!bard.m_6084_()) continue;

                // A missing capability, no equipped card or an empty card all give level 0, and
                // the Bard is skipped.
                int skillLevel = bard.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                        .map(data -> {
                            ItemStack card = data.getEquippedCardStack();
                            if (card == null || card.m_41619_()) return 0;
                            return ClassCardItem.getSkillLevel(card, "bard.melodie_restauration");
                        }).orElse(0);
                if (skillLevel <= 0) continue;

                pulse(level, bard, skillLevel);
            }
        }
    }

    /** Une impulsion : bouclier au Bard puis à chaque membre chargé de
     *  la party à portée (et leurs compagnons à portée), et un paquet de
     *  visuel au tracking. */
    private static void pulse(ServerLevel level, ServerPlayer bard, int skillLevel) {
        double radius = BardMelodieRestaurationSkill.getRadius(skillLevel);
        double radiusSqr = radius * radius;
        float manaMax = bard.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(data -> PlayerResourceFullRestorer.maxMana(PlayerResourceFullRestorer.buildDerivedStats(bard, data)))
                .orElse(0.0F);
        // Example: 200 max mana, a 10% shield and a Muse multiplier of 1.5 give 200 × 10 / 100 ×
        // 1.5 = 30 absorption.
        double amount = manaMax * BardMelodieRestaurationSkill.getShieldPercent(skillLevel) / 100.0
                * BardMuseSkill.getSupportMultiplier(bard);
        int duration = BardConfigLoader.getAuraShieldDurationTicks();
        // Written as !(amount > 0) so NaN is rejected as well. A zero amount or duration ends the
        // pulse with no shield, sound or packet.
        if (!(amount > 0.0) || duration <= 0) return;

        List<ServerPlayer> targets = new ArrayList<>(5);
        // The Bard is added first, so it is shielded even without a party.
        targets.add(bard);
        PartySavedData.Party party = PartyManager.getPartyOf(bard.f_8924_, bard.m_20148_());
        if (party != null) {
            for (UUID memberId : party.getMemberIds()) {
                if (memberId.equals(bard.m_20148_())) continue; // le Bard est déjà dans la liste
                ServerPlayer member = bard.f_8924_.m_6846_().m_11259_(memberId);
                if (member == null || !member.m_6084_() || member.m_9236_() != level) continue;
                // Comparing squared distances avoids a square root.
                if (member.m_20280_(bard) > radiusSqr) continue;
                targets.add(member);
            }
        }

        // Companions are included, so the client packet can list more ids than there are player
        // targets.
        List<Integer> shieldedIds = new ArrayList<>(8);
        for (ServerPlayer target : targets) {
            ShieldAbsorbManager.applyShield(target, bard, AURA_SHIELD_SOURCE_ID, amount, duration);
            shieldedIds.add(target.m_19879_());
            // The sound plays once per shielded player, never once per companion.
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    CalnotiaRPGLevelingMod.BARD_AURA_HEAL.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
            // Les compagnons du joueur couvert, eux aussi à portée du Bard.
            for (LivingEntity companion : PartyManager.getCompanionEntities(target)) {
                if (companion == null || !companion.m_6084_() || companion.m_9236_() != level) continue;
                if (companion.m_20280_(bard) > radiusSqr) continue;
                ShieldAbsorbManager.applyShield(companion, bard, AURA_SHIELD_SOURCE_ID, amount, duration);
                shieldedIds.add(companion.m_19879_());
            }
        }

        // Visuel d'impulsion envoyé au Bard et aux joueurs qui le suivent.
        int[] ids = new int[shieldedIds.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = shieldedIds.get(i);
        // The packet is sent even when the Bard alone was shielded.
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> bard),
                new PacketServerToClientBardAuraPulseEffect(bard.m_19879_(), ids));
    }
}
