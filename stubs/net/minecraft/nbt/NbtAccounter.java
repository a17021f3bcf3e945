// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

/** Counts bytes read while decoding NBT and fails past the quota. */
public class NbtAccounter {
    public static final NbtAccounter f_128917_ = new NbtAccounter(0L) { @Override public void m_6800_(long bytes) {} };
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) { this.quota = quota; }

    public void m_6800_(long bytes) {
        usage += bytes;
        if (usage > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + "bytes where max allowed: " + quota);
    }
}
