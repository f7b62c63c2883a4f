package com.calnotia.aylelrpgleveling.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-only рендер «нити кинжала» разбойника: светящаяся объёмная нить (три пересекающиеся ленты,
 * провисающие посередине) и 3D-кинжал, который летит от руки разбойника к цели и возвращается.
 * Полёты рисуются на стадии AFTER_PARTICLES. Кроме того, над помеченными сущностями
 * рисуются маленькие кинжалы-метки.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ThiefThreadDaggerClientEffects {

    public static final ResourceLocation DAGGER_MODEL = new ResourceLocation("aylelrpgleveling", "effect/thief_thread_dagger");

    /** Кинжал летит к цели OUT_TICKS тиков, затем возвращается за BACK_TICKS тиков. */
    private static final float OUT_TICKS = 4F;
    private static final float BACK_TICKS = 5F;
    /** Масштаб кинжала от 1x1 модели. */
    private static final float DAGGER_SIZE = 0.6F;
    /** Расстояние от центра кинжала до навершия, к которому крепится нить. */
    private static final double HALF = 0.31;
    /** R G B — мягкий синеватый оттенок нити. */
    private static final float R = 0.42F, G = 0.86F, B = 1.0F;

    private static final int MAX_FLIGHTS = 64;
    private static final double MAX_DISTANCE_SQ = 64.0 * 64.0;

    /** Полёт одного кинжала; позиции берём свежими из мира каждый кадр. */
    private record Flight(int thiefId, int targetId, long startTick) {}

    private static final List<Flight> FLIGHTS = new ArrayList<>();

    private ThiefThreadDaggerClientEffects() {}

    /** Запускает полёт кинжала от разбойника к цели. */
    public static void receiveRiposte(int thiefId, int targetId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // Flights are appended, so index 0 is always the oldest one and is evicted first when the
        // cap of 64 is reached.
        if (FLIGHTS.size() >= MAX_FLIGHTS) {
            FLIGHTS.remove(0);
        }
        FLIGHTS.add(new Flight(thiefId, targetId, level.m_46467_()));
    }

    /** Marks on each entity: target entity id → {mark count, expiry game tick}. */
    private static final Map<Integer, long[]> MARKS = new HashMap<>();
    /** Scale of each mark dagger. */
    private static final float MARK_SIZE = 0.32F;
    /** Gap between neighbouring marks. */
    private static final float MARK_SPACING = 0.24F;
    /** Высота ряда меток над головой цели. */
    private static final float MARK_HEIGHT_ABOVE_HEAD = 0.45F;

    /**
     * Задаёт число меток на цели и сколько тиков они живут; при нуле в любом из них метки снимаются.
     */
    public static void receiveMarks(int targetId, int count, int ticks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        if (count > 0 && ticks > 0) {
            // Replaces any earlier entry for this target instead of adding to it. The expiry is
            // the current tick plus ticks.
            MARKS.put(targetId, new long[] {count, level.m_46467_() + ticks});
        } else {
            MARKS.remove(targetId);
        }
    }

    /** Рисует летящие кинжалы и их нити. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (FLIGHTS.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        float pt = event.getPartialTick();
        double now = level.m_46467_() + (double) pt;
        // Flights are dropped once older than OUT_TICKS + BACK_TICKS (9 ticks), or when their
        // start lies more than one tick ahead of now, so no flight can linger in the list.
        FLIGHTS.removeIf(f -> (now - f.startTick() > OUT_TICKS + BACK_TICKS) || now < f.startTick() - 1);
        if (FLIGHTS.isEmpty()) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        BakedModel model = mc.m_91304_().getModel(DAGGER_MODEL);

        for (Flight f : FLIGHTS) {
            Entity thief = level.m_6815_(f.thiefId());
            Entity target = level.m_6815_(f.targetId());
            if (thief == null || target == null) continue;

            Vec3 hand = handPoint(thief, pt);
            // Culling uses the hand point only: flights whose hand is more than 64 blocks from the
            // camera are skipped even if the target is near.
            if (hand.m_82557_(cam) > MAX_DISTANCE_SQ) continue;
            Vec3 hit = lerpPos(target, pt).m_82520_(0, target.m_20206_() * 0.6, 0);

            // Вперёд до цели, затем назад в руку (по времени жизни), оба отрезка со смягчением.
            float age = (float) Math.max(0.0, now - f.startTick());
            boolean back = age > OUT_TICKS;
            // u is the fraction of the way from hand to hit: 0 to 1 over 4 ticks out, then 1 to 0
            // over 5 ticks back. At age 2, smooth(0.5) gives 0.5; at age 6.5, 1 - smooth(2.5 / 5)
            // also gives 0.5.
            float u = back ? 1F - smooth((age - OUT_TICKS) / BACK_TICKS) : smooth(age / OUT_TICKS);
            Vec3 center = hand.m_82549_(hit.m_82546_(hand).m_82490_(u));
            // On the way back the axis still points from hand to dagger, so the pommel (center
            // minus dir * HALF) stays on the hand side and the thread never crosses the blade.
            Vec3 dir = back ? center.m_82546_(hand) : hit.m_82546_(hand);
            // Keeps an axis when the dagger sits on the hand (u = 0 on return) or hand and hit
            // coincide, so the normalisation below has a nonzero vector.
            if (dir.m_82556_() < 1.0E-6) dir = new Vec3(0, 0, 1);
            dir = dir.m_82541_();
            // Нить от руки до навершия кинжала.
            Vec3 pommel = center.m_82546_(dir.m_82490_(HALF));

            // Endpoints are passed relative to the camera position, as the dagger translation
            // below is. The thread is dimmer on the return leg (0.55 against 0.9).
            thread(pose, buffers, hand.m_82546_(cam), pommel.m_82546_(cam), age, back ? 0.55F : 0.9F);

            // Кинжал: ось X вдоль направления полёта, вращение в полёте и наклон лезвия на 45°.
            pose.m_85836_();
            Vec3 c = center.m_82546_(cam);
            pose.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
            pose.m_252781_(new Quaternionf().rotationTo(1F, 0F, 0F, (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_));
            pose.m_252781_(Axis.f_252529_.m_252961_(age * 0.9F));
            pose.m_252781_(Axis.f_252403_.m_252977_(-45F));
            pose.m_85841_(DAGGER_SIZE, DAGGER_SIZE, DAGGER_SIZE);
            // The shift centres the 1x1 model on the pivot, so the scale and the rotations above
            // act around its middle and not its corner.
            pose.m_252880_(-0.5F, -0.5F, -0.5F);
            mc.m_91291_().m_115189_(model, ItemStack.f_41583_, 15728880, OverlayTexture.f_118083_, pose,
                    buffers.m_6299_(Sheets.m_110791_()));
            pose.m_85849_();
        }
        // Batches are ended once after the loop, for every render type used above. A new render
        // type added in the loop must also be ended here.
        buffers.m_109912_(RenderType.m_110502_());
        buffers.m_109912_(Sheets.m_110791_());
    }

    /**
     * Рисует кинжалы-метки над головой помеченной сущности; просроченные метки снимаются.
     */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        if (MARKS.isEmpty()) return;
        LivingEntity entity = event.getEntity();
        long[] marks = MARKS.get(entity.m_19879_());
        if (marks == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Expiry is checked only while this entity renders. An entity that never renders again
        // keeps its entry until receiveMarks with zero or logout.
        if (mc.f_91073_ == null || mc.f_91073_.m_46467_() >= marks[1] || !entity.m_6084_()) {
            MARKS.remove(entity.m_19879_());
            return;
        }
        int count = (int) marks[0];
        BakedModel model = mc.m_91304_().getModel(DAGGER_MODEL);
        float cameraYaw = mc.f_91063_.m_109153_().m_90590_();
        float age = entity.f_19797_ + event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        // Centres the row on the entity: with count 3, start is -0.24 and the marks sit at -0.24,
        // 0 and 0.24.
        float start = -(count - 1) * MARK_SPACING * 0.5F;
        pose.m_85836_();
        pose.m_252880_(0.0F, entity.m_20206_() + MARK_HEIGHT_ABOVE_HEAD, 0.0F);
        // Разворачиваем ряд меток к камере по горизонтали.
        pose.m_252781_(Axis.f_252436_.m_252977_(-cameraYaw));
        for (int i = 0; i < count; i++) {
            pose.m_85836_();
            // Each mark bobs by up to 0.04 with its phase shifted by 1.1 per index, so neighbours
            // do not move in step.
            pose.m_252880_(start + i * MARK_SPACING, Mth.m_14031_(age * 0.2F + i * 1.1F) * 0.04F, 0.0F);
            // Кинжал-метка остриём вниз.
            pose.m_252781_(Axis.f_252403_.m_252977_(-135F));
            pose.m_85841_(MARK_SIZE, MARK_SIZE, MARK_SIZE);
            pose.m_252880_(-0.5F, -0.5F, -0.5F);
            mc.m_91291_().m_115189_(model, ItemStack.f_41583_, 15728880, OverlayTexture.f_118083_, pose,
                    buffers.m_6299_(Sheets.m_110791_()));
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids from the previous session must not map onto entities of the next one.
        FLIGHTS.clear();
        MARKS.clear();
    }

    private static Vec3 lerpPos(Entity e, float pt) {
        return new Vec3(
                Mth.m_14139_(pt, e.f_19854_, e.m_20185_()),
                Mth.m_14139_(pt, e.f_19855_, e.m_20186_()),
                Mth.m_14139_(pt, e.f_19856_, e.m_20189_()));
    }

    /** Откуда «летит» нить: у правой руки. От 1-го лица — перед камерой справа,
     * от 3-го (и для чужих игроков) — сбоку от тела на высоте плеча. */
    private static Vec3 handPoint(Entity owner, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (owner == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            Vec3 eye = owner.m_20299_(pt);
            Vec3 look = owner.m_20252_(pt);
            Vec3 right = Vec3.m_82498_(0.0F, owner.m_5675_(pt) + 90F);
            return eye.m_82549_(look.m_82490_(0.6)).m_82549_(right.m_82490_(0.3)).m_82520_(0, -0.3, 0);
        }
        float bodyYaw = owner instanceof LivingEntity l
                ? Mth.m_14189_(pt, l.f_20884_, l.f_20883_) : owner.m_146908_();
        Vec3 right = Vec3.m_82498_(0.0F, bodyYaw + 90F);
        // Shoulder point: 0.62 of the entity height up, 0.36 to the side of the interpolated body
        // yaw.
        return lerpPos(owner, pt).m_82520_(0, owner.m_20206_() * 0.62, 0).m_82549_(right.m_82490_(0.36));
    }

    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0F, 1F);
        // Smoothstep on the clamped input: 0 gives 0, 0.5 gives 0.5, 1 gives 1, with zero slope at
        // both ends.
        return x * x * (3F - 2F * x);
    }

    /**
     * Объёмная нить: три пересекающиеся ленты, смещённые по разным осям, вместо плоской ленты.
     * Середина нити провисает вниз, яркость пульсирует вдоль нити со временем.
     */
    private static void thread(PoseStack pose, MultiBufferSource buffers, Vec3 start, Vec3 end, float age, float strength) {
        double len = start.m_82554_(end);
        if (len < 0.001) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = pose.m_85850_().m_252922_();
        // About two segments per block, clamped to 6..24. A length of 2 gives 6, 5 gives 10, and
        // 20 gives 24.
        int n = Math.max(6, Math.min(24, (int) (len * 2.0)));
        double sag = 0.05 * len; // чем длиннее, тем глубже провис
        float th = 0.025F;       // половина толщины каждой ленты

        Vec3 prev = start;
        for (int i = 1; i <= n; i++) {
            double u = (double) i / n;
            // The drop is sag * sin(pi * u): zero at both ends and deepest at the middle. A
            // 10-block thread sags 0.5 there.
            Vec3 p = start.m_82549_(end.m_82546_(start).m_82490_(u)).m_82492_(0.0, sag * Math.sin(Math.PI * u), 0.0);
            // Brightness stays between 0.4 and 1.0 of strength; subtracting age makes the pulse
            // travel along the thread.
            float w = strength * (0.4F + 0.6F * (0.5F + 0.5F * Mth.m_14031_(i * 1.3F - age * 0.7F)));
            float r = R * w, g = G * w, b = B * w;
            // Три ленты, смещённые по Y, X и Z, дают нити объём.
            ribbon(vc, m, prev, p, 0.0F, th, 0.0F, r, g, b);
            // Each ribbon spans 2 * th = 0.05 along its own offset axis.
            ribbon(vc, m, prev, p, th, 0.0F, 0.0F, r, g, b);
            ribbon(vc, m, prev, p, 0.0F, 0.0F, th, r, g, b);
            prev = p;
        }
    }

    /** Один сегмент ленты; смещение (ox/oy/oz) задаёт её плоскость и ширину. */
    private static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b,
                               float ox, float oy, float oz, float r, float g, float bl) {
        vertex(vc, m, a, -ox, -oy, -oz, r, g, bl);
        vertex(vc, m, b, -ox, -oy, -oz, r, g, bl);
        vertex(vc, m, b, ox, oy, oz, r, g, bl);
        vertex(vc, m, a, ox, oy, oz, r, g, bl);
        // обратная сторона той же грани
        vertex(vc, m, a, ox, oy, oz, r, g, bl);
        vertex(vc, m, b, ox, oy, oz, r, g, bl);
        vertex(vc, m, b, -ox, -oy, -oz, r, g, bl);
        vertex(vc, m, a, -ox, -oy, -oz, r, g, bl);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 base, float ox, float oy, float oz,
                               float r, float g, float b) {
        vc.m_252986_(m, (float) base.f_82479_ + ox, (float) base.f_82480_ + oy, (float) base.f_82481_ + oz)
                .m_85950_(r, g, b, 1.0F).m_5752_();
    }
}
