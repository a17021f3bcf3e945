// Stand-in for Brimm armors: only the members this mod calls.
package blackoutInteractive.brimmArmors.common.items;

import java.util.List;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An armour piece with places for patches; the worn patch is kept in the stack's tag. */
public class BrimmArmor extends ArmorItem {
    private final List<String> patchPositions;

    public BrimmArmor(ArmorMaterials material, ArmorItem.Type type, Item.Properties properties, List<String> patchPositions) {
        super(material, type, properties);
        this.patchPositions = List.copyOf(patchPositions);
    }

    public List<String> patchesPositions(ItemStack stack) {
        return patchPositions;
    }

    public void setPatch(ItemStack stack, ArmorPatch patch) {
        stack.m_41784_().m_128359_("Patch", patch.getTextureName());
    }
}
