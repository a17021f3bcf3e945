// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** A growable big-endian byte buffer with its own reader and writer index (no netty). */
public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex, writerIndex;

    public FriendlyByteBuf() { this(64); }
    public FriendlyByteBuf(int capacity) { data = new byte[Math.max(capacity, 16)]; }
    /** Wraps bytes to read them back. */
    public FriendlyByteBuf(byte[] bytes) { data = bytes.clone(); writerIndex = bytes.length; }

    // ---- plumbing ----
    private void ensure(int extra) {
        if (writerIndex + extra > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
    }
    private void need(int n) {
        if (readerIndex + n > writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
    }
    public int readableBytes() { return writerIndex - readerIndex; }
    public boolean isReadable() { return readableBytes() > 0; }
    public boolean isReadable(int n) { return readableBytes() >= n; }
    public int readerIndex() { return readerIndex; }
    public FriendlyByteBuf readerIndex(int i) { readerIndex = i; return this; }
    public int writerIndex() { return writerIndex; }
    public FriendlyByteBuf writerIndex(int i) { writerIndex = i; return this; }
    public int capacity() { return data.length; }
    public FriendlyByteBuf clear() { readerIndex = writerIndex = 0; return this; }
    public FriendlyByteBuf skipBytes(int n) { need(n); readerIndex += n; return this; }
    /** The readable bytes, copied. */
    public byte[] array() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }
    public FriendlyByteBuf copy() { return new FriendlyByteBuf(array()); }
    public boolean release() { return true; }

    // ---- primitives ----
    public FriendlyByteBuf writeByte(int v) { ensure(1); data[writerIndex++] = (byte) v; return this; }
    public byte readByte() { need(1); return data[readerIndex++]; }
    public short readUnsignedByte() { return (short) (readByte() & 0xFF); }
    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeShort(int v) { writeByte(v >> 8); return writeByte(v); }
    public short readShort() { return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF); }
    public int readUnsignedShort() { return readShort() & 0xFFFF; }
    public FriendlyByteBuf writeChar(int v) { return writeShort(v); }
    public char readChar() { return (char) readShort(); }
    public FriendlyByteBuf writeInt(int v) { writeShort(v >> 16); return writeShort(v); }
    public int readInt() { return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF; }
    public long readUnsignedInt() { return readInt() & 0xFFFFFFFFL; }
    public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >> 32)); return writeInt((int) v); }
    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }
    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToRawIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToRawLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }
    public FriendlyByteBuf writeBytes(byte[] v) { return writeBytes(v, 0, v.length); }
    public FriendlyByteBuf writeBytes(byte[] v, int offset, int length) { ensure(length); System.arraycopy(v, offset, data, writerIndex, length); writerIndex += length; return this; }
    public FriendlyByteBuf writeBytes(FriendlyByteBuf other) { byte[] b = other.array(); other.readerIndex = other.writerIndex; return writeBytes(b); }
    public FriendlyByteBuf readBytes(byte[] into) { need(into.length); System.arraycopy(data, readerIndex, into, 0, into.length); readerIndex += into.length; return this; }
    public FriendlyByteBuf readBytes(int n) { byte[] b = new byte[n]; readBytes(b); return new FriendlyByteBuf(b); }

    // ---- var ints ----
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }
    public FriendlyByteBuf writeVarInt(int v) { return m_130130_(v); }
    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public int readVarInt() { return m_130242_(); }
    public FriendlyByteBuf m_130103_(long v) {
        while ((v & ~0x7FL) != 0) { writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        return writeByte((int) v);
    }
    public FriendlyByteBuf writeVarLong(long v) { return m_130103_(v); }
    public long m_130258_() {
        long value = 0; int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public long readVarLong() { return m_130258_(); }

    // ---- strings, ids, arrays ----
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        return writeBytes(bytes);
    }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { return m_130072_(s, maxLength); }
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }
    public FriendlyByteBuf writeUtf(String s) { return m_130070_(s); }
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength * 3) throw new RuntimeException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new RuntimeException("The received encoded string buffer length is less than zero! Weird string!");
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new RuntimeException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public String readUtf(int maxLength) { return m_130136_(maxLength); }
    public String m_130277_() { return m_130136_(32767); }
    public String readUtf() { return m_130277_(); }
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return m_130085_(id); }
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); }
    public ResourceLocation readResourceLocation() { return m_130281_(); }
    public FriendlyByteBuf m_130077_(UUID id) { writeLong(id.getMostSignificantBits()); return writeLong(id.getLeastSignificantBits()); }
    public FriendlyByteBuf writeUUID(UUID id) { return m_130077_(id); }
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }
    public UUID readUUID() { return m_130259_(); }
    public FriendlyByteBuf m_130087_(byte[] bytes) { m_130130_(bytes.length); return writeBytes(bytes); }
    public FriendlyByteBuf writeByteArray(byte[] bytes) { return m_130087_(bytes); }
    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength || length < 0) throw new RuntimeException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }
    public byte[] readByteArray(int maxLength) { return m_130101_(maxLength); }
    public byte[] m_130052_() { return m_130101_(readableBytes()); }
    public byte[] readByteArray() { return m_130052_(); }
    public FriendlyByteBuf m_130089_(int[] values) { m_130130_(values.length); for (int v : values) m_130130_(v); return this; }
    public FriendlyByteBuf writeVarIntArray(int[] values) { return m_130089_(values); }
    public int[] m_130100_() { int n = m_130242_(); if (n > readableBytes()) throw new RuntimeException("VarIntArray with size " + n + " is bigger than allowed"); int[] v = new int[n]; for (int i = 0; i < n; i++) v[i] = m_130242_(); return v; }
    public int[] readVarIntArray() { return m_130100_(); }
    public FriendlyByteBuf m_130091_(long[] values) { m_130130_(values.length); for (long v : values) writeLong(v); return this; }
    public FriendlyByteBuf writeLongArray(long[] values) { return m_130091_(values); }
    public long[] m_178381_() { int n = m_130242_(); if (n > readableBytes() / 8) throw new RuntimeException("LongArray with size " + n + " is bigger than allowed"); long[] v = new long[n]; for (int i = 0; i < n; i++) v[i] = readLong(); return v; }
    public long[] readLongArray() { return m_178381_(); }

    // ---- game values ----
    public FriendlyByteBuf m_130064_(BlockPos pos) { return writeLong(pos.m_121878_()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { return m_130064_(pos); }
    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }
    public BlockPos readBlockPos() { return m_130135_(); }
    public <T extends Enum<T>> FriendlyByteBuf m_130068_(Enum<T> value) { return m_130130_(value.ordinal()); }
    public <T extends Enum<T>> FriendlyByteBuf writeEnum(Enum<T> value) { return m_130068_(value); }
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return m_130066_(type); }
    /** Nbt: a 0 byte for null, else the binary compound. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) return writeByte(0);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.m_128941_(tag, new DataOutputStream(bytes));
            return writeBytes(bytes.toByteArray());
        } catch (IOException e) { throw new RuntimeException(e); }
    }
    public FriendlyByteBuf writeNbt(CompoundTag tag) { return m_130079_(tag); }
    public CompoundTag m_130081_(NbtAccounter accounter) {
        need(1);
        if (data[readerIndex] == 0) { readerIndex++; return null; }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data, readerIndex, readableBytes());
            int before = in.available();
            CompoundTag tag = NbtIo.m_128934_(new DataInputStream(in), accounter);
            readerIndex += before - in.available();
            return tag;
        } catch (IOException e) { throw new RuntimeException(e); }
    }
    public CompoundTag m_130260_() { return m_130081_(new NbtAccounter(2097152L)); }
    public CompoundTag readNbt() { return m_130260_(); }
    public CompoundTag m_130261_() { return m_130081_(NbtAccounter.f_128917_); }
    public CompoundTag readAnySizeNbt() { return m_130261_(); }
    /** Components travel as their plain text. */
    public FriendlyByteBuf m_130083_(Component c) { return m_130072_(c.getString(), 262144); }
    public FriendlyByteBuf writeComponent(Component c) { return m_130083_(c); }
    public Component m_130238_() { return Component.m_237113_(m_130136_(262144)); }
    public Component readComponent() { return m_130238_(); }
    public FriendlyByteBuf writeVec3(Vec3 v) { writeDouble(v.x); writeDouble(v.y); return writeDouble(v.z); }
    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }

    // ---- containers ----
    @FunctionalInterface public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {}
    @FunctionalInterface public interface Reader<T> extends Function<FriendlyByteBuf, T> {}

    public <T> void m_236828_(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer) { m_130130_(values.size()); for (T v : values) writer.accept(this, v); }
    public <T> void writeCollection(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer) { m_236828_(values, writer); }
    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> factory, Function<FriendlyByteBuf, T> reader) {
        int n = m_130242_();
        C out = factory.apply(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }
    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, Function<FriendlyByteBuf, T> reader) { return m_236838_(factory, reader); }
    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) { return m_236838_(ArrayList::new, reader); }
    public <T> List<T> readList(Function<FriendlyByteBuf, T> reader) { return m_236845_(reader); }
    public <K, V> void m_236831_(Map<K, V> map, BiConsumer<FriendlyByteBuf, K> keys, BiConsumer<FriendlyByteBuf, V> values) {
        m_130130_(map.size());
        map.forEach((k, v) -> { keys.accept(this, k); values.accept(this, v); });
    }
    public <K, V> void writeMap(Map<K, V> map, BiConsumer<FriendlyByteBuf, K> keys, BiConsumer<FriendlyByteBuf, V> values) { m_236831_(map, keys, values); }
    public <K, V, M extends Map<K, V>> M m_236841_(IntFunction<M> factory, Function<FriendlyByteBuf, K> keys, Function<FriendlyByteBuf, V> values) {
        int n = m_130242_();
        M out = factory.apply(n);
        for (int i = 0; i < n; i++) { K k = keys.apply(this); out.put(k, values.apply(this)); }
        return out;
    }
    public <K, V, M extends Map<K, V>> M readMap(IntFunction<M> factory, Function<FriendlyByteBuf, K> keys, Function<FriendlyByteBuf, V> values) { return m_236841_(factory, keys, values); }
    public <K, V> Map<K, V> m_236847_(Function<FriendlyByteBuf, K> keys, Function<FriendlyByteBuf, V> values) { return m_236841_(LinkedHashMap::new, keys, values); }
    public <K, V> Map<K, V> readMap(Function<FriendlyByteBuf, K> keys, Function<FriendlyByteBuf, V> values) { return m_236847_(keys, values); }
    public <T> void m_236835_(Optional<T> value, BiConsumer<FriendlyByteBuf, T> writer) { writeBoolean(value.isPresent()); value.ifPresent(v -> writer.accept(this, v)); }
    public <T> void writeOptional(Optional<T> value, BiConsumer<FriendlyByteBuf, T> writer) { m_236835_(value, writer); }
    public <T> Optional<T> m_236860_(Function<FriendlyByteBuf, T> reader) { return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty(); }
    public <T> Optional<T> readOptional(Function<FriendlyByteBuf, T> reader) { return m_236860_(reader); }
    public <T> void m_236821_(T value, BiConsumer<FriendlyByteBuf, T> writer) { writeBoolean(value != null); if (value != null) writer.accept(this, value); }
    public <T> void writeNullable(T value, BiConsumer<FriendlyByteBuf, T> writer) { m_236821_(value, writer); }
    public <T> T m_236868_(Function<FriendlyByteBuf, T> reader) { return readBoolean() ? reader.apply(this) : null; }
    public <T> T readNullable(Function<FriendlyByteBuf, T> reader) { return m_236868_(reader); }
}
