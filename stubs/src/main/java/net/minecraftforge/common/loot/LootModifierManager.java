// Stand-in for Forge's LootModifierManager: the global loot modifiers read from the data, and the hook that runs them.
package net.minecraftforge.common.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public class LootModifierManager {
    private static List<IGlobalLootModifier> modifiers = Collections.emptyList();

    /**
     * Host side, as the data load does: reads data/forge/loot_modifiers/global_loot_modifiers.json and
     * each modifier it names from the classpath, decoded through the codec registered under its "type".
     */
    public static void load() throws IOException {
        ForgeRegistry<Codec<? extends IGlobalLootModifier>> codecs =
                ForgeRegistry.named(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS.m_135782_());
        List<IGlobalLootModifier> loaded = new ArrayList<>();
        JsonObject global = read("data/forge/loot_modifiers/global_loot_modifiers.json");
        JsonArray entries = global == null ? new JsonArray() : global.getAsJsonArray("entries");
        for (JsonElement entry : entries) {
            ResourceLocation id = ResourceLocation.m_135820_(entry.getAsString());
            JsonObject json = read("data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json");
            Codec<? extends IGlobalLootModifier> codec = codecs.getValue(ResourceLocation.m_135820_(json.get("type").getAsString()));
            loaded.add(codec.parse(json));
        }
        modifiers = Collections.unmodifiableList(loaded);
    }

    public static List<IGlobalLootModifier> getAllLootMods() {
        return modifiers;
    }

    /** The hook a loot table runs on the loot it has just generated: every modifier, in order. */
    public static ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (IGlobalLootModifier modifier : modifiers) {
            generatedLoot = modifier.apply(generatedLoot, context);
        }
        return generatedLoot;
    }

    private static JsonObject read(String resource) throws IOException {
        try (InputStream in = LootModifierManager.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
