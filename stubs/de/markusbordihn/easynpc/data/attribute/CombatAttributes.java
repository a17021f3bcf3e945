// Stand-in for Easy NPC: only the members this mod calls.
package de.markusbordihn.easynpc.data.attribute;

public record CombatAttributes(boolean isInvulnerable, boolean isAttackableByPlayers, boolean isAttackableByMonsters,
        boolean isAttackableByFactions, double healthRegeneration) {
    public CombatAttributes withIsInvulnerable(boolean value) {
        return new CombatAttributes(value, isAttackableByPlayers, isAttackableByMonsters, isAttackableByFactions,
            healthRegeneration);
    }

    public CombatAttributes withIsAttackableByPlayers(boolean value) {
        return new CombatAttributes(isInvulnerable, value, isAttackableByMonsters, isAttackableByFactions,
            healthRegeneration);
    }

    public CombatAttributes withIsAttackableByMonsters(boolean value) {
        return new CombatAttributes(isInvulnerable, isAttackableByPlayers, value, isAttackableByFactions,
            healthRegeneration);
    }

    public CombatAttributes withIsAttackableByFactions(boolean value) {
        return new CombatAttributes(isInvulnerable, isAttackableByPlayers, isAttackableByMonsters, value,
            healthRegeneration);
    }

    public CombatAttributes withHealthRegeneration(double value) {
        return new CombatAttributes(isInvulnerable, isAttackableByPlayers, isAttackableByMonsters,
            isAttackableByFactions, value);
    }
}
