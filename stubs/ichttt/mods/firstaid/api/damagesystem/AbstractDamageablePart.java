// Stand-in for First Aid: only the members this mod calls.
package ichttt.mods.firstaid.api.damagesystem;

public class AbstractDamageablePart {
}
