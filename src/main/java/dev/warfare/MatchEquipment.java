package dev.warfare;

import net.minecraftforge.event.level.ExplosionEvent;

/**
 * Equipment left on the live battlefield (mines, charges, shells) does no harm outside play:
 * a blast there while no match runs, or while it is paused, destroys no blocks and hurts no one.
 */
final class MatchEquipment {
    static void explosion(ExplosionEvent.Detonate event) {
        Warfare warfare = Warfare.INSTANCE;
        // The blast is left untouched off the live battlefield, or while a match runs unpaused.
        if (warfare == null || !warfare.liveBattlefield(event.getLevel()) || warfare.active() && !warfare.paused()) return;
        event.getAffectedBlocks().clear();
        event.getAffectedEntities().clear();
    }

    private MatchEquipment() {
    }
}
