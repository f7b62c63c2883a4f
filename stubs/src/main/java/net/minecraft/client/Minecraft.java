// Stand-in for Minecraft's Minecraft: only the members this mod calls.
package net.minecraft.client;

import java.util.Optional;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

/**
 * The client: the local player and level, the open screen, options, window, font and the
 * renderers the mod reaches through it. The host creates one and fills the player and level.
 */
public class Minecraft {
    private static volatile Minecraft instance;

    // player
    public LocalPlayer f_91074_;
    // level
    public ClientLevel f_91073_;
    // screen
    public Screen f_91080_;
    // font
    public final Font f_91062_ = new Font();
    // options
    public final Options f_91066_ = new Options();
    // particleEngine
    public final ParticleEngine f_91061_ = new ParticleEngine();
    // gameRenderer
    public final GameRenderer f_91063_ = new GameRenderer();
    // crosshairPickEntity
    public Entity f_91076_;
    // hitResult
    public HitResult f_91077_;

    /** Host side: how far around the camera entities are drawn (the game's default of 12 chunks). */
    private static final double RENDER_DISTANCE = 12 * 16;
    /** Host side: the light entities are drawn with (no block or sky light is kept: full bright). */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** Host side: how far a survival player reaches entities and blocks. */
    private static final double ENTITY_REACH = 3.0D;
    private static final double BLOCK_REACH = 4.5D;

    private final Window window;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ModelManager modelManager = new ModelManager();
    private ClientPacketListener connection;

    public Minecraft(Window window) {
        this.window = window;
        this.entityRenderDispatcher = new EntityRenderDispatcher(f_91063_.m_109153_(), f_91062_, entityModels);
        instance = this;
    }

    // getInstance
    public static Minecraft m_91087_() {
        return instance;
    }

    // setScreen: the old screen is dropped, the new one is sized to the window and initialised.
    public void m_91152_(Screen screen) {
        this.f_91080_ = screen;
        if (screen != null) {
            screen.open(this, window.m_85445_(), window.m_85446_());
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
        }
    }

    // isPaused: a pause screen is open (single player)
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    // getWindow
    public Window m_91268_() {
        return window;
    }

    // renderBuffers
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    // getCameraEntity: the entity the camera follows, the local player unless another was set
    public Entity m_91288_() {
        return f_91074_;
    }

    // getEntityRenderDispatcher
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    // getItemRenderer
    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    // getModelManager
    public ModelManager m_91304_() {
        return modelManager;
    }

    // getConnection: null until the host has logged the player in
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** Host side: the connection of the logged-in player (null after logging out). */
    public void connect(ClientPacketListener connection) {
        this.connection = connection;
    }

    // getEntityModels
    public EntityModelSet m_167973_() {
        return entityModels;
    }

    /**
     * Host side: one rendered frame. The camera follows the camera entity, the crosshair target
     * is picked, the entities in view are drawn (RenderLivingEvent around each living one; not the
     * camera's own entity in first person), the world stage is drawn (RenderLevelStageEvent),
     * then the HUD (each vanilla overlay's Pre/Post, then RenderGuiEvent.Post) unless it is
     * hidden, then the open screen. Returns the frame's GuiGraphics, which holds the text drawn.
     */
    public GuiGraphics renderFrame(float partialTick, int mouseX, int mouseY) {
        Camera camera = f_91063_.m_109153_();
        Entity viewer = m_91288_();
        if (viewer != null) {
            camera.follow(viewer, partialTick);
        }
        if (f_91073_ != null) {
            pick(viewer, partialTick);
            PoseStack levelPose = new PoseStack();
            Vec3 at = camera.m_90583_();
            AABB inView = new AABB(at.f_82479_, at.f_82480_, at.f_82481_, at.f_82479_, at.f_82480_, at.f_82481_).m_82400_(RENDER_DISTANCE);
            for (Entity entity : f_91073_.m_6249_(null, inView, e -> true)) {
                if (entity == camera.m_90592_() && f_91066_.m_92176_().m_90612_()) {
                    continue;
                }
                entityRenderDispatcher.draw(entity, partialTick, levelPose, renderBuffers.m_110104_(), FULL_BRIGHT);
            }
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                    new PoseStack(), partialTick, camera));
            renderBuffers.m_110104_().m_109911_();
        }
        GuiGraphics graphics = new GuiGraphics(window.m_85445_(), window.m_85446_());
        if (f_91074_ != null && !f_91066_.f_92062_) {
            for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(graphics, partialTick, overlay.type()))) {
                    MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, partialTick, overlay.type()));
                }
            }
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
        }
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        return graphics;
    }

    /**
     * Host side: the crosshair target, as the game picks it each frame: the nearest pickable
     * entity whose box the viewer's look meets within entity reach, else where the look meets a
     * block within block reach (or misses).
     */
    private void pick(Entity viewer, float partialTick) {
        f_91076_ = null;
        f_91077_ = null;
        if (viewer == null) {
            return;
        }
        Vec3 eye = viewer.m_20299_(partialTick);
        Vec3 look = viewer.m_20252_(partialTick);
        f_91077_ = f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(BLOCK_REACH)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        double reach = Math.min(ENTITY_REACH, eye.m_82554_(f_91077_.m_82450_()));
        Vec3 end = eye.m_82549_(look.m_82490_(reach));
        AABB swept = viewer.m_20191_().m_82369_(look.m_82490_(reach)).m_82400_(1.0D);
        double nearest = reach * reach;
        for (Entity entity : f_91073_.m_6249_(viewer, swept, e -> !e.m_5833_() && e.m_6087_())) {
            Optional<Vec3> hit = entity.m_20191_().m_82371_(eye, end);
            // An eye inside the entity's box picks it where the eye is.
            if (entity.m_20191_().m_82381_(new AABB(eye.f_82479_, eye.f_82480_, eye.f_82481_, eye.f_82479_, eye.f_82480_, eye.f_82481_))) {
                hit = Optional.of(eye);
            }
            if (hit.isPresent() && eye.m_82557_(hit.get()) <= nearest) {
                nearest = eye.m_82557_(hit.get());
                f_91076_ = entity;
                f_91077_ = new EntityHitResult(entity, hit.get());
            }
        }
    }

    /**
     * Host side: a keyboard key goes down. An open screen gets the key; with no screen the
     * mappings bound to it are pressed. Then InputEvent.Key is fired.
     */
    public void pressKey(int keyCode) {
        InputConstants.setKeyHeld(window.m_85439_(), keyCode, true);
        if (f_91080_ != null) {
            f_91080_.m_7933_(keyCode, 0, 0);
        } else {
            KeyMapping.setBoundKey(new InputConstants.Key(InputConstants.Type.KEYSYM, keyCode), true);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 0, 1, 0));
    }

    /** Host side: a keyboard key goes up; its mappings are released and InputEvent.Key is fired. */
    public void releaseKey(int keyCode) {
        InputConstants.setKeyHeld(window.m_85439_(), keyCode, false);
        KeyMapping.setBoundKey(new InputConstants.Key(InputConstants.Type.KEYSYM, keyCode), false);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 0, 0, 0));
    }

    /** Host side: a mouse click (press then release) on the open screen; true if something took it. */
    public boolean clickScreen(double mouseX, double mouseY, int button) {
        if (f_91080_ == null) {
            return false;
        }
        Screen screen = f_91080_;
        boolean taken = screen.m_6375_(mouseX, mouseY, button);
        screen.m_6348_(mouseX, mouseY, button);
        return taken;
    }

    /** Host side: the mouse wheel turns over the open screen (ScreenEvent.MouseScrolled.Pre first). */
    public boolean scrollScreen(double mouseX, double mouseY, double delta) {
        if (f_91080_ == null) {
            return false;
        }
        Screen screen = f_91080_;
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mouseX, mouseY, delta))) {
            return true;
        }
        return screen.m_6050_(mouseX, mouseY, delta);
    }
}
