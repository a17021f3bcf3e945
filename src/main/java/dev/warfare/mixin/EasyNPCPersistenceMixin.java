/*
 * Keeps NPCs that BotPersistence marks as temporary out of EasyNPC's saved data by cancelling
 * NPCEntityManager.saveNPC for them before it writes anything.
 */
package dev.warfare.mixin;

import de.markusbordihn.easynpc.data.npc.NPCRemovalReason;
import de.markusbordihn.easynpc.entity.NPCEntityManager;
import de.markusbordihn.easynpc.entity.easynpc.EasyNPC;

import dev.warfare.BotPersistence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = NPCEntityManager.class, remap = false)
public abstract class EasyNPCPersistenceMixin {
    @Inject(method = "saveNPC(Lde/markusbordihn/easynpc/entity/easynpc/EasyNPC;Lde/markusbordihn/easynpc/data/npc/NPCRemovalReason;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private static void warfare$temporary(EasyNPC<?> npc, NPCRemovalReason reason, CallbackInfo callback) {
        // A null NPC, or one not marked temporary, falls through to the normal save.
        if (npc != null && BotPersistence.temporary(npc.getEntity())) {
            // Flags the NPC's status data as saved before cancelling, so the status agrees with
            // the skipped write.
            npc.getEasyNPCStatusData().markNPCDataSaved();
            callback.cancel();
        }
    }
}
