// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.entity.easynpc;

import de.markusbordihn.easynpc.data.attribute.EntityAttributes;
import de.markusbordihn.easynpc.data.display.DisplayAttributeType;
import de.markusbordihn.easynpc.data.skin.SkinType;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.PathfinderMob;

public interface EasyNPC<E extends PathfinderMob> {
    E getEntity();

    StatusData getEasyNPCStatusData();

    DisplayAttributeData getEasyNPCDisplayAttributeData();

    AttributeData getEasyNPCAttributeData();

    SkinData getEasyNPCSkinData();

    final class StatusData {
        public void markNPCDataSaved() {
        }
    }

    /** Display attributes by type, kept as the name of the value set. */
    final class DisplayAttributeData {
        private final Map<DisplayAttributeType, String> values = new EnumMap<>(DisplayAttributeType.class);

        public void setDisplayAttribute(DisplayAttributeType type, Enum<?> value) {
            values.put(type, value.name());
        }

        public String getDisplayStringAttribute(DisplayAttributeType type) {
            return values.getOrDefault(type, "");
        }
    }

    final class AttributeData {
        private final EntityAttributes entityAttributes = new EntityAttributes();

        public EntityAttributes getEntityAttributes() {
            return entityAttributes;
        }
    }

    /** The skin the NPC is drawn with: its type and, for a player skin, the player's name. */
    final class SkinData {
        private SkinType skinType = SkinType.DEFAULT;
        private String skinName = "";

        public SkinType getSkinType() {
            return skinType;
        }

        public void setSkinType(SkinType skinType) {
            this.skinType = skinType;
        }

        public String getSkinName() {
            return skinName;
        }

        public void setSkinName(String skinName) {
            this.skinName = skinName;
        }
    }
}
