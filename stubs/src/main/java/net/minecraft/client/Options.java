// Stand-in for Minecraft's Options: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    // hideGui
    public boolean f_92062_;
    // renderDebug
    public boolean f_92063_;
    // keyAttack
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    // keyPlayerList
    public final KeyMapping f_92099_ = new KeyMapping("key.playerlist", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_TAB, "key.categories.multiplayer");

    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    /** The view the camera uses; the host may change it. */
    public CameraType cameraType = CameraType.FIRST_PERSON;

    // particles
    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }

    // getCameraType
    public CameraType m_92176_() {
        return cameraType;
    }
}
