// Stand-in for Minecraft's LerpingBossEvent: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** A boss bar as the client shows it: its id, name and progress. */
public class LerpingBossEvent {
    private final UUID id;
    private final Component name;
    private float progress;

    public LerpingBossEvent(UUID id, Component name, float progress) {
        this.id = id;
        this.name = name;
        this.progress = progress;
    }

    public UUID id() {
        return id;
    }

    // getName
    public Component m_18861_() {
        return name;
    }

    public float progress() {
        return progress;
    }
}
