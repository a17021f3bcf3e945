package dev.warfare.drone.client.mixin;

import dev.warfare.drone.DroneEntity;
import dev.warfare.drone.client.DroneScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.entity.EntityTickList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class DroneTickingMixin
{
    @Shadow
    @Final
    private EntityTickList f_171630_;

    /**
     * Ticks the controlled drone after the level's own entity ticking when it
     * belongs to this level, is not removed, is not a passenger and is not in
     * the level's tick list.
     */
    @Inject(method = "tickEntities", at = @At( "TAIL"))
    private void dronecraft$remoteTick(final CallbackInfo info)
    {
        if (Minecraft.m_91087_().f_91080_ instanceof DroneScreen screen)
        {
            // Assumes the screen always returns a drone; a null here would throw on the next line.
            final DroneEntity drone = screen.controlledDrone();
            final ClientLevel level = (ClientLevel) (Object) this;
            // Skipped when the drone is in the tick list, is a passenger or is removed, so it is
            // never ticked twice or from a stale state.
            if (drone.m_9236_() == level && !drone.m_213877_()
                && !drone.m_20159_() && !f_171630_.m_156914_( drone))
            {
                level.m_104639_( drone);
            }
        }
    }
}
