// Stand-in for Minecraft's BlockPos: only the members this mod calls.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** containing: the block holding the point */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** asLong: x in the top 26 bits, z in the next 26, y in the low 12 */
    public long m_121878_() {
        return ((long) m_123341_() & 0x3FFFFFFL) << 38 | ((long) m_123343_() & 0x3FFFFFFL) << 12
                | ((long) m_123342_() & 0xFFFL);
    }

    /** above */
    public BlockPos m_7494_() {
        return m_121945_(Direction.UP);
    }

    /** below */
    public BlockPos m_7495_() {
        return m_121945_(Direction.DOWN);
    }

    /** relative: the neighbour on that side */
    public BlockPos m_121945_(Direction direction) {
        return new BlockPos(m_123341_() + direction.stepX, m_123342_() + direction.stepY, m_123343_() + direction.stepZ);
    }

    /** immutable */
    public BlockPos m_7949_() {
        return this;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        /** set */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(x, y, z);
        }
    }
}
