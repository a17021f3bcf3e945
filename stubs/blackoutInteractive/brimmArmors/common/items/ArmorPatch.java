// Stand-in for Brimm armors: only the members this mod calls.
package blackoutInteractive.brimmArmors.common.items;

public class ArmorPatch {
}
