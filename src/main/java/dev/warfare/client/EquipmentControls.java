/*
 * Drives hotbar slot changes and medical item use for a live player, keeping its progress in
 * static fields between calls. medical() remembers a slot to return to, selects the supply slot
 * and, for morphine, forces the f_92095_ key mapping down. tick() must then run every client tick:
 * it keeps or drops that forced hold and switches back once the use ends, or once a screen opened
 * during it closes. cancel() clears any pending return without switching, and it runs before every
 * new selection so stale state cannot restore over a fresh choice. render() labels the held item
 * for 2.5 seconds after each select().
 */
package dev.warfare.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.tacz.guns.api.item.IGun;

import dev.warfare.LiveWorldCycle;
import dev.warfare.Medical;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

/** Hotbar selection and medical item use while deployed; only changes the selected slot. */
public final class EquipmentControls {
    /**
     * Slot to return to after a medical use, or -1 when no use is pending; tick() does nothing
     * past its useDown branch while this is negative.
     */
    private static int restoreSlot = -1;
    /**
     * Hotbar slot of the supply in use; if the selected slot moves away from it, tick() cancels
     * instead of restoring.
     */
    private static int medicalSlot = -1;
    /**
     * Countdown for the morphine forced hold, started at 45; zero means no forced hold.
     */
    private static int autoTicks;
    /**
     * Set once a screen is seen during a non-morphine use, so the slot is restored when that
     * screen closes.
     */
    private static boolean sawScreen;
    /**
     * True only while this class forced the mapping down, so releaseUse() never lifts a hold it
     * did not set.
     */
    private static boolean ownsUse;
    /**
     * Wall-clock millisecond deadline for the held-item hint drawn by render().
     */
    private static long hintUntil;

    private EquipmentControls() {}

    /**
     * True when client state is fresh and present, the player exists and passes m_6084_, and
     * either the state reports deployment or the player is in LiveWorldCycle.LOBBY; every public
     * action checks this first.
     */
    public static boolean deployed() {
        Minecraft minecraft = Minecraft.m_91087_();
        return ClientState.fresh() && ClientState.state != null && minecraft.f_91074_ != null
                && (ClientState.state.deployed() || minecraft.f_91074_.m_9236_().m_46472_().equals(LiveWorldCycle.LOBBY))
                && minecraft.f_91074_.m_6084_();
    }

    /**
     * Scans hotbar slots 0 to 8 for the first non-empty stack whose registry id is "firstaid:"
     * plus type; for example, "bandage" matches firstaid:bandage. Returns -1 when nothing matches
     * or there is no player.
     */
    public static int slot(String type) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return -1;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = minecraft.f_91074_.m_150109_().m_8020_(i);
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (!stack.m_41619_() && id != null && id.toString().equals("firstaid:" + type)) return i;
        }
        return -1;
    }

    /**
     * Only the first matching stack is counted, so copies in other hotbar slots are not summed;
     * the result is 0 when none is found.
     */
    public static int count(String type) {
        int slot = slot(type);
        return slot < 0 ? 0 : Minecraft.m_91087_().f_91074_.m_150109_().m_8020_(slot).m_41613_();
    }

    /**
     * Sets the slot locally and sends it to the server so both sides agree, then restarts the 2.5
     * s hint; the slot is not range-checked, so callers pass 0 to 8.
     */
    public static void select(int slot) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91074_.m_150109_().f_35977_ = slot;
        minecraft.m_91403_().m_104955_(new ServerboundSetCarriedItemPacket(slot));
        hintUntil = System.currentTimeMillis() + 2500L;
    }

    /**
     * Toggles between hotbar 0 and 1: from 0 it goes to 1, and from any other slot it goes to 0.
     */
    public static void swap() {
        if (!deployed()) return;
        cancel();
        int next = Minecraft.m_91087_().f_91074_.m_150109_().f_35977_ == 0 ? 1 : 0;
        select(next);
    }

    public static void medical(String type) {
        if (!deployed()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        int slot = slot(type);
        if (slot < 0) {
            ClientState.toast("No " + type + " remaining");
            return;
        }
        cancel();
        // Only slots 0 and 1 are remembered; from any other slot the return goes to 0, so a
        // bandage used while slot 3 is held ends on slot 0.
        restoreSlot = minecraft.f_91074_.m_150109_().f_35977_ < 2 ? minecraft.f_91074_.m_150109_().f_35977_ : 0;
        medicalSlot = slot;
        sawScreen = false;
        select(slot);
        // Only morphine gets a forced hold, for up to 45 ticks; other supplies restore through a
        // screen opening and then closing.
        if (type.equals("morphine")) {
            autoTicks = 45;
            ownsUse = true;
            minecraft.f_91066_.f_92095_.m_7249_(true);
        }
        minecraft.f_91072_.m_233721_(minecraft.f_91074_, InteractionHand.MAIN_HAND);
    }

    /** Opens the equipment menu when holding a firearm, uses medical supplies directly, otherwise uses the held item. */
    public static void useHeld() {
        if (!deployed()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ItemStack held = minecraft.f_91074_.m_21205_();
        if (held.m_41720_() instanceof IGun) {
            minecraft.m_91152_(new EquipmentMenu());
            return;
        }
        if (Medical.isSupply(held)) {
            // The registry path, such as "bandage" from firstaid:bandage, becomes the type, which
            // slot() looks up again under the firstaid namespace.
            medical(ForgeRegistries.ITEMS.getKey(held.m_41720_()).m_135815_());
            return;
        }
        minecraft.f_91072_.m_233721_(minecraft.f_91074_, InteractionHand.MAIN_HAND);
    }

    public static void tick(boolean useDown) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!deployed()) {
            cancel();
            return;
        }
        // While the use input is down, no restore runs; a morphine hold is re-asserted each tick,
        // but an open screen or a change away from the supply slot cancels it.
        if (useDown) {
            if (autoTicks > 0) {
                if (minecraft.f_91080_ != null
                        || minecraft.f_91074_.m_150109_().f_35977_ != medicalSlot) {
                    cancel();
                    return;
                }
                minecraft.f_91066_.f_92095_.m_7249_(true);
            }
            return;
        }
        if (restoreSlot < 0) return;
        if (minecraft.f_91074_.m_150109_().f_35977_ != medicalSlot) {
            cancel();
            return;
        }
        if (minecraft.f_91080_ != null) sawScreen = true;
        if (autoTicks > 0) {
            // The hold ends when the count reaches 0, or earlier once m_6117_ is false and at
            // least 4 ticks have passed: from 45, four decrements give 41, which is below 42.
            if (--autoTicks == 0 || (!minecraft.f_91074_.m_6117_() && autoTicks < 42)) {
                releaseUse();
                autoTicks = 0;
                restore();
            }
        } else if (sawScreen && minecraft.f_91080_ == null) {
            restore();
        }
    }

    /**
     * State is cleared before selecting back, so later ticks see no pending use; the switch is
     * skipped if the player is no longer deployed.
     */
    private static void restore() {
        int back = restoreSlot;
        restoreSlot = -1;
        medicalSlot = -1;
        sawScreen = false;
        if (back >= 0 && deployed()) select(back);
    }

    private static void releaseUse() {
        if (!ownsUse) return;
        ownsUse = false;
        Minecraft minecraft = Minecraft.m_91087_();
        InputConstants.Key key = minecraft.f_91066_.f_92095_.getKey();
        long handle = minecraft.m_91268_().m_85439_();
        // Instead of releasing to false, the mapping takes the physical GLFW state of its bound
        // mouse button or key, so a player still holding it keeps the hold; a key with a negative
        // code counts as up.
        boolean stillDown = key.m_84868_() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(handle, key.m_84873_()) == GLFW.GLFW_PRESS
                : key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() >= 0
                && InputConstants.m_84830_(handle, key.m_84873_());
        minecraft.f_91066_.f_92095_.m_7249_(stillDown);
        if (minecraft.f_91074_ != null && minecraft.f_91072_ != null && minecraft.f_91074_.m_6117_())
            minecraft.f_91072_.m_105277_(minecraft.f_91074_);
    }

    /**
     * Drops all pending state without switching slots.
     */
    public static void cancel() {
        releaseUse();
        autoTicks = 0;
        restoreSlot = -1;
        medicalSlot = -1;
        sawScreen = false;
    }

    public static void render(GuiGraphics graphics, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Draws while the hint deadline is live or while m_6117_ holds. Only medical supplies show
        // their stack count, and the panel is the text width plus 32 for the icon and padding.
        if (System.currentTimeMillis() > hintUntil && !minecraft.f_91074_.m_6117_()) return;
        ItemStack held = minecraft.f_91074_.m_21205_();
        if (held.m_41619_()) return;
        String label = Ui.fit(held.m_41786_().getString(), 120)
                + (Medical.isSupply(held) ? "  ×" + held.m_41613_() : "");
        int panel = minecraft.f_91062_.m_92895_(label) + 32;
        int left = (width - panel) / 2;
        int top = height - 28;
        graphics.m_280509_(left, top, left + panel, top + 21, 0x700b151e);
        Ui.icon(graphics, held, left + 3, top + 2, 1.0F);
        Ui.text(graphics, label, left + 24, top + 6, 0xffeeeede);
    }
}
