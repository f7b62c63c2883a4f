// Stand-in for Minecraft's LocalPlayer: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/** The player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {
    /** The id the server gave this player (the login packet carries it to the client). */
    private final int serverId;

    public LocalPlayer(ClientLevel level, GameProfile profile, int serverId) {
        super(level, profile);
        this.serverId = serverId;
    }

    // isLocalPlayer: this is the client's own player
    @Override
    public boolean m_7578_() {
        return true;
    }

    // getId: the same id as on the server, as packets naming entities by id expect
    @Override
    public int m_19879_() {
        return serverId;
    }
}
