// Stand-in for Minecraft's FriendlyByteBuf: only the members this mod calls, over a Netty ByteBuf.
package net.minecraft.network;

import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Wraps a Netty ByteBuf instead of extending ByteBuf as Minecraft's class does, so an instance
 * cannot be passed where a ByteBuf is expected.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_COMPONENT_LENGTH = 262144;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // ---------------------------------------------------------------- Netty's own reads and writes

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public boolean release() {
        return source.release();
    }

    // ---------------------------------------------------------------- variable-length numbers

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0L) {
            source.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new IllegalStateException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeVarIntArray */
    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }

    /** readVarIntArray(maxLength) */
    public int[] m_130116_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength) {
            throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = m_130242_();
        return values;
    }

    // ---------------------------------------------------------------- text

    /** writeUtf (at most 32767 characters) */
    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, MAX_STRING_LENGTH);
    }

    /** writeUtf(text, maxLength): throws when the text is longer than maxLength */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        // Minecraft throws Netty's EncoderException for both length checks; this stub throws
        // IllegalArgumentException, which a handler catching EncoderException will miss.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readUtf (at most 32767 characters) */
    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        // Minecraft throws DecoderException for these read checks; this stub throws
        // IllegalStateException instead.
        if (length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero!");
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** writeComponent */
    public FriendlyByteBuf m_130083_(Component component) {
        return m_130072_(Component.Serializer.toJson(component), MAX_COMPONENT_LENGTH);
    }

    /** readComponent */
    public Component m_130238_() {
        return Component.Serializer.fromJson(m_130136_(MAX_COMPONENT_LENGTH));
    }

    // ---------------------------------------------------------------- game values

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    /** One bit per constant of the enum, in declaration order. */
    public <E extends Enum<E>> FriendlyByteBuf writeEnumSet(EnumSet<E> set, Class<E> type) {
        E[] constants = type.getEnumConstants();
        byte[] bits = new byte[(constants.length + 7) / 8];
        for (E e : set) bits[e.ordinal() / 8] |= (byte) (1 << (e.ordinal() % 8));
        source.writeBytes(bits);
        return this;
    }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        // Three ints, 12 bytes, where Minecraft packs the position into one long, so these bytes
        // differ from a real client's.
        source.writeInt(pos.m_123341_());
        source.writeInt(pos.m_123342_());
        source.writeInt(pos.m_123343_());
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() {
        return new BlockPos(source.readInt(), source.readInt(), source.readInt());
    }

    /** writeId: the value's registry name */
    public <T> FriendlyByteBuf m_236818_(Registry<T> registry, T value) {
        // Minecraft writes the value's numeric registry id as a VarInt and throws for an
        // unregistered value; this stub writes the name as text, an empty string when the registry
        // has none.
        ResourceLocation key = registry.m_7981_(value);
        return m_130070_(key == null ? "" : key.toString());
    }

    /** readById: the registered value of that name (null when unknown) */
    public <T> T m_236816_(Registry<T> registry) {
        // Expects the name text written above rather than Minecraft's VarInt id.
        String key = m_130277_();
        ResourceLocation id = ResourceLocation.m_135820_(key);
        return id == null ? null : registry.m_7745_(id);
    }

    /** writeItem: presence flag, then the stack's saved tag as SNBT text */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack.m_41619_()) {
            source.writeBoolean(false);
            return this;
        }
        source.writeBoolean(true);
        // Minecraft writes the item id, a count byte and binary NBT after the flag; here the whole
        // saved compound goes as UTF-8 SNBT text with a VarInt byte length and no size limit.
        writeLongString(stack.m_41739_(new net.minecraft.nbt.CompoundTag()).toString());
        return this;
    }

    /** readItem */
    public ItemStack m_130267_() {
        if (!source.readBoolean()) return ItemStack.f_41583_;
        String text = readLongString();
        try {
            return ItemStack.m_41712_(TagParser.m_129359_(text));
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException("Unreadable item stack " + text, e);
        }
    }

    public <T> FriendlyByteBuf writeCollection(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(values.size());
        for (T value : values) writer.accept(this, value);
        return this;
    }

    public <T> FriendlyByteBuf writeNullable(T value, BiConsumer<FriendlyByteBuf, T> writer) {
        if (value == null) {
            writeBoolean(false);
        } else {
            writeBoolean(true);
            writer.accept(this, value);
        }
        return this;
    }

    /** Count, then per property: name, value, optional signature. */
    public FriendlyByteBuf writeGameProfileProperties(PropertyMap properties) {
        m_130130_(properties.size());
        for (Map.Entry<String, Property> e : properties.entries()) {
            m_130070_(e.getKey());
            m_130070_(e.getValue().getValue());
            writeNullable(e.getValue().getSignature(), FriendlyByteBuf::m_130070_);
        }
        return this;
    }

    private void writeLongString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
    }

    private String readLongString() {
        byte[] bytes = new byte[m_130242_()];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
