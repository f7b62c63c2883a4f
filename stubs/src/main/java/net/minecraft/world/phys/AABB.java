// Stand-in for Minecraft's AABB: only the members this mod calls.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class AABB {
    /**
     * These bounds are private here, while Minecraft's AABB exposes minX through maxZ as public
     * final fields.
     */
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    /** maxY */
    public final double f_82292_;
    private final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** The unit cube of a block. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** expandTowards */
    public AABB m_82369_(Vec3 v) {
        double x1 = minX, y1 = minY, z1 = minZ, x2 = maxX, y2 = f_82292_, z2 = maxZ;
        if (v.f_82479_ < 0) x1 += v.f_82479_; else x2 += v.f_82479_;
        if (v.f_82480_ < 0) y1 += v.f_82480_; else y2 += v.f_82480_;
        if (v.f_82481_ < 0) z1 += v.f_82481_; else z2 += v.f_82481_;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    /** inflate(x, y, z) */
    public AABB m_82377_(double x, double y, double z) {
        return new AABB(minX - x, minY - y, minZ - z, maxX + x, f_82292_ + y, maxZ + z);
    }

    /** inflate */
    public AABB m_82400_(double amount) {
        return m_82377_(amount, amount, amount);
    }

    /** intersects */
    public boolean m_82381_(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.f_82292_ && f_82292_ > o.minY
                && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** getCenter */
    public Vec3 m_82399_() {
        return new Vec3((minX + maxX) / 2.0, (minY + f_82292_) / 2.0, (minZ + maxZ) / 2.0);
    }

    /**
     * clip: the first point where the segment from-to enters this box through a face, if it
     * does; a segment that starts inside the box enters none, so it gives no point
     */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] delta = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, f_82292_, maxZ};
        double enter = Double.NEGATIVE_INFINITY, exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-12) {
                if (start[axis] < lo[axis] || start[axis] > hi[axis]) return Optional.empty();
                continue;
            }
            double t1 = (lo[axis] - start[axis]) / delta[axis];
            double t2 = (hi[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) return Optional.empty();
        }
        if (enter < 0.0) return Optional.empty();
        return Optional.of(new Vec3(start[0] + delta[0] * enter, start[1] + delta[1] * enter,
                start[2] + delta[2] * enter));
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + f_82292_ + ", " + maxZ + "]";
    }
}
