// Stand-in for First Aid: only the members this mod calls.
package ichttt.mods.firstaid.api.damagesystem;

import ichttt.mods.firstaid.FirstAidConfig;
import ichttt.mods.firstaid.api.enums.EnumPlayerPart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/** A player's body: one part per EnumPlayerPart, sized from the server config when made. */
public class AbstractPlayerDamageModel implements Iterable<AbstractDamageablePart> {
    private final List<AbstractDamageablePart> parts = new ArrayList<>();
    private float absorption;

    public AbstractPlayerDamageModel() {
        FirstAidConfig.Server config = FirstAidConfig.SERVER;
        for (EnumPlayerPart part : EnumPlayerPart.values()) {
            int max = switch (part) {
                case HEAD -> config.maxHealthHead.get();
                case BODY -> config.maxHealthBody.get();
                case LEFT_ARM -> config.maxHealthLeftArm.get();
                case RIGHT_ARM -> config.maxHealthRightArm.get();
                case LEFT_LEG -> config.maxHealthLeftLeg.get();
                case RIGHT_LEG -> config.maxHealthRightLeg.get();
                case LEFT_FOOT -> config.maxHealthLeftFoot.get();
                case RIGHT_FOOT -> config.maxHealthRightFoot.get();
            };
            parts.add(new AbstractDamageablePart(part, max));
        }
    }

    @Override public Iterator<AbstractDamageablePart> iterator() {
        return parts.iterator();
    }

    /** Takes the damage off the parts, the head (a head hit) or else the body first, then the others in order. */
    public void damage(float amount, boolean head) {
        List<AbstractDamageablePart> order = new ArrayList<>(parts);
        order.sort(Comparator.comparing(part -> part.part != (head ? EnumPlayerPart.HEAD : EnumPlayerPart.BODY)));
        for (AbstractDamageablePart part : order) {
            float taken = Math.max(0.0F, Math.min(amount, part.currentHealth));
            part.currentHealth -= taken;
            amount -= taken;
        }
    }

    public void setAbsorption(float absorption) {
        this.absorption = absorption;
    }

    /** Sends the model to the client; the stand-in has nothing to send. */
    public void scheduleResync() {
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        for (AbstractDamageablePart part : parts) tag.m_128365_(part.part.name(), part.serializeNBT());
        tag.m_128350_("Absorption", absorption);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        for (AbstractDamageablePart part : parts) {
            if (tag.m_128441_(part.part.name())) part.deserializeNBT(tag.m_128469_(part.part.name()));
        }
        absorption = tag.m_128457_("Absorption");
    }
}
