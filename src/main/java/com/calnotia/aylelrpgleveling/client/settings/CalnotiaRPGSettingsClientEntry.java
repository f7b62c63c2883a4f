package com.calnotia.aylelrpgleveling.client.settings;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Client-only entry point, called from the mod constructor on a physical client: offers
 * {@link CalnotiaRPGSettingsScreen} as the mod's config screen in the mod list.
 */
@OnlyIn(Dist.CLIENT)
public final class CalnotiaRPGSettingsClientEntry {

    private CalnotiaRPGSettingsClientEntry() {
    }

    public static void register() {
        // The screen is built only when the player opens it, so nothing of Minecraft is touched
        // here; the mod list passes its own screen as the parent to return to.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (minecraft, parent) -> new CalnotiaRPGSettingsScreen(parent)));
    }
}
