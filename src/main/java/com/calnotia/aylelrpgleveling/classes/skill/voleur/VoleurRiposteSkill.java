package com.calnotia.aylelrpgleveling.classes.skill.voleur;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.VoleurSkillTierTable;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Voleur : riposte — quand le joueur est attaque, chance de renvoyer des coups a l'attaquant.
 * Configuration via VoleurConfigLoader :
 *   chance de riposte selon le niveau du skill
 *   distance max de riposte (0 = illimitee)
 *   nombre de coups de riposte (minimum 1)
 *   seuil melee vs distance
 *   sons distincts melee/distance, volume et pitch
 *   particules a l'impact
 */
public class VoleurRiposteSkill implements IPassiveSkill {

    /**
     * Single shared instance; the recursion guard below is static, so it is per thread rather than
     * per instance.
     */
    public static final VoleurRiposteSkill INSTANCE = new VoleurRiposteSkill();
    public static final String ID = "voleur.riposte";
    private static final String NAME = "skill.aylelrpgleveling.voleur.riposte.name";

    // Guard anti-récursion : les coups de riposte ne doivent pas déclencher
    // une nouvelle riposte.
    private static final ThreadLocal<Boolean> RIPOSTE_IN_PROGRESS = ThreadLocal.withInitial(() -> false);

    /** True si un coup de riposte est en cours d'application. */
    public static boolean isRiposteInProgress() {
        return RIPOSTE_IN_PROGRESS.get();
    }

    @Override
    public String getId() { return ID; }

    @Override
    public String getNameKey() { return NAME; }

    /**
     * With the current Voleur table this resolves to tier 2; an ID missing from that table would
     * give Integer.MAX_VALUE.
     */
    @Override
    public int getRequiredTier() { return VoleurSkillTierTable.INSTANCE.getUnlockTier(ID); }

    @Override
    public int getSkillLevel(int cardTier) { return VoleurSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    @Override
    public Class<? extends Event> getTriggerEventClass() {
        return Event.class;
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
        // Pas d'event reel — on utilise tryRiposte(defender, attacker) appelé directement
    }

    /**
     * Tente une riposte du defenseur contre son attaquant.
     * Respecte la distance max configuree (0 = illimitee).
     * Utilise guard RIPOSTE_IN_PROGRESS pour éviter récursion infinie.
     */
    public static void tryRiposte(LivingEntity defender, LivingEntity attacker) {
        // Guard anti-récursion : si une riposte est déjà en cours,
        // ignore les coups déclenchés par la riposte elle-même.
        if (RIPOSTE_IN_PROGRESS.get()) return;
        if (!(defender instanceof ServerPlayer player)) return;
        // A missing attacker, or a player hurting themselves, never triggers a riposte.
        if (attacker == null || attacker == defender) return;
        if (!attacker.m_6084_() || !player.m_6084_()) return;

        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            ItemStack cardStack = data.getEquippedCardStack();
            // No equipped card, or a card level of 0 or less for this ID, means no riposte.
            if (cardStack.m_41619_()) return;
            int level = ClassCardItem.getSkillLevel(cardStack, ID);
            if (level <= 0) return;

            // Verifie la distance max (0 = illimitee)
            double maxDist = VoleurConfigLoader.getRiposteMaxDistanceBlocks();
            double distSq = player.m_20280_(attacker);
            // A limit of 0 or less skips the range check. Values are compared squared, so a limit
            // of 8 blocks rejects distSq above 64.
            if (maxDist > 0 && distSq > maxDist * maxDist) return;

            // Roll de chance
            double chance = VoleurConfigLoader.getRiposteChance(level);
            // The roll is scaled by 100, so chance is read as a percentage: with chance 25, a
            // scaled roll of 24.9 ripostes and 25.0 does not.
            if (player.m_9236_().m_213780_().m_188500_() * 100.0 >= chance) return;

            // Riposte !
            executeRiposte(player, attacker, distSq);
        });
    }

    private static void executeRiposte(ServerPlayer player, LivingEntity attacker, double distSq) {
        // Multi-hit : le nombre de coups est configurable
        int maxHits = Math.max(1, VoleurConfigLoader.getRiposteMaxHits());
        DamageSource riposteSource = player.m_269291_().m_269075_(player);
        // Decided once from the distance at trigger time, not after the hits; a melee range of 3
        // blocks means distSq up to 9.
        boolean isMelee = distSq <= Math.pow(VoleurConfigLoader.getRiposteMeleeRangeBlocks(), 2);

        // Marque la riposte comme en cours → les coups ci-dessous
        // ne tenteront pas de riposter en retour.
        RIPOSTE_IN_PROGRESS.set(true);
        // The finally block clears the guard even if a hit throws; otherwise every later riposte
        // on this thread would be skipped.
        try {
            // maxHits is only an upper bound, because the loop ends as soon as the attacker fails
            // the same check used on entry.
            for (int i = 0; i < maxHits && attacker.m_6084_(); i++) {
                // Reset immunite pour que les coups soient appliques meme si l'attaquant vient d'etre toucher
                attacker.f_19802_ = 0;
                // Every hit reuses one source built from the player, with a fixed amount of 1.0F.
                attacker.m_6469_(riposteSource, 1.0F);
            }
        } finally {
            RIPOSTE_IN_PROGRESS.set(false);
        }

        // Feedback runs once per riposte, after the guard is cleared, however many hits landed.
        playFeedback(player, attacker, isMelee);
    }

    // Sons et particules configurables + distincts melee/distance
    private static void playFeedback(ServerPlayer player, LivingEntity attacker, boolean isMelee) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        String soundKey = isMelee ? VoleurConfigLoader.getRiposteSoundMelee() : VoleurConfigLoader.getRiposteSoundRanged();
        ResourceLocation soundLoc = ResourceLocation.m_135820_(soundKey);
        // If the configured key yields no location or no registered sound, only the sound is
        // dropped and the particles below still spawn.
        if (soundLoc != null) {
            SoundEvent se = BuiltInRegistries.f_256894_.m_7745_(soundLoc);
            if (se != null) {
                level.m_6263_(null, attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(),
                    se, SoundSource.PLAYERS,
                    (float) VoleurConfigLoader.getRiposteSoundVolume(),
                    (float) VoleurConfigLoader.getRiposteSoundPitch());
            }
        }
        level.m_8767_(ParticleTypes.f_123797_,
            attacker.m_20185_(), attacker.m_20186_() + attacker.m_20206_() * 0.5, attacker.m_20189_(),
            VoleurConfigLoader.getRiposteParticleCount(), 0.3, 0.3, 0.3, 0.1);
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        // The level follows the tier passed in, so below tier 2 this shows the chance configured
        // for level 0.
        int level = getSkillLevel(cardTier);
        double chance = VoleurConfigLoader.getRiposteChance(level);
        double dmgPercent = VoleurConfigLoader.getRiposteDamagePercent();
        int hits = VoleurConfigLoader.getRiposteMaxHits();
        // The chance is shown with one decimal (12.345 becomes 12.3) and the damage percent as a
        // whole number. String.format uses the default locale, so the decimal separator can be a
        // comma.
        return List.of(Component.m_237110_(
            "skill.aylelrpgleveling.voleur.riposte.desc",
            String.format("%.1f", chance),
            String.format("%.0f", dmgPercent),
            hits
        ));
    }
}
