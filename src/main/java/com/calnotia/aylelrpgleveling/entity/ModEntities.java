/*
 * Registers the mod's eleven custom entity types with Forge through one deferred register under
 * the "aylelrpgleveling" namespace, and exposes each type as a RegistryObject. Every entry passes
 * a supplier lambda, so its EntityType.Builder chain runs only when the registry is populated, not
 * when the class loads. All types use MobCategory.MISC and pass the same factory shape, a
 * constructor reference taking the type and a level. Other code reads a type through get() at
 * runtime, as NecromancerRemainsEntity.spawn does with NECROMANCER_REMAINS. That call is only
 * valid after ENTITY_TYPES has been registered with an event bus and the registry has filled in
 * the entries.
 */
package com.calnotia.aylelrpgleveling.entity;

import com.calnotia.aylelrpgleveling.entity.projectile.ArcaneEchoBoltEntity;
import com.calnotia.aylelrpgleveling.entity.projectile.RPGMageBoltEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Central registration for all custom entities.
 */
public class ModEntities {
    /**
     * This must stay the first static field. Static initializers run in textual order, and each
     * field below calls ENTITY_TYPES.register while it initializes. If it were moved below them,
     * it would still be null at that point and class loading would fail with a
     * NullPointerException. Each register key, such as "frost_prison", matches the string passed
     * to the last builder call with the namespace prefix added, as
     * "aylelrpgleveling:frost_prison". A new entry should keep the two in step.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "aylelrpgleveling");

    // === Class Master ===
    public static final RegistryObject<EntityType<ClassMasterEntity>> CLASS_MASTER =
            ENTITY_TYPES.register("class_master", () -> EntityType.Builder
                    .<ClassMasterEntity>m_20704_(ClassMasterEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 2.3F) // Humanoid size
                    .m_20702_(10)         // Client tracking range
                    .m_20712_("aylelrpgleveling:class_master"));

    // === Item Buyer ===
    public static final RegistryObject<EntityType<ItemBuyerEntity>> ITEM_BUYER =
            ENTITY_TYPES.register("item_buyer", () -> EntityType.Builder
                    .<ItemBuyerEntity>m_20704_(ItemBuyerEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 2.1F)
                    .m_20702_(10)         // Client tracking range
                    .m_20712_("aylelrpgleveling:item_buyer"));

    /**
     * This entry uses the same chain as SNOW_POWDER_BURST and SNOW_BURIAL: arguments 1.0F and
     * 2.0F, then 8, then 1, then the same three no-argument calls. A change meant for all three
     * must be made in each. CHEVALIER_BANNER makes the same three no-argument calls but passes
     * 0.6F, 3.2F, 10 and 20.
     */
    public static final RegistryObject<EntityType<FrostPrisonEntity>> FROST_PRISON =
            ENTITY_TYPES.register("frost_prison", () -> EntityType.Builder
                    .<FrostPrisonEntity>m_20704_(FrostPrisonEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 2.0F).m_20702_(8).m_20717_(1)
                    .m_20716_().m_20698_().m_20719_()
                    .m_20712_("aylelrpgleveling:frost_prison"));

    /**
     * The builder arguments are identical to FROST_PRISON. Only the entity class, its constructor
     * reference and the two ids differ.
     */
    public static final RegistryObject<EntityType<SnowPowderBurstEntity>> SNOW_POWDER_BURST =
            ENTITY_TYPES.register("snow_powder_burst", () -> EntityType.Builder
                    .<SnowPowderBurstEntity>m_20704_(SnowPowderBurstEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 2.0F).m_20702_(8).m_20717_(1)
                    .m_20716_().m_20698_().m_20719_()
                    .m_20712_("aylelrpgleveling:snow_powder_burst"));

    /**
     * This is a third copy of the FROST_PRISON settings. The snow and frost entries differ only by
     * class and by id.
     */
    public static final RegistryObject<EntityType<SnowBurialEntity>> SNOW_BURIAL =
            ENTITY_TYPES.register("snow_burial", () -> EntityType.Builder
                    .<SnowBurialEntity>m_20704_(SnowBurialEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 2.0F).m_20702_(8).m_20717_(1)
                    .m_20716_().m_20698_().m_20719_()
                    .m_20712_("aylelrpgleveling:snow_burial"));

    // === Chevalier ===
    public static final RegistryObject<EntityType<ChevalierBannerEntity>> CHEVALIER_BANNER =
            ENTITY_TYPES.register("chevalier_banner", () -> EntityType.Builder
                    .<ChevalierBannerEntity>m_20704_(ChevalierBannerEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 3.2F).m_20702_(10).m_20717_(20)
                    .m_20716_().m_20698_().m_20719_()
                    .m_20712_("aylelrpgleveling:chevalier_banner"));

    /**
     * This is the same chain as ARCANE_ECHO_BOLT except for the first call, which takes 0.5F by
     * 0.5F here against 0.3F by 0.3F there. MAGE_BOLT shares the 0.3F size and the 8 but makes
     * only one of the no-argument calls and skips the call taking 1.
     */
    public static final RegistryObject<EntityType<ClassMasterSpellProjectileEntity>> CLASS_MASTER_SPELL =
            ENTITY_TYPES.register("class_master_spell", () -> EntityType.Builder
                    .<ClassMasterSpellProjectileEntity>m_20704_(ClassMasterSpellProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F) // Small projectile size
                    .m_20702_(8)          // Short track range
                    .m_20717_(1)          // Send position updates every tick
                    .m_20716_()
                    .m_20698_()
                    .m_20719_()
                    .m_20712_("aylelrpgleveling:class_master_spell"));

    // === Training Dummy (mannequin) ===
    public static final RegistryObject<EntityType<TrainingDummyEntity>> TRAINING_DUMMY =
            ENTITY_TYPES.register("training_dummy", () -> EntityType.Builder
                    .<TrainingDummyEntity>m_20704_(TrainingDummyEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 2.0F) // Humanoïde debout, un peu plus large qu'un joueur.
                    .m_20702_(10)
                    .m_20719_()
                    .m_20712_("aylelrpgleveling:training_dummy"));

    // === Projectile éclat d'écho arcanique du Magicien ===
    public static final RegistryObject<EntityType<ArcaneEchoBoltEntity>> ARCANE_ECHO_BOLT =
            ENTITY_TYPES.register("arcane_echo_bolt", () -> EntityType.Builder
                    .<ArcaneEchoBoltEntity>m_20704_(ArcaneEchoBoltEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1)
                    .m_20716_().m_20698_().m_20719_()
                    .m_20712_("aylelrpgleveling:arcane_echo_bolt"));

    // === Projectile du sort du Mage ===
    public static final RegistryObject<EntityType<RPGMageBoltEntity>> MAGE_BOLT =
            ENTITY_TYPES.register("mage_bolt", () -> EntityType.Builder
                    .<RPGMageBoltEntity>m_20704_(RPGMageBoltEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F).m_20702_(8)
                    .m_20698_()
                    .m_20712_("aylelrpgleveling:mage_bolt"));

    // === Restes du Nécromancien (passive miasme) ===
    public static final RegistryObject<EntityType<NecromancerRemainsEntity>> NECROMANCER_REMAINS =
            ENTITY_TYPES.register("necromancer_remains", () -> EntityType.Builder
                    .<NecromancerRemainsEntity>m_20704_(NecromancerRemainsEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 0.4F).m_20702_(8)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_("aylelrpgleveling:necromancer_remains"));
}
