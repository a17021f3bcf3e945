/*
 * Plays battle sounds sent by the server on the client. A kind-1 shot plays at once as a bullet
 * crack whose gain falls off with distance. Other shots wait for a sound-travel delay in a
 * priority queue that tick drains, and then play as gun sounds, using a distance-tier variant when
 * the resource pack has one. The queue, the list of playing sounds and the tick clock are shared
 * static state: tick must run every client tick to advance the clock, and it calls clear once the
 * world or the player is gone.
 */
package dev.warfare.client;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.sound.GunSoundInstance;
import com.tacz.guns.init.ModSounds;

import dev.warfare.BattleAudioRules;
import dev.warfare.Network;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.PriorityQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

public final class BattleSounds {
    private record Pending(Network.BattleSound shot, long due) {}
    /**
     * Ordered by due tick, so tick() can poll shots in the order they are due; receive keeps it at
     * 128 or fewer.
     */
    private static final PriorityQueue<Pending> pending = new PriorityQueue<>(Comparator.comparingLong(Pending::due));
    /**
     * playing is kept below 48 before each add by stopping the oldest; clock counts tick() calls
     * since the last clear; gunChecks and snapChecks limit debug logging to 8 lines each.
     */
    private static final ArrayDeque<GunSoundInstance> playing = new ArrayDeque<>(); private static int gunChecks, snapChecks; private static long clock;

    public static void receive(Network.BattleSound shot) {
        Minecraft client = Minecraft.m_91087_(); if (client.f_91073_ == null || client.f_91074_ == null) return;
        // Shots at or beyond their range are dropped before any other work.
        double distance = client.f_91074_.m_146892_().m_82554_(new Vec3(shot.x(), shot.y(), shot.z())); if (distance >= shot.range()) return;
        if (shot.kind() == 1) { if (Boolean.getBoolean("warfare.audioDebug") && snapChecks++ < 8) System.getLogger("WarfareAudioQA").log(System.Logger.Level.INFO, "Bullet crack at {0} blocks", Math.round(distance));
            // gain = (1 - d/range)^1.2, so d = 50 with range 100 gives 0.5^1.2 ≈ 0.435;
            // attenuation is NONE, so this is the only distance falloff.
            float gain = (float) Math.pow(1 - distance / shot.range(), 1.2);
            client.m_91106_().m_120367_(new SimpleSoundInstance(
                    new ResourceLocation("warfare:bullet_snap"), SoundSource.PLAYERS,
                    gain, shot.pitch(), RandomSource.m_216327_(), false, 0,
                    SoundInstance.Attenuation.NONE, shot.x(), shot.y(), shot.z(), false));
            return;
            }
        // Distant shots are delayed by sound travel time; when the queue is full the latest-due shot is dropped
        int ticks = BattleAudioRules.travelTicks(distance);
        // The due time is clock + ticks; with 128 waiting, a new shot due at tick 95 is dropped if
        // the latest-due one is at 90, and ties are dropped too; ticks of 0 play at once.
        if (ticks > 0) { Pending delayed = new Pending(shot, clock + ticks); if (pending.size() >= 128) { Pending farthest = pending.stream().max(Comparator.comparingLong(Pending::due)).orElseThrow(); if (farthest.due <= delayed.due) return; pending.remove(farthest); } pending.add(delayed); } else play(shot);
    }

    public static void tick() {
        // clock advances before the queue is drained, so a shot queued with ticks = 1 plays on the
        // very next tick.
        clock++; Minecraft client = Minecraft.m_91087_(); if (client.f_91073_ == null || client.f_91074_ == null) { clear(); return; }
        // Drops sounds the sound manager reports as no longer active, so the 48 cap counts only
        // live sounds.
        playing.removeIf(sound -> !client.m_91106_().m_120403_(sound));
        while (!pending.isEmpty() && pending.peek().due <= clock) play(pending.poll().shot);
    }

    private static void play(Network.BattleSound shot) {
        Minecraft client = Minecraft.m_91087_(); if (client.f_91073_ == null || client.f_91074_ == null) return;
        var camera = client.f_91063_.m_109153_();
        // Distance is measured again from the camera at play time, because a delayed shot may be
        // heard from a different position than when it was received.
        double distance = camera.m_90583_().m_82554_(new Vec3(shot.x(), shot.y(), shot.z()));
        if (distance >= shot.range()) return;
        TimelessAPI.getGunDisplay(shot.display(), shot.gun()).ifPresent(display -> {
            var location = display.getSounds(shot.name());
            // When the display has no sound under the shot's name, it falls back to "silence" for
            // names starting with "silence", otherwise to "shoot".
            if (location == null) location = display.getSounds(shot.name().startsWith("silence") ? "silence" : "shoot");
            if (location == null) return;
            // Use a distance-tier variant of the sound when the resource pack provides one
            String tier = BattleAudioRules.reportTier(distance);
            if (!tier.equals("near")) {
                // A location ns:path becomes warfare:battle/<tier>/ns/path, and is used only if
                // warfare:tacz_sounds/battle/<tier>/ns/path.ogg exists as a resource.
                ResourceLocation reporter = new ResourceLocation("warfare", "battle/" + tier + "/" + location.m_135827_() + "/" + location.m_135815_());
                if (client.m_91098_().m_213713_(new ResourceLocation(reporter.m_135827_(), "tacz_sounds/" + reporter.m_135815_() + ".ogg")).isPresent()) location = reporter;
            }
            if (Boolean.getBoolean("warfare.audioDebug") && gunChecks++ < 8) System.getLogger("WarfareAudioQA").log(System.Logger.Level.INFO, "Gunshot at {0} blocks, range {1}, resource {2}, gain {3}", Math.round(distance), shot.range(), location, BattleAudioRules.gunGain(distance, shot.range()));
            // The ArmorStand is only constructed, at the shot position, to give the sound an
            // entity source.
            var entity = new ArmorStand(client.f_91073_, shot.x(), shot.y(), shot.z());
            var sound = new DistantGunSound(shot, entity, location, distance);
            // Before adding, finished sounds are pruned and the oldest are stopped until fewer
            // than 48 remain.
            playing.removeIf(active -> !client.m_91106_().m_120403_(active)); while (playing.size() >= 48) playing.removeFirst().setStop();
            playing.addLast(sound); client.m_91106_().m_120367_(sound);
        });
    }

    /**
     * After super, the inherited field f_119573_ is overwritten with the shot volume scaled by
     * gunGain for the measured distance.
     */
    private static final class DistantGunSound extends GunSoundInstance { DistantGunSound(Network.BattleSound shot, ArmorStand entity, ResourceLocation location, double distance) { super(ModSounds.GUN.get(), SoundSource.PLAYERS, shot.volume(), shot.pitch(), entity, shot.range(), location, false, false); f_119573_ = shot.volume() * BattleAudioRules.gunGain(distance, shot.range()); } }
    /**
     * Stops every tracked sound and empties both queues; resetting clock to 0 is consistent
     * because no pending due times remain.
     */
    public static void clear() { for (var sound : playing) sound.setStop(); playing.clear(); pending.clear(); clock = 0; }
    private BattleSounds() {}
}
