// Stand-in for Minecraft's PlayerInfo: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import com.google.common.hash.Hashing;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import net.minecraft.resources.ResourceLocation;

/**
 * A tab-list entry: the profile, and the skin and arm model read from its "textures" property
 * (or, without one, the default skin picked from the player's id).
 */
public class PlayerInfo {
    private final GameProfile profile;
    private final String modelName;
    private final ResourceLocation skin;

    public PlayerInfo(GameProfile profile, UUID id) {
        this.profile = profile;
        String model = null;
        String url = null;
        for (Property p : profile.getProperties().get("textures")) {
            try {
                JsonObject root = JsonParser.parseString(
                        new String(Base64.getDecoder().decode(p.getValue()), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject skinJson = root.getAsJsonObject("textures").getAsJsonObject("SKIN");
                url = skinJson.get("url").getAsString();
                JsonObject metadata = skinJson.getAsJsonObject("metadata");
                model = metadata != null && metadata.has("model") ? metadata.get("model").getAsString() : "default";
            } catch (RuntimeException ignored) {
                // an unreadable textures property leaves the default skin
            }
            break;
        }
        boolean defaultSlim = (id.hashCode() & 1) == 1;
        this.modelName = model != null ? model : (defaultSlim ? "slim" : "default");
        this.skin = url != null
                ? new ResourceLocation("minecraft", "skins/" + Hashing.sha1().hashUnencodedChars(url))
                : new ResourceLocation("minecraft", defaultSlim ? "textures/entity/player/slim/alex.png"
                        : "textures/entity/player/wide/steve.png");
    }

    // getProfile
    public GameProfile m_105312_() {
        return profile;
    }

    // getModelName
    public String m_105336_() {
        return modelName;
    }

    // getSkinLocation
    public ResourceLocation m_105337_() {
        return skin;
    }
}
