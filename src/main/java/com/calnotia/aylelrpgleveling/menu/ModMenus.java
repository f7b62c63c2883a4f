/*
 * Registers the mod's menu types in a deferred register under the aylelrpgleveling namespace. Each
 * type is built with IForgeMenuType.create, so on the client the menu is rebuilt from the extra
 * packet buffer through its buffer-reading constructor.
 */
package com.calnotia.aylelrpgleveling.menu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registre des menus (containers) du mod.
 */
public class ModMenus {
    /**
     * The RegistryObjects below only resolve once this register has been attached to the mod event
     * bus.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(ForgeRegistries.MENU_TYPES, "aylelrpgleveling");
    
    /**
     * Menu du ClassMaster pour la fusion de classes.
     */
    public static final RegistryObject<MenuType<ClassMasterFusionMenu>> CLASS_MASTER_MENU =
        MENUS.register("class_master_menu", () -> 
            IForgeMenuType.create((windowId, inv, buf) -> new ClassMasterFusionMenu(windowId, inv, buf))
        );
    
    /**
     * Menu de l'item buyer pour l'achat d'items.
     */
    public static final RegistryObject<MenuType<ItemBuyerMenu>> ITEM_BUYER_MENU =
        MENUS.register("item_buyer_menu", () -> 
            IForgeMenuType.create((windowId, inv, buf) -> new ItemBuyerMenu(windowId, inv, buf))
        );
}
