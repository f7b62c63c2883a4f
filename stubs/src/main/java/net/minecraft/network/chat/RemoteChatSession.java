// Stand-in for Minecraft's RemoteChatSession: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public class RemoteChatSession {
    private RemoteChatSession() {
    }

    /** A player's chat session as sent to clients: its id and the public key bytes. */
    public record Data(UUID sessionId, byte[] publicKey) {
        public static void write(FriendlyByteBuf buf, Data data) {
            buf.m_130077_(data.sessionId());
            buf.m_130130_(data.publicKey().length);
            for (byte b : data.publicKey()) buf.writeByte(b);
        }
    }
}
