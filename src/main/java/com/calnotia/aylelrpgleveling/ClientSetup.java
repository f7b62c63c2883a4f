/*
 * Wires the mod's client-only pieces into Forge's mod-bus registration events: menu screens and
 * grimoire tabs during client setup, entity renderers, model layer definitions, extra standalone
 * models, key mappings and a tint for the RPG leather armour. Each static handler reacts to one
 * event and only passes entries or constants from other classes to it. No state is kept here, and
 * the order among handlers is set by Forge's event sequence, not by this class.
 */
package com.calnotia.aylelrpgleveling;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.client.gui.ClassMasterFusionScreen;
import com.calnotia.aylelrpgleveling.client.gui.ItemBuyerScreen;
import com.calnotia.aylelrpgleveling.client.gui.LevelingGrimoirePage;
import com.calnotia.aylelrpgleveling.client.gui.PartyGrimoirePage;
import com.calnotia.aylelrpgleveling.client.renderer.ArcaneEchoBoltRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.BardAuraPulseEffectRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.CharmNotesAboveHeadRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.ChevalierBannerRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.ClassMasterRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.ClassMasterSpellProjectileRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.FearSkullAboveHeadRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.FrostCrystalsAboveHeadRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.FrostPrisonRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.ItemBuyerRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.NecromancerRemainsRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.RPGMageBoltRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.SnowBurialRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.SnowPowderBurstRenderer;
import com.calnotia.aylelrpgleveling.client.renderer.ThiefThreadDaggerClientEffects;
import com.calnotia.aylelrpgleveling.client.renderer.TrainingDummyRenderer;
import com.calnotia.aylelrpgleveling.entity.ModEntities;
import com.calnotia.aylelrpgleveling.handler.SkillBarKeyBindingHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.menu.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup handlers can run off the main thread, so the screen and tab registrations
        // are deferred through enqueueWork to run later on the main thread.
        event.enqueueWork(() -> {
            // Register screens
            MenuScreens.m_96206_(
                ModMenus.CLASS_MASTER_MENU.get(),
                (menu, inventory, title) -> new ClassMasterFusionScreen(menu, inventory, title)
            );
            // Each MenuScreens.m_96206_ call pairs a menu type from ModMenus with a lambda that
            // builds the matching screen from the menu, the player inventory and the title.
            MenuScreens.m_96206_(
                ModMenus.ITEM_BUYER_MENU.get(), 
                (menu, inventory, title) -> new ItemBuyerScreen(menu, inventory, title)
            );
            
            // Register grimoire tabs (client-side)
            CalnotiaRPGAPI.registerGrimoireTab(LevelingGrimoirePage.INSTANCE);
            // Both tabs are shared INSTANCE objects handed to CalnotiaRPGAPI. IGrimoirePage
            // documents getSortOrder as the sidebar ordering, so the call order here is not meant
            // to set their position.
            CalnotiaRPGAPI.registerGrimoireTab(PartyGrimoirePage.INSTANCE);
        });
    }

    /**
     * Each entity type from ModEntities is bound to a renderer constructor reference, which Forge
     * calls with its renderer context when it builds the entity renderers.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Register entity renderers
        event.registerEntityRenderer(ModEntities.CLASS_MASTER.get(), ClassMasterRenderer::new);
        event.registerEntityRenderer(ModEntities.ITEM_BUYER.get(), ItemBuyerRenderer::new);
        event.registerEntityRenderer(ModEntities.TRAINING_DUMMY.get(), TrainingDummyRenderer::new);
        event.registerEntityRenderer(ModEntities.CLASS_MASTER_SPELL.get(), ClassMasterSpellProjectileRenderer::new);
        // Bolt du Mage
        event.registerEntityRenderer(ModEntities.MAGE_BOLT.get(), RPGMageBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.ARCANE_ECHO_BOLT.get(), ArcaneEchoBoltRenderer::new);
        // Nécromancien : restes animés
        event.registerEntityRenderer(ModEntities.NECROMANCER_REMAINS.get(), NecromancerRemainsRenderer::new);
        // Prison de glace du Mage de Givre
        event.registerEntityRenderer(ModEntities.FROST_PRISON.get(), FrostPrisonRenderer::new);
        // Bannière du Chevalier
        event.registerEntityRenderer(ModEntities.CHEVALIER_BANNER.get(), ChevalierBannerRenderer::new);
        event.registerEntityRenderer(ModEntities.SNOW_BURIAL.get(), SnowBurialRenderer::new);
        event.registerEntityRenderer(ModEntities.SNOW_POWDER_BURST.get(), SnowPowderBurstRenderer::new);
    }

    /**
     * The layer constants passed here must be the same ones the renderers use when they bake their
     * models; a mismatch leaves that lookup with no registered definition.
     */
    @SubscribeEvent
    public static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Couche du corps des restes animés du Nécromancien
        event.registerLayerDefinition(NecromancerRemainsRenderer.CORPSE_LAYER, NecromancerRemainsRenderer::createCorpseLayer);
        // Couche des os des restes animés du Nécromancien
        event.registerLayerDefinition(NecromancerRemainsRenderer.BONES_LAYER, NecromancerRemainsRenderer::createBonesLayer);
        // Couche du crâne de Terreur
        event.registerLayerDefinition(FearSkullAboveHeadRenderer.LAYER, FearSkullAboveHeadRenderer::createLayer);
    }

    /** Modèles supplémentaires utilisés par les rendus d'effets client. */
    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Registering these model locations makes the game load and bake them even though no block
        // or item refers to them, so the effect renderers can fetch them by the same constants at
        // render time.
        event.register(BardAuraPulseEffectRenderer.NOTE_MODEL);
        event.register(CharmNotesAboveHeadRenderer.CHARM_NOTE_MODEL);
        event.register(ThiefThreadDaggerClientEffects.DAGGER_MODEL);
        event.register(FrostCrystalsAboveHeadRenderer.CRYSTAL_MODEL);
    }

    /**
     * Enregistrement des touches côté client via {@link SkillBarKeyBindingHandler}.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Key mappings are declared inside SkillBarKeyBindingHandler; this handler only forwards
        // the event to it.
        SkillBarKeyBindingHandler.registerKeyMappings(event);
    }

    /** Teinte de la couche 0 des armures en cuir RPG ; les autres couches ne sont pas teintées. */
    @SubscribeEvent
    public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
        // The lambda receives the stack and the layer index. For layer 0 it casts the stack's item
        // to DyeableLeatherItem and returns m_41121_(stack), so each of the four listed items must
        // implement that interface or the cast fails. For layer 1 it returns -1, with all colour
        // bits set, which leaves the texture unchanged.
        event.register((stack, layer) -> layer > 0 ? -1 : ((DyeableLeatherItem) stack.m_41720_()).m_41121_(stack),
                ModItems.LEATHER_HELMET_RPG.get(), ModItems.LEATHER_CHESTPLATE_RPG.get(),
                ModItems.LEATHER_LEGGINGS_RPG.get(), ModItems.LEATHER_BOOTS_RPG.get());
    }
}
