package com.calnotia.aylelrpgleveling.classes.skill.paladin;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.PaladinConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.PaladinSkillTierTable;
import com.calnotia.aylelrpgleveling.cooldown.SkillCooldownManager;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientPaladinAngelicProtectionEffect;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Compétence passive du Paladin : <b>Protection Angélique</b>.
 *
 * <p>Déclenchement automatique par un
 * {@link LivingDamageEvent} de priorité {@code LOWEST}.</p>
 *
 * <p><b>Détection du coup mortel</b> : le montant de
 * {@link LivingDamageEvent#getAmount()} est comparé directement à
 * {@code player.m_21223_()} (HP courant avant le coup). Égal ou
 * supérieur = le coup aurait tué.</p>
 *
 * <p>Les dégâts sont annulés ({@code event.setAmount(0)}) et la vie du
 * joueur est fixée à un pourcentage de {@code maxHealth} (au moins 1 HP)
 * dépendant du niveau de compétence. Un cooldown est posé via
 * {@link SkillCooldownManager}.</p>
 *
 * <p>Effet joueur : message, sons et paquet
 * {@link PacketServerToClientPaladinAngelicProtectionEffect} envoyé via
 * {@link CalnotiaRPGNetworkChannel} au joueur et à ceux qui le suivent.</p>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class PaladinProtectionAngeliqueSkill implements IPassiveSkill {

    /**
     * The static damage handler below works without this instance.
     */
    public static final PaladinProtectionAngeliqueSkill INSTANCE = new PaladinProtectionAngeliqueSkill();

    public static final String ID = "paladin.protection_angelique";
    private static final String NAME = "skill.aylelrpgleveling.paladin.protection_angelique.name";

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
        // Palier de déblocage lu depuis PaladinSkillTierTable, comme
        // PaladinBenedictionLumiereSkill.
        return PaladinSkillTierTable.INSTANCE.getUnlockTier(ID);
    }

    @Override
    public int getSkillLevel(int cardTier) {
        return PaladinSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    // ─── Valeurs lues depuis PaladinConfigLoader ───

    /**
     * Pourcentage de {@code maxHealth} rendu pour le niveau de compétence
     * donné, lu depuis {@link PaladinConfigLoader}.
     */
    public static double getHealPercent(int skillLevel) {
        return PaladinConfigLoader.getProtectionHealPercent(skillLevel);
    }

    /**
     * {@code LOWEST} : s’exécute après les autres écouteurs de dégâts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Only server-side players are protected; other entities pass through untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Un cancel par un autre mod est respecté ; le cooldown reste intact.
        if (event.isCanceled()) return;

        // Seul un coup mortel déclenche la protection.
        if (event.getAmount() < player.m_21223_()) return;

        // Les dégâts portant ce tag ne sont pas interceptés.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;

        // Without the capability, the empty stack is used in place of a card.
        ItemStack card = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(PlayerRPGData::getEquippedCardStack).orElse(ItemStack.f_41583_);
        int skillLevel = ClassCardItem.getSkillLevel(card, ID);
        if (skillLevel <= 0) return;

        // This is checked after the level, so players without the skill never reach the cooldown.
        // While the cooldown runs, the lethal damage goes through.
        if (!SkillCooldownManager.isReady(player, ID)) return;

        // The cooldown starts only once every check has passed, so non-lethal hits, excluded
        // damage and cancelled events never consume it.
        SkillCooldownManager.start(player, ID, PaladinConfigLoader.getProtectionCooldownTicks());
        // The damage is zeroed rather than the event cancelled, so the event still completes, with
        // no damage.
        event.setAmount(0);

        // Never below 1, so the player survives even with a 0 percent config: 25 percent of 20
        // gives 5, and 2 percent of 20 gives 0.4, raised to 1.
        float healAmount = (float) Math.max(1.0, player.m_21233_() * getHealPercent(skillLevel) / 100.0);
        player.m_21153_(healAmount);

        player.m_213846_(Component.m_237115_("message.aylelrpgleveling.paladin.protection_angelique")
                .m_130940_(ChatFormatting.GOLD));

        // The message, sounds and packet only follow a protection that actually fired.
        playEffect(player);
    }

    private static void playEffect(ServerPlayer player) {
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 2.0f, 1.2f);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 1.6f);
        }
        // Effet visuel joué côté client, pour le joueur et ceux qui le suivent.
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new PacketServerToClientPaladinAngelicProtectionEffect(player.m_19879_()));
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        // Même formatage décimal que PaladinBenedictionLumiereSkill#format.
        String percent = PaladinBenedictionLumiereSkill.format(getHealPercent(getSkillLevel(cardTier)));
        // Integer division drops partial seconds: 900 ticks give 45 s, and 1210 ticks give 60 s,
        // shown as 1 minute. A cooldown of 0 is also shown in minutes, as 0.
        int cooldownSeconds = PaladinConfigLoader.getProtectionCooldownTicks() / 20;
        // Minutes si le cooldown est rond, sinon secondes.
        Component cooldown = cooldownSeconds % 60 == 0
                ? Component.m_237110_("skill.aylelrpgleveling.paladin.protection_angelique.minutes", cooldownSeconds / 60)
                : Component.m_237110_("skill.aylelrpgleveling.paladin.protection_angelique.seconds", cooldownSeconds);
        return List.of(Component.m_237110_("skill.aylelrpgleveling.paladin.protection_angelique.desc", percent, cooldown));
    }

    // ─── IPassiveSkill : aucun déclencheur propre ───────────────────────────
    // Tout le travail se fait dans l'@SubscribeEvent LivingDamageEvent statique.
    @Override
    public Class<? extends Event> getTriggerEventClass() {
        return Event.class;
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
        // no-op — la logique vit dans onLivingDamage (@SubscribeEvent static) ci-dessus.
    }
}
