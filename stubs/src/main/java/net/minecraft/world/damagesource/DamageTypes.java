// Stand-in for Minecraft's DamageTypes: only the members this mod calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public class DamageTypes {
    // THORNS
    public static final ResourceKey<DamageType> f_268440_ = key("thorns");
    // FREEZE
    public static final ResourceKey<DamageType> f_268444_ = key("freeze");
    // LIGHTNING_BOLT
    public static final ResourceKey<DamageType> f_268450_ = key("lightning_bolt");
    // PLAYER_ATTACK
    public static final ResourceKey<DamageType> f_268464_ = key("player_attack");
    // ON_FIRE
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire");
    // WITHER
    public static final ResourceKey<DamageType> f_268493_ = key("wither");
    // MOB_ATTACK_NO_AGGRO
    public static final ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    // MAGIC
    public static final ResourceKey<DamageType> f_268515_ = key("magic");
    // INDIRECT_MAGIC
    public static final ResourceKey<DamageType> f_268530_ = key("indirect_magic");
    // LAVA
    public static final ResourceKey<DamageType> f_268546_ = key("lava");
    // MOB_ATTACK
    public static final ResourceKey<DamageType> f_268566_ = key("mob_attack");
    // FALL
    public static final ResourceKey<DamageType> f_268671_ = key("fall");
    // DROWN
    public static final ResourceKey<DamageType> f_268722_ = key("drown");

    // Types the damage sources make that no line of the mod names.
    static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");

    /**
     * What the game's data puts in the damage type tags the mod reads (data/minecraft/tags/
     * damage_type), for the damage types this game makes.
     */
    private static final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> TAGS = new HashMap<>();

    static {
        // bypasses_armor
        TAGS.put(DamageTypeTags.f_268490_, Set.of(f_268468_, f_268493_, f_268515_, f_268530_, f_268671_,
                f_268444_, f_268722_, GENERIC_KILL));
        // is_explosion
        TAGS.put(DamageTypeTags.f_268415_, Set.of());
        // is_fall
        TAGS.put(DamageTypeTags.f_268549_, Set.of(f_268671_));
        // bypasses_invulnerability
        TAGS.put(DamageTypeTags.f_268738_, Set.of(GENERIC_KILL));
        // is_fire
        TAGS.put(DamageTypeTags.f_268745_, Set.of(f_268468_, f_268546_));
    }

    static boolean inTag(ResourceKey<DamageType> type, TagKey<DamageType> tag) {
        Set<ResourceKey<DamageType>> members = TAGS.get(tag);
        return members != null && members.contains(type);
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
