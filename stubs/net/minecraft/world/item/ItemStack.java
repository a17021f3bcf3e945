// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/** An item, a count and an optional tag (display name and damage live in the tag, as in the game). */
public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public Item m_41720_() {return m_41619_() ? Items.f_41852_ : item;}

    public boolean m_41619_() {return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;}

    public boolean m_150930_(Item other) {return m_41720_() == other;}

    public int m_41613_() {return m_41619_() ? 0 : count;}
    public void m_41764_(int count) {if (this != f_41583_) this.count = count;}
    public void m_41769_(int amount) {m_41764_(count + amount);}
    public void m_41774_(int amount) {m_41769_(-amount);}

    public int m_41741_() {return m_41720_().m_41459_();}

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }
    public ItemStack m_255036_(int count) {
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    // ---- tag

    public boolean m_41782_() {return !m_41619_() && tag != null && !tag.m_128456_();}
    public CompoundTag m_41783_() {return tag;}
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
    public CompoundTag m_41737_(String key) {return tag != null && tag.m_128441_(key) ? tag.m_128469_(key) : null;}

    // ---- name

    /** Custom name (kept as plain text under display.Name) or the item's name. */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128441_("Name")) return Component.m_237113_(display.m_128461_("Name"));
        return m_41720_().m_7626_(this);
    }

    // ---- damage

    public boolean m_41763_() {return !m_41619_() && m_41720_().m_41465_();}
    public int m_41773_() {return tag == null ? 0 : tag.m_128451_("Damage");}
    public void m_41721_(int damage) {m_41784_().m_128405_("Damage", Math.max(0, damage));}
    public int m_41776_() {return m_41720_().m_41462_();}

    /** Adds damage; a stack that reaches its maximum breaks (shrinks by one) and the callback runs. */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        // The game also spares creative players and the client side and lets Unbreaking cancel
        // damage; here the full amount is applied. With a maximum of 59, damage 58 plus 1 reaches
        // 59, so the stack shrinks by one and its damage resets to 0.
        if (!m_41763_()) return;
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    // ---- comparison, save

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag));
    }

    /** Writes id, Count and tag. */
    public CompoundTag m_41739_(CompoundTag out) {
        var key = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", key == null ? "minecraft:air" : key.toString());
        // Count is an int here; the game writes it as a byte.
        out.m_128405_("Count", m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** Reads what {@link #m_41739_} wrote; unknown items give EMPTY. */
    public static ItemStack m_41712_(CompoundTag in) {
        Item item = ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(in.m_128461_("id")));
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128451_("Count"));
        if (in.m_128441_("tag")) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    @Override public String toString() {return m_41613_() + " " + m_41720_();}
}
