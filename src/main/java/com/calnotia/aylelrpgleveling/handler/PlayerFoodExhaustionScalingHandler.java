package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.skill.adventurer.AdventurerResilienceSkill;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Réduit le drain vanilla de la barre de faim quand le joueur
 * possède un multiplier d'exhaustion < 1 (skill Adventurer "resilience").
 *
 * MÉCANIQUE : à chaque TickEvent.PlayerTickEvent (serveur), on lit l'exhaustion
 * courante du joueur. Si elle vient d'augmenter, on réduit la portion ajoutée
 * selon le multiplier, en tenant compte du drain naturel de vanilla
 * (qui retire 4 unités d'exhaustion pour consommer 1 point).
 *
 * Approximation volontaire : on ne contrôle pas le moment exact du drain
 * vanilla, mais sur la durée ce handler réduit la consommation totale de faim
 * selon le ratio du multiplier.
 *
 * State map indexée par UUID pour tracker l'exhaustion en cours entre ticks.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class PlayerFoodExhaustionScalingHandler {

    /** Seuil d'exhaustion vanilla au-delà duquel un point de faim est consommé. */
    private static final float VANILLA_DRAIN_THRESHOLD = 4.0f;

    private static final Map<UUID, Float> LAST_EXHAUSTION = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // In the END phase, this tick's vanilla exhaustion changes have already been applied.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        UUID id = player.m_20148_();
        FoodData food = player.m_36324_();
        float current = food.m_150380_();

        Float prev = LAST_EXHAUSTION.get(id);
        // The first tick after login only records a baseline and scales nothing.
        if (prev == null) {
            LAST_EXHAUSTION.put(id, current);
            return;
        }

        // On calcule la "marge" approximative avant la prochaine consommation
        // vanilla de faim (qui drop 1 point chaque fois exhaustion dépasse 4).
        float baseline = prev > 4.0f ? prev - 4.0f : prev;
        // If the previous value was above 4, vanilla has since removed 4, so the baseline is
        // lowered by 4. For example, prev 4.5 and current 0.8 give a baseline of 0.5 and 0.3
        // added.
        float addedYet = current - baseline;

        // A decrease, such as a vanilla drain the baseline did not predict, is simply taken as the
        // new baseline.
        if (addedYet <= 0.0f) {
            // Pas de drain ce tick (ou juste vanilla vient de consommer)
            LAST_EXHAUSTION.put(id, current);
            return;
        }

        float multiplier = getCachedMultiplier(player, id);
        // A multiplier of 1 means the skill is absent, so the gain is kept unscaled.
        if (multiplier >= 1.0f) {
            LAST_EXHAUSTION.put(id, current);
            return;
        }

        // Récupère uniquement la portion ajoutée et la scale
        float scaled = baseline + addedYet * multiplier;
        // With a baseline of 1.0, 0.4 added and a multiplier of 0.5, the result is 1.2. The scaled
        // value is stored so the next tick measures its gain from the written value.
        food.m_150378_(scaled);
        LAST_EXHAUSTION.put(id, scaled);
    }

    /** Cache du multiplier par joueur (évite le lookup capability chaque tick). */
    private static final Map<UUID, Float> CACHED_MULTIPLIER = new HashMap<>();
    private static final int MULTIPLIER_REFRESH_TICKS = 100; // 5 secondes
    private static final Map<UUID, Integer> LAST_REFRESH_TICK = new HashMap<>();

    private static float getCachedMultiplier(ServerPlayer player, UUID id) {
        int now = player.f_19797_;
        Integer lastRefresh = LAST_REFRESH_TICK.get(id);
        // The capability is read again at most once every 100 ticks. Card changes can take that
        // long to affect hunger.
        if (lastRefresh != null && now >= lastRefresh && now - lastRefresh < MULTIPLIER_REFRESH_TICKS) {
            Float cached = CACHED_MULTIPLIER.get(id);
            if (cached != null) return cached;
        }
        float fresh = computeMultiplier(player);
        LAST_REFRESH_TICK.put(id, now);
        CACHED_MULTIPLIER.put(id, fresh);
        return fresh;
    }

    private static float computeMultiplier(ServerPlayer player) {
        final float[] result = {1.0f};
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            ItemStack equippedCard = data.getEquippedCardStack();
            IClassCard classCard = ClassCardItem.getClassCard(equippedCard);
            if (classCard == null) return;
            int cardTier = ClassCardItem.getCardLevel(equippedCard);
            boolean hasSkill = classCard.getSkillsForTier(cardTier).stream()
                    .anyMatch(s -> s.getId().equals("adventurer.resilience"));
            if (!hasSkill) return;
            int skillLevel = AdventurerResilienceSkill.INSTANCE.getSkillLevel(cardTier);
            float mult = AdventurerResilienceSkill.getExhaustionMultiplier(skillLevel);
            // Values of 0 or less and above 1 are ignored, so the skill can neither stop hunger
            // entirely nor increase it.
            if (mult <= 0.0f || mult > 1.0f) return;
            result[0] = mult;
        });
        return result[0];
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // All three maps are cleared so a reconnect starts from a fresh baseline and multiplier.
        LAST_EXHAUSTION.remove(id);
        CACHED_MULTIPLIER.remove(id);
        LAST_REFRESH_TICK.remove(id);
    }
}
