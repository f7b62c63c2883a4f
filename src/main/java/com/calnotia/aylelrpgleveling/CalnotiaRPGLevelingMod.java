/*
 * Bootstraps the mod for Forge. The constructor attaches every deferred register and lifecycle
 * listener to the mod event bus. Common setup then loads the JSON configs, applies config-driven
 * changes to the health attribute and potion stacks on the main thread, and registers network
 * packets, notoriety hooks, a class-card item filter and the twelve built-in class cards. The
 * order in common setup matters: the configs are read first because the queued work depends on the
 * leveling config, and the card registry is filled before any letter-option lookup can run. Two
 * more listeners register the player and mob capabilities and give the three custom entity types
 * their attribute maps.
 */
package com.calnotia.aylelrpgleveling;

import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.card.builtin.AdventurerClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.ArcherClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.AssassinClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.BardClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.ChevalierClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.GuerrierClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.MageClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.MageEauClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.MageNeigeClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.NecromancerClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.PaladinClassCardDefinition;
import com.calnotia.aylelrpgleveling.card.builtin.VoleurClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.config.AdventurerConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.ArcherConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.AssassinConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.BardConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.ChevalierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.DiscretionConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.GuerrierConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.MageConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.MageEauConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.MageNeigeConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.NecromancerConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.PaladinConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader;
import com.calnotia.aylelrpgleveling.client.settings.CalnotiaRPGSettingsClientEntry;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;
import com.calnotia.aylelrpgleveling.compat.curios.CuriosCompatGate;
import com.calnotia.aylelrpgleveling.compat.curios.CuriosEquipmentChangeListener;
import com.calnotia.aylelrpgleveling.config.BossLootConfigLoader;
import com.calnotia.aylelrpgleveling.config.ClassMasterConfigLoader;
import com.calnotia.aylelrpgleveling.config.EquipmentSetBonusConfigLoader;
import com.calnotia.aylelrpgleveling.config.FusionConfigLoader;
import com.calnotia.aylelrpgleveling.config.GrimoireConfigLoader;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.config.NpcNotorietyCommonConfigLoader;
import com.calnotia.aylelrpgleveling.config.NpcNotorietyRewardConfigLoader;
import com.calnotia.aylelrpgleveling.config.PartyConfigLoader;
import com.calnotia.aylelrpgleveling.config.PotionPotencyConfigLoader;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.WorldFeatConfigLoader;
import com.calnotia.aylelrpgleveling.economy.PlayerItemSourceRegistry;
import com.calnotia.aylelrpgleveling.effect.ModMobEffects;
import com.calnotia.aylelrpgleveling.enchantment.ModEnchantments;
import com.calnotia.aylelrpgleveling.entity.ClassMasterEntity;
import com.calnotia.aylelrpgleveling.entity.ItemBuyerEntity;
import com.calnotia.aylelrpgleveling.entity.ModEntities;
import com.calnotia.aylelrpgleveling.entity.TrainingDummyEntity;
import com.calnotia.aylelrpgleveling.handler.LevelingItemChestDropHandler;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.menu.ModMenus;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forge builds one instance of this class when it loads the mod whose id is MOD_ID, so the
 * constructor is the only place the listeners below get attached.
 */
@Mod(CalnotiaRPGLevelingMod.MOD_ID)
public class CalnotiaRPGLevelingMod {

    /**
     * Namespace shared by every deferred register and by the sound ResourceLocations below, so
     * changing it renames every registry entry the mod owns.
     */
    public static final String MOD_ID = "aylelrpgleveling";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    // ====================================================================
    // Loot modifiers
    // ====================================================================

    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, MOD_ID);

    /**
     * Registers the loot-modifier codec under leveling_chest_drop in the mod namespace; a global
     * loot modifier JSON naming that type is decoded through LevelingItemChestDropHandler.CODEC.
     */
    public static final RegistryObject<Codec<LevelingItemChestDropHandler>> LEVELING_CHEST_DROP =
            LOOT_MODIFIERS.register("leveling_chest_drop", () -> LevelingItemChestDropHandler.CODEC);

    // ====================================================================
    // Sons custom
    // ====================================================================

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, MOD_ID);

    /**
     * Each sound uses the same path for its register name and for the ResourceLocation given to
     * the factory, so the event id matches its registry key. The supplier runs only when
     * SOUND_EVENTS fires on the mod bus.
     */
    public static final RegistryObject<SoundEvent> NECROMANCER_BONES_EXPLODE = SOUND_EVENTS.register(
            "necromancer_bones_explode",
            () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "necromancer_bones_explode"))
    );

    public static final RegistryObject<SoundEvent> BARD_AURA_HEAL = SOUND_EVENTS.register(
            "bard_aura_heal",
            () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "bard_aura_heal"))
    );

    public static final RegistryObject<SoundEvent> BARD_SHIELD_BURST = SOUND_EVENTS.register(
            "bard_shield_burst",
            () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "bard_shield_burst"))
    );

    public static final RegistryObject<SoundEvent> THIEF_RIPOSTE_THROW = SOUND_EVENTS.register(
            "thief_riposte_throw",
            () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "thief_riposte_throw"))
    );

    public static final RegistryObject<SoundEvent> THIEF_RIPOSTE_HIT = SOUND_EVENTS.register(
            "thief_riposte_hit",
            () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "thief_riposte_hit"))
    );

    public static final RegistryObject<SoundEvent> CLASS_MASTER_FUSION_CHARGE = SOUND_EVENTS.register(
            "class_master_fusion_charge",
            () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "class_master_fusion_charge"))
    );

    public static final RegistryObject<SoundEvent> CLASS_MASTER_FUSION_SUCCESS = SOUND_EVENTS.register(
            "class_master_fusion_success",
            () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "class_master_fusion_success"))
    );

    public static final RegistryObject<SoundEvent> CLASS_MASTER_FUSION_FAIL = SOUND_EVENTS.register(
            "class_master_fusion_fail",
            () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "class_master_fusion_fail"))
    );

    // ====================================================================
    // Constructor
    // ====================================================================

    public CalnotiaRPGLevelingMod() {
        // Mod-lifecycle events (setup, capabilities, attribute creation, registry firing) arrive
        // on this bus rather than on the game event bus.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Method references bind these listeners to this instance; Forge picks the event type from
        // each method's parameter.
        modEventBus.addListener(this::onCommonSetup);
        modEventBus.addListener(this::onRegisterCapabilities);

        // Every DeferredRegister must be attached here, during construction; a register left
        // unattached never creates its entries, and calling get() on its RegistryObjects would
        // fail.
        ModItems.ITEMS.register(modEventBus);
        OngletsCreatifs.register(modEventBus);
        LOOT_MODIFIERS.register(modEventBus);
        SOUND_EVENTS.register(modEventBus);
        ModEntities.ENTITY_TYPES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModEnchantments.ENCHANTMENTS.register(modEventBus);
        ModMobEffects.MOB_EFFECTS.register(modEventBus);
        // Without this listener the custom living entities would have no default attribute map
        // when they are spawned.
        modEventBus.addListener(this::onEntityAttributeCreation);

        // Runs only on the physical client, so a dedicated server never loads the client settings
        // entry.
        if (FMLEnvironment.dist.isClient()) {
            CalnotiaRPGSettingsClientEntry.register();
        }
        // The Curios listener is registered only when the gate reports Curios present, which keeps
        // that optional dependency off the load path otherwise.
        if (CuriosCompatGate.isLoaded()) {
            CuriosEquipmentChangeListener.register();
        }
    }

    // ====================================================================
    // Common setup
    // ====================================================================

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // Every config loader runs before the queued work and the registrations below.
        // LevelingConfigLoader in particular must come first, because the queued task reads
        // getMaxHealthCap from it. GrimoireConfigLoader is loaded through load() rather than the
        // create-or-merge call the other loaders use.
        LOGGER.info("[CalnotiaRPGLeveling] Chargement des configs JSON...");
        LevelingConfigLoader.createOrMergeDefaultConfig();
        StatsConfigLoader.createOrMergeDefaultConfig();
        MobScalingConfigLoader.createOrMergeDefaultConfig();
        ItemStatsConfigLoader.createOrMergeDefaultConfig();
        FusionConfigLoader.createOrMergeDefaultConfig();
        ClassMasterConfigLoader.createOrMergeDefaultConfig();
        GrimoireConfigLoader.load();
        AdventurerConfigLoader.createOrMergeDefaultConfig();
        VoleurConfigLoader.createOrMergeDefaultConfig();
        AssassinConfigLoader.createOrMergeDefaultConfig();
        DiscretionConfigLoader.createOrMergeDefaultConfig();
        NecromancerConfigLoader.createOrMergeDefaultConfig();
        ChevalierConfigLoader.createOrMergeDefaultConfig();
        GuerrierConfigLoader.createOrMergeDefaultConfig();
        PaladinConfigLoader.createOrMergeDefaultConfig();
        MageEauConfigLoader.createOrMergeDefaultConfig();
        MageNeigeConfigLoader.createOrMergeDefaultConfig();
        ArcherConfigLoader.createOrMergeDefaultConfig();
        MageConfigLoader.createOrMergeDefaultConfig();
        BardConfigLoader.createOrMergeDefaultConfig();
        MerchantConfigLoader.createOrMergeDefaultConfig();
        WorldFeatConfigLoader.createOrMergeDefaultConfig();
        PartyConfigLoader.createOrMergeDefaultConfig();
        EquipmentSetBonusConfigLoader.createOrMergeDefaultConfig();
        BossLootConfigLoader.createOrMergeDefaultConfig();
        PotionPotencyConfigLoader.createOrMergeDefaultConfig();
        NpcNotorietyRewardConfigLoader.createOrMergeDefaultConfig();
        NpcNotorietyCommonConfigLoader.createOrMergeDefaultConfig();
        LOGGER.info("[CalnotiaRPGLeveling] Configs JSON chargées avec succès.");

        // Appliquer le plafond du MAX_HEALTH depuis la config :
        // le plafond par défaut est 1024, on le relève à maxHealthCap.
        event.enqueueWork(() -> {
            // The queued task runs on the main thread after the parallel setup phase. For example,
            // a cap of 4096 lets a max health of 3000 stand, where the default bound of 1024 would
            // clamp it.
            double cap = LevelingConfigLoader.getMaxHealthCap();
            Attribute attr = Attributes.f_22276_;
            // When the attribute is not a RangedAttribute, only a warning is logged and the bound
            // stays as it is; the potion stack step below still runs because it sits outside this
            // branch.
            if (attr instanceof RangedAttribute ranged) {
                // Writes into the single shared attribute instance, so the new bound applies to
                // every entity for the rest of the session. Values above it are still clamped when
                // they are set.
                ranged.f_22308_ = cap; // maxValue
                LOGGER.info("[CalnotiaRPGLeveling] Plafond MAX_HEALTH relevé de 1024 à {}", cap);
            } else {
                LOGGER.warn("[CalnotiaRPGLeveling] MAX_HEALTH n'est pas un RangedAttribute — plafond inchangé.");
            }

            // Appliquer la taille de stack des potions à partir de la config,
            // une fois le JSON lu.
            PotionPotencyRules.applyPotionStackSize();
        });

        LOGGER.info("[CalnotiaRPGLeveling] Enregistrement des packets réseau...");
        // Packets are registered during common setup, before any client can connect and send one.
        CalnotiaRPGNetworkChannel.registerPackets();
        LOGGER.info("[CalnotiaRPGLeveling] Packets réseau enregistrés.");
        // Both entities register a notoriety page, and the item buyer also registers itself as a
        // notoriety interest source.
        ClassMasterEntity.registerNotorietyPage();
        ItemBuyerEntity.registerNotorietyPage();
        ItemBuyerEntity.registerNotorietyInterestSource();
        // Given a rarity name, this provider for class_master returns candidate reward cards. The
        // lambda runs when it is called, not now, so it sees the card definitions registered
        // further down in this method.
        com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.registerNotorietyLetterCardOptions("class_master", rarityName -> {
            java.util.List<ItemStack> options = new java.util.ArrayList<>();
            // Scans every registered item and keeps ClassCardItems whose rarity enum name equals
            // the requested string exactly, skipping reward-only cards. Each match yields one card
            // stack from createCard(1), so an unknown rarity name gives an empty list.
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                if (item instanceof ClassCardItem cardItem
                        && cardItem.getRarity().name().equals(rarityName)
                        && !isRewardOnlyCard(cardItem)) {
                    options.add(cardItem.createCard(1));
                }
            }
            // Sorting by the item's registry key string makes the option order independent of
            // registry iteration order. String.valueOf turns a missing key into the text null
            // instead of throwing.
            options.sort(java.util.Comparator.comparing(stack -> String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))));
            return options;
        });

        // The filter id accepts any stack whose item is a ClassCardItem, whatever its card id or
        // rarity.
        PlayerItemSourceRegistry.registerFilter(
                "aylelrpgleveling:class_cards",
                stack -> stack.m_41720_() instanceof ClassCardItem
        );

        LOGGER.info("[CalnotiaRPGLeveling] Enregistrement des cartes de classe...");
        // The twelve built-in definitions are registered here. isRewardOnlyCard and the
        // letter-option lambda look these up by card id.
        ClassCardRegistry.register(new AdventurerClassCardDefinition());
        ClassCardRegistry.register(new GuerrierClassCardDefinition());
        ClassCardRegistry.register(new ArcherClassCardDefinition());
        ClassCardRegistry.register(new MageClassCardDefinition());
        ClassCardRegistry.register(new BardClassCardDefinition());
        ClassCardRegistry.register(new VoleurClassCardDefinition());
        ClassCardRegistry.register(new NecromancerClassCardDefinition());
        ClassCardRegistry.register(new AssassinClassCardDefinition());
        ClassCardRegistry.register(new ChevalierClassCardDefinition());
        ClassCardRegistry.register(new PaladinClassCardDefinition());
        ClassCardRegistry.register(new MageEauClassCardDefinition());
        ClassCardRegistry.register(new MageNeigeClassCardDefinition());
        LOGGER.info("[CalnotiaRPGLeveling] Cartes de classe enregistrées.");

        // The drop-rates file is created last, after every other setup step in this method.
        JsonConfigManager.createDefaultDropRatesFile();
    }

    /**
     * A card whose id has no registered definition gets null back, so it counts as not reward-only
     * and stays eligible as a letter option.
     */
    private static boolean isRewardOnlyCard(ClassCardItem item) {
        IClassCard definition = ClassCardRegistry.get(item.getCardId());
        return definition != null && definition.isRewardOnly();
    }

    // ====================================================================
    // Capabilities
    // ====================================================================

    private void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        // Registers both capability classes so the player and mob RPG data can be attached and
        // queried as capabilities.
        event.register(PlayerRPGData.class);
        event.register(MobRPGData.class);
    }

    // ====================================================================
    // Attributs des entités — requis par Forge pour les LivingEntity custom
    // ====================================================================

    private void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // Pairs each custom entity type with the attribute set built by its class; the entities
        // use these maps as their defaults when spawned.
        event.put(ModEntities.CLASS_MASTER.get(), ClassMasterEntity.createAttributes().m_22265_());
        event.put(ModEntities.ITEM_BUYER.get(), ItemBuyerEntity.createAttributes().m_22265_());
        event.put(ModEntities.TRAINING_DUMMY.get(), TrainingDummyEntity.createAttributes().m_22265_());
    }
}
