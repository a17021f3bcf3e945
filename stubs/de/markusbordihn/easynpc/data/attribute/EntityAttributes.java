// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.data.attribute;

public class EntityAttributes {
    private CombatAttributes combatAttributes = new CombatAttributes(false, false, false, false, 0.0);

    public CombatAttributes getCombatAttributes() {
        return combatAttributes;
    }

    public void setCombatAttributes(CombatAttributes combatAttributes) {
        this.combatAttributes = combatAttributes;
    }
}
