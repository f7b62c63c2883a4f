package com.calnotia.aylelrpgleveling.classes.handler;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.datafixers.util.Pair;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Déguisement du Faceless : le joueur prend le nom, le skin et l'armure d'un joueur qu'il a déjà
 * rencontré.
 *
 * <p>Serveur : l'identité empruntée, sa réapparition chez les autres joueurs et la mémoire des
 * joueurs rencontrés (cibles possibles). Le déguisement prend fin à la déconnexion, à la mort ou
 * quand le joueur perd le trait Faceless.
 *
 * <p>Client : une fiche PLAYER_INFO « miroir » envoyée au seul porteur lui permet de se dessiner
 * lui-même sous l'identité empruntée (skin, modèle, armure) avec le renderer vanilla.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class FacelessDisguiseManager {

    /**
     * Déguisement actif d'un joueur : identité borrowée, fixée au démarrage.
     */
    public record Disguise(UUID ownerId, int entityId, UUID targetId,
                           String name, PropertyMap properties,
                           List<Pair<EquipmentSlot, ItemStack>> armor) {
    }

    /**
     * HEAD to FEET; this order indexes KnownAppearance.armor, the saved armor lists and
     * Disguise.armor.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Apparence connue d'un joueur : nom, textures, trait Faceless et armure portée. L'armure est
     * mémorisée sous forme de copies d'apparence ({@link #appearanceCopy}), sans noms personnalisés.
     */
    private static final class KnownAppearance {
        /**
         * Empty strings stand for unknown; an empty name makes the entry untargetable.
         */
        String name = "";
        String texturesValue = "";
        String texturesSignature = "";
        boolean faceless;
        /**
         * Four EMPTY slots, so a player with no recorded armor is imitated without armor.
         */
        final ItemStack[] armor = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    }

    /**
     * Apparences connues de chaque joueur déjà passé sur le serveur, pour pouvoir imiter un joueur
     * hors ligne. Alimentée à la connexion, à la déconnexion et au changement de métier.
     */
    private static final class KnownAppearances extends SavedData {
        private static final String DATA_NAME = "aylelrpgleveling_known_appearances";

        final Map<UUID, KnownAppearance> byPlayer = new HashMap<>();

        static KnownAppearances get(MinecraftServer server) {
            // Kept in the overworld's storage, so one table serves every dimension.
            return server.m_129783_().m_8895_().m_164861_(
                    KnownAppearances::load, KnownAppearances::new, DATA_NAME);
        }

        /** Mémorise (ou rafraîchit) l'apparence de ce joueur. */
        void remember(ServerPlayer player) {
            KnownAppearance entry = byPlayer.computeIfAbsent(player.m_20148_(), id -> new KnownAppearance());
            entry.name = player.m_36316_().getName();
            Property textures = texturesOf(player.m_36316_().getProperties());
            if (textures != null) {
                entry.texturesValue = textures.getValue();
                // A null signature is stored as an empty string; start() turns it back into null.
                entry.texturesSignature = textures.getSignature() == null ? "" : textures.getSignature();
            }
            entry.faceless = FacelessTraitPresenceFilter.hasFacelessTrait(player);
            for (int i = 0; i < ARMOR_SLOTS.length; i++) {
                // appearanceCopy drops custom names, so remembered armor never carries them.
                entry.armor[i] = appearanceCopy(player.m_6844_(ARMOR_SLOTS[i]));
            }
            // Marks the data so the server writes it at the next save.
            m_77762_();
        }

        static KnownAppearances load(CompoundTag tag) {
            KnownAppearances data = new KnownAppearances();
            ListTag list = tag.m_128437_("players", Tag.f_178203_);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // Entries without an id are skipped.
                if (!entry.m_128403_("id")) {
                    continue;
                }
                KnownAppearance known = new KnownAppearance();
                known.name = entry.m_128461_("name");
                known.texturesValue = entry.m_128461_("textures");
                known.texturesSignature = entry.m_128461_("signature");
                known.faceless = entry.m_128471_("faceless");
                ListTag armor = entry.m_128437_("armor", Tag.f_178203_);
                // Bounded by both 4 and the list length. Missing slots stay EMPTY and extra
                // entries are ignored. Index order is ARMOR_SLOTS order.
                for (int slot = 0; slot < ARMOR_SLOTS.length && slot < armor.size(); slot++) {
                    known.armor[slot] = ItemStack.m_41712_(armor.m_128728_(slot));
                }
                data.byPlayer.put(entry.m_128342_("id"), known);
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Map.Entry<UUID, KnownAppearance> entry : byPlayer.entrySet()) {
                KnownAppearance known = entry.getValue();
                CompoundTag out = new CompoundTag();
                out.m_128362_("id", entry.getKey());
                out.m_128359_("name", known.name);
                out.m_128359_("textures", known.texturesValue);
                out.m_128359_("signature", known.texturesSignature);
                out.m_128379_("faceless", known.faceless);
                ListTag armor = new ListTag();
                for (ItemStack piece : known.armor) {
                    // EMPTY stacks are saved too, so list positions stay aligned with ARMOR_SLOTS
                    // on load.
                    armor.add(piece.m_41739_(new CompoundTag()));
                }
                out.m_128365_("armor", armor);
                list.add(out);
            }
            tag.m_128365_("players", list);
            return tag;
        }
    }

    private static final String MET_KEY = "aylelrpgleveling_met_players";
    /** Garde-fou : nombre max de joueurs mémorisés par Faceless (les plus anciens sont oubliés). */
    private static final int MET_MAX = 2000;

    /** Déguisements actifs, par UUID du Faceless. Thread-safe. */
    private static final Map<UUID, Disguise> DISGUISES = new ConcurrentHashMap<>();

    /** Mêmes déguisements indexés par id d'entité. */
    private static final Map<Integer, Disguise> DISGUISES_BY_ENTITY = new ConcurrentHashMap<>();

    /** Mémoire : joueurs déjà vus par chaque Faceless (ordre d'ajout préservé pour l'éviction FIFO). */
    private static final Map<UUID, LinkedHashSet<UUID>> MET = new HashMap<>();

    /** Propriété du profil miroir qui transporte l'armure empruntée. */
    static final String SELF_ARMOR_PROPERTY = "aylelrpgleveling_disguise_armor";

    private static Field entityMapField;
    private static Method removePlayerMethod;
    private static Method updatePlayerMethod;
    private static boolean reflectionBroken;

    private FacelessDisguiseManager() {
    }

    /** Vrai si au moins un déguisement est actif. */
    static boolean anyDisguise() {
        return !DISGUISES.isEmpty();
    }

    /** Déguisement actif du joueur, ou {@code null} s'il est à visage nu. Thread-safe. */
    static Disguise disguiseOf(UUID ownerId) {
        if (ownerId == null || DISGUISES.isEmpty()) return null;
        return DISGUISES.get(ownerId);
    }

    static Disguise disguiseOfEntity(int entityId) {
        return DISGUISES_BY_ENTITY.isEmpty() ? null : DISGUISES_BY_ENTITY.get(entityId);
    }

    // ------------------------------------------------------------------ API publique

    /** Vrai si ce joueur porte actuellement le déguisement. */
    public static boolean isDisguised(Player player) {
        return player != null && disguiseOf(player.m_20148_()) != null;
    }

    /** Nom emprunté du déguisement, ou {@code null} s'il est à visage nu. */
    public static String getDisguiseName(Player player) {
        Disguise disguise = player == null ? null : disguiseOf(player.m_20148_());
        return disguise == null ? null : disguise.name();
    }

    /**
     * Identifiant synthétique de la fiche « miroir » envoyée au porteur du déguisement.
     * Déterministe par joueur.
     */
    public static UUID selfViewId(UUID ownerId) {
        // Derived only from the owner UUID, so the remove packet in sendSelfView always targets
        // the entry the add packet created.
        return UUID.nameUUIDFromBytes(("aylelrpgleveling:disguise:" + ownerId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Cibles d'imitation pour ce Faceless — joueurs déjà rencontrés, en ligne ou non, dans cet ordre :
     * <ol>
     *   <li>le joueur {@code preferredFirst} s'il est ciblable ;</li>
     *   <li>puis les autres joueurs <strong>en ligne</strong> ciblables ;</li>
     *   <li>puis les joueurs <strong>hors ligne</strong> ciblables (apparence connue).</li>
     * </ol>
     * Chaque groupe est trié du plus récent au plus ancien. Un joueur possédant le trait Faceless
     * n'est ciblable que s'il est allié du propriétaire. Limité à {@code max} (au moins 1).
     */
    public static List<CalnotiaRPGAPI.DisguiseCandidate> getCandidates(ServerPlayer player, UUID preferredFirst, int max) {
        List<CalnotiaRPGAPI.DisguiseCandidate> first = new ArrayList<>(1);
        List<CalnotiaRPGAPI.DisguiseCandidate> online = new ArrayList<>();
        List<CalnotiaRPGAPI.DisguiseCandidate> offline = new ArrayList<>();
        Set<UUID> allies = FacelessTraitPresenceFilter.computeAllies(player);
        List<UUID> met = new ArrayList<>(metOf(player));
        // Plus récent d'abord.
        for (int i = met.size() - 1; i >= 0; i--) {
            CalnotiaRPGAPI.DisguiseCandidate candidate = candidateOf(player, met.get(i), allies);
            if (candidate != null) {
                // A null preferredFirst never matches, so the first group stays empty.
                if (candidate.id().equals(preferredFirst)) first.add(candidate);
                else if (candidate.online()) online.add(candidate);
                else offline.add(candidate);
            }
        }
        List<CalnotiaRPGAPI.DisguiseCandidate> result = new ArrayList<>(first);
        result.addAll(online);
        result.addAll(offline);
        // max of 0 or less still returns one candidate. Example: 5 candidates with max 0 returns
        // 1.
        final int limit = Math.max(1, max);
        // subList is copied so the result does not hold a view of the larger list.
        return result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    /** Vrai si {@code targetId} est une cible d'imitation valable pour ce Faceless. */
    public static boolean canDisguiseAs(ServerPlayer player, UUID targetId) {
        // Both the met set and candidateOf must accept the target; allies are recomputed on every
        // call.
        return player != null && targetId != null
                && metOf(player).contains(targetId) && candidateOf(player, targetId, FacelessTraitPresenceFilter.computeAllies(player)) != null;
    }

    /**
     * Construit la candidate d'imitation pour {@code id}, ou {@code null} si elle n'est pas ciblable
     * (soi-même, Faceless non allié, apparence inconnue). En ligne : depuis le profil en direct. Hors
     * ligne : depuis {@link KnownAppearances}.
     */
    private static CalnotiaRPGAPI.DisguiseCandidate candidateOf(ServerPlayer player, UUID id, Set<UUID> allies) {
        // A player can never target themselves.
        if (id.equals(player.m_20148_())) return null;
        MinecraftServer server = player.f_8924_;
        ServerPlayer live = server.m_6846_().m_11259_(id);
        if (live != null) {
            // Only a Faceless target must be an ally; others need only be met.
            if (FacelessTraitPresenceFilter.hasFacelessTrait(live) && !allies.contains(id)) return null;
            Property textures = texturesOf(live.m_36316_().getProperties());
            return new CalnotiaRPGAPI.DisguiseCandidate(
                    id, live.m_36316_().getName(), true, textures == null ? "" : textures.getValue());
        }
        KnownAppearance known = KnownAppearances.get(server).byPlayer.get(id);
        // An entry with an empty name is not targetable.
        if (known == null || known.name.isEmpty()) return null;
        // Hors ligne : le trait Faceless se juge sur l'apparence mémorisée.
        if (known.faceless && !allies.contains(id)) return null;
        return new CalnotiaRPGAPI.DisguiseCandidate(id, known.name, false, known.texturesValue);
    }

    // ------------------------------------------------------------------ déguisement

    /**
     * Enfile le déguisement de {@code targetId} (en ligne OU hors ligne, déjà rencontré). L'identité
     * (skin, pseudo, armure portée) est figée, puis envoyée aux autres joueurs et au porteur.
     */
    public static boolean start(ServerPlayer player, UUID targetId) {
        if (!FacelessTraitPresenceFilter.hasFacelessTrait(player) || !canDisguiseAs(player, targetId)) return false;

        PropertyMap properties = new PropertyMap();
        ItemStack[] armor = new ItemStack[ARMOR_SLOTS.length];
        String name;

        ServerPlayer live = player.f_8924_.m_6846_().m_11259_(targetId);
        if (live != null) {
            name = live.m_36316_().getName();
            Property textures = texturesOf(live.m_36316_().getProperties());
            if (textures != null) properties.put("textures", textures);
            for (int i = 0; i < ARMOR_SLOTS.length; i++) {
                armor[i] = appearanceCopy(live.m_6844_(ARMOR_SLOTS[i]));
            }
        } else {
            KnownAppearance known = KnownAppearances.get(player.f_8924_).byPlayer.get(targetId);
            // Without a recorded appearance, start fails before any state changes.
            if (known == null) return false;
            name = known.name;
            // No recorded textures means no textures property is added.
            if (!known.texturesValue.isEmpty()) {
                properties.put("textures", new Property(
                        "textures", known.texturesValue,
                        known.texturesSignature.isEmpty() ? null : known.texturesSignature));
            }
            for (int i = 0; i < ARMOR_SLOTS.length; i++) {
                armor[i] = known.armor[i].m_41777_();
            }
        }

        List<Pair<EquipmentSlot, ItemStack>> pairs = new ArrayList<>(ARMOR_SLOTS.length);
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            pairs.add(Pair.of(ARMOR_SLOTS[i], armor[i]));
        }
        Disguise disguise = new Disguise(player.m_20148_(), player.m_19879_(), targetId,
                name, properties, List.copyOf(pairs));
        // Put into DISGUISES first, then clear the previous entity id before inserting the new
        // one. With the same entity id, reversing the last two steps would delete the entry just
        // added.
        Disguise previous = DISGUISES.put(player.m_20148_(), disguise);
        if (previous != null) DISGUISES_BY_ENTITY.remove(previous.entityId());
        DISGUISES_BY_ENTITY.put(disguise.entityId(), disguise);
        // Réapparition chez les autres joueurs, puis fiche miroir chez le porteur.
        refreshForAllViewers(player, true);
        sendSelfView(player, disguise);
        return true;
    }

    /** Met fin au déguisement et répare l'apparence chez les autres joueurs (et en soi-même). */
    public static void end(ServerPlayer player) {
        end(player, true);
    }

    /**
     * Met fin au déguisement. {@code repair} faux, seule la fiche PLAYER_INFO est renvoyée aux autres
     * joueurs, sans aller-retour de l'entité.
     */
    static void end(ServerPlayer player, boolean repair) {
        Disguise removed = DISGUISES.remove(player.m_20148_());
        if (removed == null) return;
        DISGUISES_BY_ENTITY.remove(removed.entityId());
        refreshForAllViewers(player, repair);
        sendSelfView(player, null);
    }

    /**
     * Renvoie l'apparence de {@code subject} à tous les autres joueurs concernés par le filtre :
     * aller-retour complet de l'entité si {@code repair}, sinon la seule fiche PLAYER_INFO.
     */
    private static void refreshForAllViewers(ServerPlayer subject, boolean repair) {
        for (ServerPlayer viewer : subject.f_8924_.m_6846_().m_11314_()) {
            // The subject itself is skipped; the owner sees itself through the mirror entry
            // instead.
            if (viewer == subject || !FacelessTraitPresenceFilter.isHiddenFrom(viewer, subject.m_20148_())) continue;
            if (repair) refreshAppearance(viewer, subject);
            else FacelessTraitPresenceFilter.resendPlayerInfo(viewer, subject);
        }
    }

    /**
     * Renvoie la fiche PLAYER_INFO de {@code subject} à {@code viewer}, puis, s'ils sont dans le même
     * monde, retire et ré-ajoute l'entité chez ce viewer pour que le nouveau skin soit appliqué.
     */
    static void refreshAppearance(ServerPlayer viewer, ServerPlayer subject) {
        FacelessTraitPresenceFilter.resendPlayerInfo(viewer, subject);
        // The entity round-trip (remove/re-add) only applies when both players are on the same level.
        if (viewer.m_9236_() != subject.m_9236_()) return;
        // Null when reflection already failed or the subject is not tracked. The viewer then only
        // gets the resent PLAYER_INFO, and the new skin shows at the next spawn.
        Object tracked = trackedEntityOf(subject);
        if (tracked == null) return;
        try {
            // Both methods are looked up once, on the class of the first tracked object, and
            // cached together.
            if (removePlayerMethod == null) {
                // m_140485_ = removePlayer, m_140497_ = updatePlayer du suivi d'entité.
                removePlayerMethod = ObfuscationReflectionHelper.findMethod(
                        tracked.getClass(), "m_140485_", ServerPlayer.class);
                updatePlayerMethod = ObfuscationReflectionHelper.findMethod(
                        tracked.getClass(), "m_140497_", ServerPlayer.class);
            }
            // Remove, then update: the removal despawns the subject for this viewer, and the
            // update spawns it again with the new profile if it is still in range.
            removePlayerMethod.invoke(tracked, viewer);
            updatePlayerMethod.invoke(tracked, viewer);
        } catch (Throwable t) {
            // Any failure turns off the entity round trip for the rest of the run, through
            // trackedEntityOf.
            reflectionBroken(t);
        }
    }

    private static Object trackedEntityOf(ServerPlayer player) {
        if (reflectionBroken) return null;
        try {
            if (entityMapField == null) {
                entityMapField = ObfuscationReflectionHelper.findField(ChunkMap.class, "f_140150_");
            }
            // The field read here is cast to an Int2ObjectMap keyed by entity id.
            Int2ObjectMap<?> map = (Int2ObjectMap<?>) entityMapField.get(player.m_284548_().m_7726_().f_8325_);
            return map.get(player.m_19879_());
        } catch (Throwable t) {
            reflectionBroken(t);
            return null;
        }
    }

    private static void reflectionBroken(Throwable t) {
        if (reflectionBroken) return;
        reflectionBroken = true;
        CalnotiaRPGLevelingMod.LOGGER.error(
                "[Déguisement] Impossible de faire réapparaître un joueur : son skin changera à la prochaine apparition", t);
    }

    // --- Miroir client : le joueur apparaît à soi-même sous son identité empaillée -------------

    /**
     * Envoie au seul porteur la fiche PLAYER_INFO « miroir » sous {@link #selfViewId} : pseudo,
     * textures et armure (propriété {@link #SELF_ARMOR_PROPERTY}) du joueur imité, non listée.
     * {@code disguise} nul retire cette fiche.
     */
    private static void sendSelfView(ServerPlayer owner, Disguise disguise) {
        UUID mirror = selfViewId(owner.m_20148_());
        if (disguise == null) {
            owner.f_8906_.m_9829_(new ClientboundPlayerInfoRemovePacket(List.of(mirror)));
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions = EnumSet.of(
                    ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED);
            // Entry fields must follow the action order: ADD_PLAYER writes name and properties,
            // then UPDATE_LISTED writes the boolean.
            buf.writeEnumSet(actions, ClientboundPlayerInfoUpdatePacket.Action.class);
            // Exactly one entry, the mirror UUID.
            buf.m_130130_(1);
            buf.m_130077_(mirror);
            // Max length 16. A longer borrowed name makes writeUtf throw.
            buf.m_130072_(disguise.name(), 16);
            PropertyMap mirrorProperties = new PropertyMap();
            // The armor property is added to a copy, so disguise.properties() keeps only what
            // start() put there.
            mirrorProperties.putAll(disguise.properties());
            mirrorProperties.put(SELF_ARMOR_PROPERTY,
                    new Property(SELF_ARMOR_PROPERTY, encodeArmor(disguise)));
            buf.writeGameProfileProperties(mirrorProperties);
            // UPDATE_LISTED : la fiche miroir n'apparaît pas dans la liste des joueurs.
            buf.writeBoolean(false);
            owner.f_8906_.m_9829_(new ClientboundPlayerInfoUpdatePacket(buf));
        } finally {
            // The packet is built from the buffer before this release, so releasing afterwards is
            // required to avoid leaking it.
            buf.release();
        }
    }

    /** Armure empruntée sérialisée en SNBT, une entrée par emplacement non vide. */
    private static String encodeArmor(Disguise disguise) {
        CompoundTag root = new CompoundTag();
        for (Pair<EquipmentSlot, ItemStack> pair : disguise.armor()) {
            if (pair.getSecond().m_41619_()) continue;
            // Keyed by slot name. Empty slots are omitted, and the decoder leaves them EMPTY.
            root.m_128365_(pair.getFirst().m_20751_(), pair.getSecond().m_41739_(new CompoundTag()));
        }
        return root.toString();
    }

    // ------------------------------------------------------------------- événements

    /** Le Faceless mémorise les joueurs qu'il commence à voir. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only a server player tracking another server player counts; tracking oneself is ignored.
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (!(event.getTarget() instanceof ServerPlayer seen) || seen == viewer) return;
        LinkedHashSet<UUID> met = metOf(viewer);
        // add() on an existing element keeps its old position, hence remove first, so a re-seen
        // player moves to the newest end.
        met.remove(seen.m_20148_()); // re-toucher un joueur le ramène « récent »
        met.add(seen.m_20148_());
        // Each call adds at most one entry, so dropping the single oldest head is enough. Example:
        // the 2001st player evicts the first one met.
        if (met.size() > MET_MAX) {
            Iterator<UUID> oldest = met.iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /** Mémorise l'apparence de chaque joueur qui rejoint. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            KnownAppearances.get(player.f_8924_).remember(player);
        }
    }

    /** Quitter la partie met fin au déguisement et persiste la mémoire du Faceless. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // No refresh and no mirror removal here, since the player is leaving.
        Disguise removed = DISGUISES.remove(player.m_20148_());
        if (removed != null) DISGUISES_BY_ENTITY.remove(removed.entityId());
        // Re-mémorise son apparence (skin/nom/armure les plus récents) avant qu'il ne parte hors ligne.
        KnownAppearances.get(player.f_8924_).remember(player);
        // Written before the in-memory set is dropped, otherwise the session's additions would be
        // lost.
        writeMet(player);
        MET.remove(player.m_20148_());
    }

    /** Écrit la mémoire du Faceless dans ses données persistantes à chaque sauvegarde du joueur. */
    @SubscribeEvent
    public static void onPlayerSaved(PlayerEvent.SaveToFile event) {
        // Only players whose memory was loaded this session have anything to write.
        if (event.getEntity() instanceof ServerPlayer player && MET.containsKey(player.m_20148_())) {
            writeMet(player);
        }
    }

    /**
     * LOWEST priority with canceled events not received: this runs after other listeners and never
     * for a death another listener cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (DISGUISES.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // repair false: only PLAYER_INFO is resent, with no entity round trip for a dying player.
        end(player, false);
    }

    /** Changer de métier sans garder le trait Faceless met fin au déguisement. */
    static void onClassChanged(ServerPlayer player) {
        // Here only the mirror is removed. Other viewers get no refresh, unlike end().
        if (!FacelessTraitPresenceFilter.hasFacelessTrait(player)) {
            Disguise removed = DISGUISES.remove(player.m_20148_());
            if (removed != null) {
                DISGUISES_BY_ENTITY.remove(removed.entityId());
                sendSelfView(player, null);
            }
        }
        // Rafraîchit son apparence mémorisée (indicateur « faceless » à jour).
        KnownAppearances.get(player.f_8924_).remember(player);
    }

    // ------------------------------------------------------------------------------ mémoire

    private static LinkedHashSet<UUID> metOf(ServerPlayer player) {
        return MET.computeIfAbsent(player.m_20148_(), id -> {
            LinkedHashSet<UUID> set = new LinkedHashSet<>();
            long[] packed = player.getPersistentData().m_128469_("PlayerPersisted").m_128467_(MET_KEY);
            // Two longs per UUID (most, then least significant bits). A missing tag gives an empty
            // array, so an empty set. Example: 6 longs give 3 UUIDs; a 7th, unpaired long is
            // ignored.
            for (int i = 0; i + 1 < packed.length; i += 2) {
                set.add(new UUID(packed[i], packed[i + 1]));
            }
            return set;
        });
    }

    private static void writeMet(ServerPlayer player) {
        LinkedHashSet<UUID> met = MET.get(player.m_20148_());
        // Without this guard, a memory never loaded would overwrite the saved one with an empty
        // array.
        if (met == null) return; // jamais chargée dans cette session : rien à modifier
        // Insertion order is kept, so the oldest-first order and FIFO eviction survive a reload.
        // Example: 3 met players give 6 longs.
        long[] packed = new long[met.size() * 2];
        int i = 0;
        for (UUID id : met) {
            packed[i++] = id.getMostSignificantBits();
            packed[i++] = id.getLeastSignificantBits();
        }
        CompoundTag data = player.getPersistentData();
        // When the key is absent, the compound returned is not stored in data, so it is put back
        // explicitly.
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        persisted.m_128388_(MET_KEY, packed);
        data.m_128365_("PlayerPersisted", persisted);
    }

    // ------------------------------------------------------------------------ helpers texture

    private static Property texturesOf(PropertyMap properties) {
        // Returns the first textures property, or null when there is none.
        for (Property property : properties.get("textures")) {
            return property;
        }
        return null;
    }

    /**
     * Copie d'apparence d'un stack d'armure : type + trims + enchantements + CustomModelData +
     * teinte, sans noms personnalisés.
     */
    private static ItemStack appearanceCopy(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return ItemStack.f_41583_;
        // A fresh stack of count 1 with none of the source's other tag data.
        ItemStack copy = new ItemStack(stack.m_41720_());
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return copy;
        CompoundTag out = new CompoundTag();
        for (String key : APPEARANCE_KEYS) {
            Tag value = tag.m_128423_(key);
            if (value != null) out.m_128365_(key, value.m_6426_());
        }
        // Only the dye color is kept from display; name and lore are dropped.
        CompoundTag display = tag.m_128469_("display");
        if (display.m_128441_("color")) {
            CompoundTag color = new CompoundTag();
            color.m_128405_("color", display.m_128451_("color"));
            out.m_128365_("display", color);
        }
        // A stack with none of these keys gets no tag at all. Example: a plain iron helmet copies
        // as a bare iron helmet.
        if (!out.m_128456_()) copy.m_41751_(out);
        return copy;
    }

    private static final String[] APPEARANCE_KEYS = {"Trim", "Enchantments", "CustomModelData"};

    /** Renderers « miroir » côté client, un par modèle (bras fins/épais). */
    @Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ClientSelfViewRenderers {
        static PlayerRenderer wide;
        static PlayerRenderer slim;

        private ClientSelfViewRenderers() {
        }

        @SubscribeEvent
        public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
            // Both variants are rebuilt whenever layers are added, replacing any earlier
            // instances.
            wide = new MirrorSkinPlayerRenderer(event.getContext(), false);
            slim = new MirrorSkinPlayerRenderer(event.getContext(), true);
        }
    }

    /**
     * Renderer dédié au « miroir » : utilise le skin de la fiche miroir et garde le reste
     * d'{@link PlayerRenderer}. Chaque renderer étant figé sur son modèle (bras fins/épais), deux
     * instances existent.
     */
    static final class MirrorSkinPlayerRenderer extends PlayerRenderer {

        MirrorSkinPlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
            super(context, slim);
        }

        @Override
        public ResourceLocation m_5478_(AbstractClientPlayer player) {
            PlayerInfo mirror = ClientSelfView.mirrorInfo();
            // Without a mirror entry, the normal skin of the rendered player is used.
            return mirror != null ? mirror.m_105337_() : super.m_5478_(player);
        }
    }

    /**
     * Côté client : quand une fiche miroir existe, le joueur local se dessine (corps et bras) sous
     * l'identité empruntée — skin, modèle et armure du joueur imité — avec le renderer vanilla.
     */
    @Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
    public static final class ClientSelfView {

        /** Garde-fou contre la ré-entrée : le rendu relance les événements de rendu. */
        private static boolean rendering;
        /** Cache du décodage de l'armure empruntée, recalculé quand son texte change. */
        private static String cachedArmorText;
        private static ItemStack[] cachedArmor;

        private ClientSelfView() {
        }

        /** La fiche miroir locale sous {@link #selfViewId}, ou {@code null} si elle n'a pas été annoncée. */
        static PlayerInfo mirrorInfo() {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.m_91403_() == null) return null;
            // Null until the server has sent the mirror entry, and again after it is removed.
            return mc.m_91403_().m_104949_(selfViewId(mc.f_91074_.m_20148_()));
        }

        /** Le renderer correspondant au modèle annoncé par la fiche miroir ("slim" ou non). */
        private static PlayerRenderer rendererFor(PlayerInfo mirror) {
            // Any model other than "slim" uses the wide renderer. Both are null before AddLayers,
            // which callers check.
            return "slim".equals(mirror.m_105336_())
                    ? ClientSelfViewRenderers.slim : ClientSelfViewRenderers.wide;
        }

        /** Remplace le rendu du joueur local par celui du joueur imité. */
        @SubscribeEvent
        public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
            // renderer.render fires RenderPlayerEvent again; the flag lets that inner event reach
            // vanilla handling instead of recursing.
            if (rendering) return;
            Minecraft mc = Minecraft.m_91087_();
            if (event.getEntity() != mc.f_91074_) return;

            PlayerInfo mirror = mirrorInfo();
            if (mirror == null) return;
            PlayerRenderer renderer = rendererFor(mirror);
            if (renderer == null) return;

            // Vanilla rendering of the local player is skipped; the mirror renderer draws it
            // instead.
            event.setCanceled(true);
            AbstractClientPlayer player = mc.f_91074_;
            float yaw = Mth.m_14179_(event.getPartialTick(), player.f_19859_, player.m_146908_());
            // L'armure empruntée remplace temporairement l'armure portée, restaurée après le rendu.
            NonNullList<ItemStack> worn = player.m_150109_().f_35975_;
            ItemStack[] borrowed = borrowedArmor(mirror);
            ItemStack[] own = new ItemStack[worn.size()];
            for (int i = 0; i < own.length; i++) {
                own[i] = worn.get(i);
                if (borrowed != null) worn.set(i, borrowed[i]);
            }
            rendering = true;
            try {
                renderer.m_7392_(player, yaw, event.getPartialTick(),
                        event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            } finally {
                rendering = false;
                for (int i = 0; i < own.length; i++) worn.set(i, own[i]);
            }
        }

        /** Armure empruntée embarquée dans la fiche miroir, décodée puis mise en cache ; {@code null}
         *  si aucune n'y est embarquée. */
        private static ItemStack[] borrowedArmor(PlayerInfo mirror) {
            Property property = null;
            for (Property p : mirror.m_105312_().getProperties().get(SELF_ARMOR_PROPERTY)) {
                property = p;
                break;
            }
            if (property == null) return null;
            String text = property.getValue();
            // Same text returns the same cached array, so no stacks are rebuilt per frame.
            if (text.equals(cachedArmorText)) return cachedArmor;
            ItemStack[] armor = new ItemStack[ARMOR_SLOTS.length];
            Arrays.fill(armor, ItemStack.f_41583_);
            try {
                CompoundTag root = TagParser.m_129359_(text);
                for (EquipmentSlot slot : ARMOR_SLOTS) {
                    if (root.m_128425_(slot.m_20751_(), Tag.f_178203_)) {
                        // Uses slot.getIndex(), which is the order of the inventory armor list
                        // (FEET 0 to HEAD 3). This is not the ARMOR_SLOTS order.
                        armor[slot.m_20749_()] = ItemStack.m_41712_(root.m_128469_(slot.m_20751_()));
                    }
                }
            } catch (Exception ignored) {
                // Armure illisible : on dessine le joueur imité sans armure.
            }
            // A parse failure is cached too, as four EMPTY stacks, so the same bad text is not
            // parsed again every frame.
            cachedArmorText = text;
            cachedArmor = armor;
            return armor;
        }

        /** Remplace le rendu de la main à la première personne par celui du joueur imité. */
        @SubscribeEvent
        public static void onRenderArm(RenderArmEvent event) {
            if (rendering) return;
            PlayerInfo mirror = mirrorInfo();
            if (mirror == null) return;
            PlayerRenderer renderer = rendererFor(mirror);
            if (renderer == null) return;

            // The vanilla hand is skipped and the borrowed model's hand is drawn.
            event.setCanceled(true);
            rendering = true;
            try {
                if (event.getArm() == HumanoidArm.RIGHT) {
                    renderer.m_117770_(event.getPoseStack(), event.getMultiBufferSource(),
                            event.getPackedLight(), event.getPlayer());
                } else {
                    renderer.m_117813_(event.getPoseStack(), event.getMultiBufferSource(),
                            event.getPackedLight(), event.getPlayer());
                }
            } finally {
                rendering = false;
            }
        }
    }
}
