package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;
import com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Réagit à l'{@link LivingEquipmentChangeEvent} des joueurs :
 * <ul>
 *   <li>un objet RPG équipé ou retiré fait recalculer les modificateurs d'attributs du joueur,
 *       puis resynchronise ses données côté client ;</li>
 *   <li>si le joueur met une pièce dont le niveau requis dépasse le sien, il reçoit un message
 *       en chat ; en combat, un <b>rappel en chat</b> liste les pièces trop hautes, au plus une
 *       fois toutes les 10 minutes par joueur.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class PlayerRPGItemEquipHandler {

    /** Délai minimum entre deux rappels en chat, par joueur (10 minutes). */
    private static final long REMINDER_COOLDOWN_MS = 10 * 60 * 1000L;

    /**
     * Délai minimum entre deux messages de refus en chat, par joueur et par slot.
     */
    private static final long EQUIP_MESSAGE_COOLDOWN_MS = 30_000L;

    /**
     * Cooldown de rappel par joueur (purgé à la déconnexion).
     */
    private static final Map<UUID, Long> LAST_PLAYER_REMINDER = new ConcurrentHashMap<>();
    /**
     * Cooldown de rappel pour les compagnons, par propriétaire.
     */
    private static final Map<UUID, Long> LAST_PET_REMINDER = new ConcurrentHashMap<>();
    /**
     * Dernier refus en chat par joueur, un cooldown par slot de pièce.
     */
    private static final Map<UUID, long[]> LAST_EQUIP_MESSAGE = new ConcurrentHashMap<>();

    // ===== Changement d'équipement (joueur) =====

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Only ServerPlayer entities continue, so companions wearing gear never trigger a
        // recalculation or a warning here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Stats are reapplied before the level warning, so a piece that is too high still updates
        // attributes; the warning only informs.
        onWornItemChanged(player, event.getFrom(), event.getTo());
        warnIfEquippedPieceTooHigh(player, event.getSlot(), event.getTo());
    }

    /**
     * Rafraîchit les bonus de set, puis, si l'ancienne ou la nouvelle pièce porte des stats RPG,
     * réapplique les modificateurs d'attributs et resynchronise le client.
     */
    public static void onWornItemChanged(ServerPlayer player, ItemStack from, ItemStack to) {
        // Set bonuses are refreshed before the RPG-stats check, so every equipment change updates
        // them, even for items without RPG stats.
        PlayerEquipmentSetBonusTracker.refresh(player);

        // If neither the old nor the new piece carries RPG stats, modifiers and client data are
        // left as they are.
        if (!RPGItemNBTHelper.hasRPGStats(from) && !RPGItemNBTHelper.hasRPGStats(to)) return;

        // If the capability is absent, no modifiers are reapplied, but the client sync below still
        // runs.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data ->
                PlayerStatPointSpender.applyAttributeModifiers(player, data));
        // Les max de jauge ont pu bouger : resync du client.
        PlayerRPGLevelManager.syncPlayerDataToClient(player);
    }

    /**
     * Si le joueur vient d'enfiler une pièce au-dessus de son niveau, on le prévient en rouge.
     * Le cooldown est par slot.
     */
    private static void warnIfEquippedPieceTooHigh(ServerPlayer player, EquipmentSlot slot, ItemStack to) {
        // No message when `to` is null, when the wearer meets the requirement, or when the
        // `m_41619_` check on `to` holds.
        if (to == null || to.m_41619_() || WornItemStatRules.meetsLevelRequirement(player, to)) return;

        long now = System.currentTimeMillis();
        // There is one array per player, indexed by slot ordinal, so each slot has its own
        // cooldown. Entries start at 0, so the first refusal in a slot always passes.
        long[] last = LAST_EQUIP_MESSAGE.computeIfAbsent(player.m_20148_(),
                id -> new long[EquipmentSlot.values().length]);
        // Example: a refusal at t=0 in HEAD is repeated at t=20 000 ms and stays silent; at t=30
        // 000 ms it is sent again. Other slots are unaffected.
        if (now - last[slot.ordinal()] < EQUIP_MESSAGE_COOLDOWN_MS) return;
        last[slot.ordinal()] = now;

        player.m_213846_(Component.m_237110_(
                        "chat.aylelrpgleveling.required_level.equipped",
                        to.m_41786_(), WornItemStatRules.requiredLevel(to))
                .m_130940_(ChatFormatting.RED));
    }

    // ===== Combat : rappel de limitation =====

    /**
     * Quand une entité est blessée, la victime et l'attaquant (joueur ou compagnon) sont
     * vérifiés : si une pièce portée dépasse le niveau, le joueur concerné est prévenu en
     * rouge, au plus une fois toutes les 10 minutes.
     */
    @SubscribeEvent
    public static void onCombatRemindTooHighGear(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // If this returns, the attacker is not checked either, because both checks depend on the
        // victim's level.
        if (victim.m_9236_().m_5776_()) return;
        remindTooHighGear(victim);
        // Self-inflicted damage checks the entity only once.
        if (event.getSource().m_7639_() instanceof LivingEntity attacker && attacker != victim) {
            remindTooHighGear(attacker);
        }
    }

    private static void remindTooHighGear(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            long now = System.currentTimeMillis();
            // The cooldown is stamped before the list is built, so a player with nothing too high
            // still waits 10 minutes. A too-high piece put on during that window gets no combat
            // reminder until it ends.
            Long last = LAST_PLAYER_REMINDER.get(player.m_20148_());
            if (last != null && now - last < REMINDER_COOLDOWN_MS) return;
            LAST_PLAYER_REMINDER.put(player.m_20148_(), now);

            MutableComponent list = tooHighPiecesOfPlayer(player);
            if (list != null) {
                player.m_213846_(Component.m_237110_(
                                "chat.aylelrpgleveling.required_level.reminder", list)
                        .m_130940_(ChatFormatting.RED));
            }
            return;
        }

        // Compagnon : ses pièces sont jugées à son propre niveau, le rappel va au propriétaire.
        ItemStack[] worn = WornItemStatRules.virtualWornItems(entity);
        // Entities without a virtual equipment array, including every non-player that is not a
        // companion, are not checked.
        if (worn == null) return;
        ServerPlayer owner = MobKillGrantsPlayerXPHandler.findCompanionOwner(entity);
        if (owner == null) return;

        // This cooldown is keyed by owner, so all companions of one owner share a single 10-minute
        // window. Only the first companion hurt in that window is reported.
        long now = System.currentTimeMillis();
        Long last = LAST_PET_REMINDER.get(owner.m_20148_());
        if (last != null && now - last < REMINDER_COOLDOWN_MS) return;
        LAST_PET_REMINDER.put(owner.m_20148_(), now);

        int petLevel = WornItemStatRules.wearerLevel(entity);
        MutableComponent list = null;
        // Exactly six virtual slots, 0 to 5, are read through pieceAt.
        for (int slot = 0; slot < 6; slot++) {
            list = appendIfTooHigh(list, WornItemStatRules.pieceAt(worn, slot), petLevel);
        }
        if (list != null) {
            owner.m_213846_(Component.m_237110_(
                            "chat.aylelrpgleveling.required_level.pet_reminder",
                            entity.m_5446_(), list)
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * Pièces au-dessus du niveau du joueur (slots d'armure/offhand + slot d'arme),
     * jointes en composant, ou null s'il ne porte rien qui dépasse. Un joueur en créatif/
     * spectateur n'est pas vérifié.
     */
    private static MutableComponent tooHighPiecesOfPlayer(ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) return null;
        int level = WornItemStatRules.wearerLevel(player);
        MutableComponent list = null;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFFHAND}) {
            list = appendIfTooHigh(list, player.m_6844_(slot), level);
        }
        // Objet du slot d'arme, lu sans tenir compte du niveau.
        ItemStack mainHand = PlayerResourceFullRestorer.getWeaponSlotItemIgnoringLevel(player);
        list = appendIfTooHigh(list, mainHand, level);
        // Si la sélection n'est pas le premier slot de la hotbar, l'objet en main est aussi vérifié.
        if (player.m_150109_().f_35977_ != 0) {
            list = appendIfTooHigh(list, player.m_21205_(), level);
        }
        return list;
    }

    private static MutableComponent appendIfTooHigh(MutableComponent list, ItemStack piece, int level) {
        int required = WornItemStatRules.requiredLevel(piece);
        // A required level of 1 or less never counts. Example: required 5 is listed at level 4 but
        // not at level 5.
        if (required <= 1 || level >= required) return list;
        MutableComponent entry = Component.m_237110_(
                "chat.aylelrpgleveling.required_level.piece",
                piece.m_41786_(), required);
        // The first entry starts the list and later entries are joined with ", ".
        return list == null ? entry
                : list.m_7220_(Component.m_237113_(", ")).m_7220_(entry);
    }

    /**
     * Déconnexion : on oublie les cooldowns du joueur.
     */
    @SubscribeEvent
    public static void onLogoutForgetReminders(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // Clearing all three maps keeps them from growing with every player who has ever joined. A
        // player who reconnects can be messaged again immediately.
        LAST_PLAYER_REMINDER.remove(id);
        LAST_PET_REMINDER.remove(id);
        LAST_EQUIP_MESSAGE.remove(id);
    }
}
