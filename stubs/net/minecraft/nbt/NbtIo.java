// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

import java.io.*;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Binary NBT: a named root compound, big-endian, modified UTF-8 names. */
public class NbtIo {
    public static CompoundTag m_128928_(DataInput in) throws IOException { return m_128934_(in, NbtAccounter.f_128917_); }
    public static CompoundTag m_128934_(DataInput in, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamed(in, accounter);
        if (tag instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.m_7060_());
        out.writeUTF("");
        tag.m_6434_(out);
    }

    private static Tag readUnnamed(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        if (id == Tag.TAG_END) return EndTag.f_128534_;
        in.readUTF();
        // A failed payload read, such as an unknown tag id, throws its IOException straight
        // through; Minecraft wraps it in a ReportedException with a crash report.
        return readPayload(id, in, 0, accounter);
    }

    static Tag readPayload(byte id, DataInput in, int depth, NbtAccounter acc) throws IOException {
        // Checked for every tag type, while Minecraft checks depth only when loading lists and
        // compounds, so a primitive element of a list at depth 512 fails here but loads in
        // Minecraft.
        if (depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (id) {
            case Tag.TAG_END: return EndTag.f_128534_;
            case Tag.TAG_BYTE: acc.m_6800_(9); return ByteTag.m_128266_(in.readByte());
            case Tag.TAG_SHORT: acc.m_6800_(10); return ShortTag.m_129258_(in.readShort());
            case Tag.TAG_INT: acc.m_6800_(12); return IntTag.m_128679_(in.readInt());
            case Tag.TAG_LONG: acc.m_6800_(16); return LongTag.m_128882_(in.readLong());
            case Tag.TAG_FLOAT: acc.m_6800_(12); return FloatTag.m_128566_(in.readFloat());
            case Tag.TAG_DOUBLE: acc.m_6800_(16); return DoubleTag.m_128500_(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                acc.m_6800_(24);
                int n = in.readInt(); acc.m_6800_(n);
                byte[] v = new byte[n]; in.readFully(v);
                return new ByteArrayTag(v);
            }
            case Tag.TAG_STRING: { acc.m_6800_(36); String s = in.readUTF(); acc.m_6800_(2L * s.length()); return StringTag.m_129297_(s); }
            case Tag.TAG_LIST: {
                acc.m_6800_(37);
                byte type = in.readByte();
                int n = in.readInt();
                if (type == Tag.TAG_END && n > 0) throw new RuntimeException("Missing type on ListTag");
                acc.m_6800_(4L * n);
                List<Tag> list = new ArrayList<>(Math.min(n, 4096));
                for (int i = 0; i < n; i++) list.add(readPayload(type, in, depth + 1, acc));
                return new ListTag(list, type);
            }
            case Tag.TAG_COMPOUND: {
                acc.m_6800_(48);
                Map<String, Tag> map = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    acc.m_6800_(28 + 2L * key.length());
                    Tag value = readPayload(t, in, depth + 1, acc);
                    if (map.put(key, value) == null) acc.m_6800_(36);
                }
                return new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY: {
                acc.m_6800_(24);
                int n = in.readInt(); acc.m_6800_(4L * n);
                int[] v = new int[n]; for (int i = 0; i < n; i++) v[i] = in.readInt();
                return new IntArrayTag(v);
            }
            case Tag.TAG_LONG_ARRAY: {
                acc.m_6800_(24);
                int n = in.readInt(); acc.m_6800_(8L * n);
                long[] v = new long[n]; for (int i = 0; i < n; i++) v[i] = in.readLong();
                return new LongArrayTag(v);
            }
            default: throw new IOException("Invalid tag id: " + id);
        }
    }
}
