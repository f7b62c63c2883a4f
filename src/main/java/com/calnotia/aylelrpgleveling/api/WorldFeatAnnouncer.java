package com.calnotia.aylelrpgleveling.api;

import com.calnotia.aylelrpgleveling.config.WorldFeatConfigLoader;
import com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Broadcasts a world achievement ("feat") as a chat line, with an optional sound, to every online
 * player who receives the feat's announcement group.
 */
public final class WorldFeatAnnouncer {
    /** Bold gold banner leading every feat line. */
    private static final String HEADER_KEY = "chat.aylelrpgleveling.feat.header";

    /** Announcement group for Pantheon feats. */
    public static final String GROUP_PANTHEON = "pantheon";

    /** Announcement group for world feats. */
    public static final String GROUP_WORLD_FEATS = "world_feats";

    private WorldFeatAnnouncer() {}

    /**
     * Announce a feat with no author to every online player receiving {@code group}.
     *
     * @param body the achievement text
     */
    public static void announce(MinecraftServer server, String featId, String group, Component body) {
        // With no author, the faceless check below is skipped.
        announce(server, featId, group, body, null);
    }

    /**
     * Announce a feat a player did to every online player receiving {@code group}. Nothing is
     * sent while the feat's announcement is disabled in the config.
     *
     * @param authorUuid the player the feat is about; when that player is faceless and does not
     *                   receive {@code group}, nothing is broadcast
     */
    public static void announce(MinecraftServer server, String featId, String group,
                                Component body, UUID authorUuid) {
        if (server == null || body == null) return;
        if (group == null || group.isEmpty()) return;
        if (!WorldFeatConfigLoader.isAnnouncementEnabled(featId)) return;
        // Faceless authors who have not opted in keep their feats out of chat.
        if (authorUuid != null) {
            // For an online author this applies the faceless opt-in rule; for an offline author,
            // only the opt-out list.
            boolean authorOptedIn = isReceivingAnnouncements(server, group, authorUuid);
            if (!authorOptedIn && CalnotiaRPGAPI.isFaceless(server.m_6846_().m_11259_(authorUuid))) return;
        }

        // The message is built once and sent to every receiver: the header, a space, then the
        // body.
        MutableComponent message = Component.m_237119_();
        message.m_7220_(Component.m_237115_(HEADER_KEY)
            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        message.m_7220_(Component.m_237113_(" "));
        // The body is copied before coloring, so the caller's component keeps its own style.
        message.m_7220_(body.m_6881_().m_130940_(ChatFormatting.YELLOW));

        // The sound and its settings are resolved once, before the receiver loop.
        SoundEvent sound = resolveAnnouncementSound();
        float vol = WorldFeatConfigLoader.getSoundVolume();
        float pit = WorldFeatConfigLoader.getSoundPitch();
        WorldFeatSavedData registry = WorldFeatSavedData.get(server);
        for (ServerPlayer receiver : server.m_6846_().m_11314_()) {
            // Each receiver is checked against the group on its own, with the same rule as
            // isReceivingAnnouncements.
            if (!isReceiving(registry, group, receiver)) continue;
            receiver.m_213846_(message);
            if (sound != null) receiver.m_6330_(sound, SoundSource.PLAYERS, vol, pit);
        }
    }

    /**
     * Configured feat sound, resolved per broadcast. {@code null} when the sound is disabled or the
     * id is invalid or unknown.
     */
    private static SoundEvent resolveAnnouncementSound() {
        if (!WorldFeatConfigLoader.isSoundEnabled()) return null;
        // An unparsable id yields null here and ends in no sound.
        ResourceLocation id = ResourceLocation.m_135820_(WorldFeatConfigLoader.getSoundId());
        // Ids not in the registry give null instead of whatever getValue returns for them.
        if (id == null || !ForgeRegistries.SOUND_EVENTS.containsKey(id)) return null;
        return ForgeRegistries.SOUND_EVENTS.getValue(id);
    }

    /**
     * Resolve a player uuid to the name stored in the player name directory, falling back to the
     * uuid string when no name is known, or to an empty string for a null uuid.
     */
    public static String resolvePlayerName(MinecraftServer server, UUID playerUuid) {
        if (playerUuid == null) return "";
        if (server != null) {
            String name = PlayerNameDirectoryData.get(server).getPlayerName(playerUuid);
            if (name != null) return name;
        }
        return playerUuid.toString();
    }

    /**
     * Whether this player receives feats of {@code group}. Faceless players receive them only while
     * opted in, everyone else unless opted out. True when the server or uuid is null.
     */
    public static boolean isReceivingAnnouncements(MinecraftServer server, String group, UUID playerUuid) {
        // With no server or uuid, the player counts as receiving.
        if (server == null || playerUuid == null) return true;
        WorldFeatSavedData registry = WorldFeatSavedData.get(server);
        ServerPlayer online = server.m_6846_().m_11259_(playerUuid);
        if (online != null) return isReceiving(registry, group, online);
        // Faceless status needs a live player, so offline players are judged by the opt-out list alone.
        return !registry.isAnnouncementOptedOut(group, playerUuid);
    }

    private static boolean isReceiving(WorldFeatSavedData registry, String group, ServerPlayer player) {
        // Faceless players default to not receiving (opt-in); everyone else defaults to receiving
        // (opt-out).
        return CalnotiaRPGAPI.isFaceless(player)
            ? registry.isAnnouncementOptedIn(group, player.m_20148_())
            : !registry.isAnnouncementOptedOut(group, player.m_20148_());
    }

    /**
     * Set whether a player receives feats of {@code group}, by updating both the opt-out and the
     * opt-in list.
     */
    public static void setReceivingAnnouncements(MinecraftServer server, String group, UUID playerUuid, boolean receive) {
        if (server == null || playerUuid == null) return;
        WorldFeatSavedData registry = WorldFeatSavedData.get(server);
        // Both lists are written so they stay consistent whether or not the player is faceless.
        registry.setAnnouncementOptOut(group, playerUuid, !receive);
        registry.setAnnouncementOptIn(group, playerUuid, receive);
    }
}
