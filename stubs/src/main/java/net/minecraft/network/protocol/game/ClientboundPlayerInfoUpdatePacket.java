// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** Adds or updates tab-list entries on the client: which fields it carries, then one entry per player. */
public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    /**
     * Decodes the packet from the buffer, in the order FriendlyByteBuf writes it: the action set (one
     * bit per action), the entry count, then per entry its UUID and one field per action.
     */
    public ClientboundPlayerInfoUpdatePacket(FriendlyByteBuf buf) {
        Action[] all = Action.values();
        this.actions = EnumSet.noneOf(Action.class);
        byte[] bits = new byte[(all.length + 7) / 8];
        for (int i = 0; i < bits.length; i++) bits[i] = buf.readByte();
        for (Action action : all) {
            if ((bits[action.ordinal() / 8] & (1 << (action.ordinal() % 8))) != 0) actions.add(action);
        }
        int count = buf.m_130242_();
        this.entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = buf.m_130259_();
            GameProfile profile = null;
            RemoteChatSession.Data chatSession = null;
            GameType gameMode = null;
            boolean listed = false;
            int latency = 0;
            Component displayName = null;
            for (Action action : actions) {
                switch (action) {
                    case ADD_PLAYER -> {
                        profile = new GameProfile(id, buf.m_130136_(16));
                        int properties = buf.m_130242_();
                        for (int p = 0; p < properties; p++) {
                            String name = buf.m_130277_();
                            String value = buf.m_130277_();
                            String signature = buf.readBoolean() ? buf.m_130277_() : null;
                            profile.getProperties().put(name, new Property(name, value, signature));
                        }
                    }
                    case INITIALIZE_CHAT -> {
                        if (buf.readBoolean()) {
                            UUID session = buf.m_130259_();
                            byte[] key = new byte[buf.m_130242_()];
                            // Minecraft reads the profile key's expiry time, public key and key
                            // signature after the session id; this stub reads only one
                            // length-prefixed byte array, so chat data in Minecraft's encoding
                            // would be misread along with everything after it.
                            for (int k = 0; k < key.length; k++) key[k] = buf.readByte();
                            chatSession = new RemoteChatSession.Data(session, key);
                        }
                    }
                    case UPDATE_GAME_MODE -> {
                        int mode = buf.m_130242_();
                        // An unknown id leaves the mode null here, while Minecraft's GameType.byId
                        // falls back to survival.
                        for (GameType type : GameType.values()) {
                            if (type.getId() == mode) gameMode = type;
                        }
                    }
                    case UPDATE_LISTED -> listed = buf.readBoolean();
                    case UPDATE_LATENCY -> latency = buf.m_130242_();
                    case UPDATE_DISPLAY_NAME -> displayName = buf.readBoolean() ? buf.m_130238_() : null;
                }
            }
            entries.add(new Entry(id, profile, listed, latency, gameMode, displayName, chatSession));
        }
    }

    private ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    /** The entries that introduce these players to a client: every action, listed, no display name. */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        List<Entry> entries = new ArrayList<>(players.size());
        for (ServerPlayer player : players) {
            // Adventure never comes out here, and latency, display name and chat session are fixed
            // at 0 and null; Minecraft takes all of these from the player.
            GameType mode = player.m_5833_() ? GameType.SPECTATOR : player.m_7500_() ? GameType.CREATIVE : GameType.SURVIVAL;
            entries.add(new Entry(player.m_20148_(), player.m_36316_(), true, 0, mode, null, null));
        }
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(Action.class), entries);
    }

    public EnumSet<Action> actions() {
        return actions;
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public String toString() {
        return "ClientboundPlayerInfoUpdatePacket{actions=" + actions + ", entries=" + entries + "}";
    }

    public enum Action {
        ADD_PLAYER,
        INITIALIZE_CHAT,
        UPDATE_GAME_MODE,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME
    }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        Component displayName, RemoteChatSession.Data chatSession) {
    }
}
