// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Collects overlays by id (namespace of the registering mod). */
public class RegisterGuiOverlaysEvent extends Event {
    private final String modId;
    private final Map<ResourceLocation, IGuiOverlay> overlays = new LinkedHashMap<>();

    public RegisterGuiOverlaysEvent(String modId) { this.modId = modId; }

    /** The overlays registered, by id, in order. */
    public Map<ResourceLocation, IGuiOverlay> overlays() { return overlays; }

    /**
     * A repeated id replaces the earlier overlay here; Forge rejects it.
     */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.put(new ResourceLocation(modId, id), overlay);
    }
}
