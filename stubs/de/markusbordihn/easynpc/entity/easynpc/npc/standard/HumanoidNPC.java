// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.entity.easynpc.npc.standard;

import de.markusbordihn.easynpc.entity.easynpc.EasyNPC;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;

/** A humanoid NPC: a pathfinding mob with Easy NPC's display, attribute, skin and status data. */
public class HumanoidNPC extends PathfinderMob implements EasyNPC<HumanoidNPC> {
    private final StatusData statusData = new StatusData();
    private final DisplayAttributeData displayAttributeData = new DisplayAttributeData();
    private final AttributeData attributeData = new AttributeData();
    /**
     * Skin data is a plain field in this stub, so it is not synced to clients the way Easy NPC's
     * entity data is.
     */
    private final SkinData skinData = new SkinData();

    public HumanoidNPC(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public HumanoidNPC getEntity() {
        return this;
    }

    @Override public StatusData getEasyNPCStatusData() {
        return statusData;
    }

    @Override public DisplayAttributeData getEasyNPCDisplayAttributeData() {
        return displayAttributeData;
    }

    @Override public AttributeData getEasyNPCAttributeData() {
        return attributeData;
    }

    @Override public SkinData getEasyNPCSkinData() {
        return skinData;
    }

    public GoalSelector getEntityGoalSelector() {
        return this.f_21345_;
    }

    public GoalSelector getEntityTargetSelector() {
        return this.f_21346_;
    }
}
