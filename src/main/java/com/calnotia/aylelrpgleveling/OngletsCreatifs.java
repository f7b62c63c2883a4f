/*
 * Declares the mod's creative tab through a DeferredRegister and lists its contents in three runs:
 * class cards, utility items, then the NPC and training dummy items. The tab exists only after
 * register is given an event bus, and its item list is produced by a callback that runs when the
 * tab's contents are requested.
 */
package com.calnotia.aylelrpgleveling;

import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.item.NotorietyRecommendationLetterItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class OngletsCreatifs {
    /**
     * Entries are queued under the aylelrpgleveling namespace for the Registries.f_279569_ key and
     * are created only once register(IEventBus) attaches this register to a bus.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "aylelrpgleveling");

    /**
     * The whole builder chain sits inside a supplier, so the tab is built during registration. The
     * icon is a second supplier, so the adventurer card stack is made only when it is asked for,
     * after the items exist.
     */
    public static final RegistryObject<CreativeModeTab> CALNOTIA_RPG_LEVELING = CREATIVE_MODE_TABS.register("calnotia_rpg_leveling",
            () -> CreativeModeTab.builder().m_257941_(Component.m_237113_("Calnotia RPG Leveling"))
                    .m_257737_(() -> new ItemStack(ModItems.ADVENTURER_CARD.get()))
                    .m_257501_((pParameters, pOutput) -> {
                        // Cartes de classe
                        pOutput.m_246326_(ModItems.ADVENTURER_CARD.get());
                        // Entries show in the order they are added, so the adventurer card comes
                        // first and the class cards follow it.
                        pOutput.m_246326_(ModItems.GUERRIER_CARD.get());
                        pOutput.m_246326_(ModItems.ARCHER_CARD.get());
                        pOutput.m_246326_(ModItems.MAGE_CARD.get());
                        pOutput.m_246326_(ModItems.BARD_CARD.get());
                        pOutput.m_246326_(ModItems.VOLEUR_CARD.get());
                        pOutput.m_246326_(ModItems.NECROMANCER_CARD.get());
                        pOutput.m_246326_(ModItems.ASSASSIN_CARD.get());
                        pOutput.m_246326_(ModItems.CHEVALIER_CARD.get());
                        pOutput.m_246326_(ModItems.PALADIN_CARD.get());
                        pOutput.m_246326_(ModItems.MAGE_EAU_CARD.get());
                        pOutput.m_246326_(ModItems.MAGE_NEIGE_CARD.get());
                        // Objets utilitaires
                        pOutput.m_246326_(ModItems.CLASS_CHANGE_SCROLL.get());
                        // Unlike its neighbours, this entry passes a finished ItemStack from
                        // NotorietyRecommendationLetterItem.create() through m_246342_, so the tab
                        // shows that prebuilt stack rather than a plain item.
                        pOutput.m_246342_(NotorietyRecommendationLetterItem.create());
                        pOutput.m_246326_(ModItems.RESPEC_POTION.get());
                        // PNJ et mannequin d'entraînement
                        pOutput.m_246326_(ModItems.CLASS_MASTER.get());
                        pOutput.m_246326_(ModItems.ITEM_BUYER.get());
                        pOutput.m_246326_(ModItems.TRAINING_DUMMY.get());
                    }).m_257652_());


    /**
     * Must be called with the mod event bus while the mod is being constructed. Otherwise
     * CALNOTIA_RPG_LEVELING is never filled and calling get() on it fails.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
