// Stand-in for Minecraft's Attributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla attributes the mod names, each registered under its id when this class loads. */
public class Attributes {
    // MAX_HEALTH
    public static final Attribute f_22276_ = register("generic.max_health",
            new RangedAttribute("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D));
    // FOLLOW_RANGE
    public static final Attribute f_22277_ = register("generic.follow_range",
            new RangedAttribute("attribute.name.generic.follow_range", 32.0D, 0.0D, 2048.0D));
    // KNOCKBACK_RESISTANCE
    public static final Attribute f_22278_ = register("generic.knockback_resistance",
            new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0D, 0.0D, 1.0D));
    // MOVEMENT_SPEED
    public static final Attribute f_22279_ = register("generic.movement_speed",
            new RangedAttribute("attribute.name.generic.movement_speed", 0.7D, 0.0D, 1024.0D));
    // ATTACK_DAMAGE
    public static final Attribute f_22281_ = register("generic.attack_damage",
            new RangedAttribute("attribute.name.generic.attack_damage", 2.0D, 0.0D, 2048.0D));
    // ATTACK_SPEED
    public static final Attribute f_22283_ = register("generic.attack_speed",
            new RangedAttribute("attribute.name.generic.attack_speed", 4.0D, 0.0D, 1024.0D));
    // ARMOR
    public static final Attribute f_22284_ = register("generic.armor",
            new RangedAttribute("attribute.name.generic.armor", 0.0D, 0.0D, 30.0D));
    // ARMOR_TOUGHNESS
    public static final Attribute f_22285_ = register("generic.armor_toughness",
            new RangedAttribute("attribute.name.generic.armor_toughness", 0.0D, 0.0D, 20.0D));

    /**
     * Registers each attribute the same way, while Minecraft also marks several of these, such as
     * max health, movement speed and armor, to be synced to clients.
     */
    private static Attribute register(String path, Attribute attribute) {
        ForgeRegistries.ATTRIBUTES.register(new ResourceLocation("minecraft", path), attribute);
        return attribute;
    }
}
