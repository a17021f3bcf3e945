/*
 * Checks the drone and race packet codecs. roundTrip encodes a packet into a new FriendlyByteBuf,
 * decodes it back, and requires an equal packet with no bytes left over. The limit test shows that
 * a 33-character race editor name fails on encode. It also shows that a Status carrying a
 * 33-character lobby name fails on decode, even when the sender wrote it anyway.
 */
package dev.warfare.drone;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** The drone channel's packet codecs: what is written is read back whole, and race text keeps its limits. */
class DronePacketsTest {
    /**
     * Equality alone would miss a field that is written but never read; the leftover-byte check
     * catches that.
     */
    static <T> void roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T packet) {
        var buffer = new FriendlyByteBuf();
        codec.encode(buffer, packet);
        assertEquals(packet, codec.decode(buffer));
        assertEquals(0, buffer.readableBytes(), () -> "bytes left after " + packet);
    }

    @Test
    void everyPacketSurvivesTheWire() {
        roundTrip(DronePackets.Control.CODEC, new DronePackets.Control(7, 0.5f, -0.25f, 0.125f, 93.5f, -12f, true, false, true));
        roundTrip(DronePackets.DropBomb.CODEC, new DronePackets.DropBomb(-3));
        roundTrip(DronePackets.StopView.CODEC, new DronePackets.StopView(8, true));
        roundTrip(DronePackets.View.CODEC, new DronePackets.View(-1));
        roundTrip(DronePackets.MarkTarget.CODEC, new DronePackets.MarkTarget(9, 1.5, 64, -2.5, 0.6, -0.8, 0.01));
        // 1L << 40 is outside int range, so a long field cut to 32 bits would fail to round-trip.
        roundTrip(DronePackets.TargetMarked.CODEC, new DronePackets.TargetMarked(10, 1L << 40, 3, 4, 5));
        roundTrip(DronePackets.TargetCleared.CODEC, new DronePackets.TargetCleared(-7L));
        roundTrip(DronePackets.CycleDrone.CODEC, new DronePackets.CycleDrone(11, -1));
        roundTrip(DronePackets.TogglePriority.CODEC, new DronePackets.TogglePriority(12));
        roundTrip(RacePackets.Action.CODEC, new RacePackets.Action(2));
        roundTrip(RacePackets.Editor.CODEC, new RacePackets.Editor("loop", "DRAFT | minecraft:overworld\nStart: not placed", 5));
        // A 16384-character first field and a non-ASCII dash both survive encode and decode.
        roundTrip(RacePackets.Menu.CODEC, new RacePackets.Menu("x".repeat(16384), "cup \u2014 loop / 2 racers / WAITING", "cup", "Ann [host]", true, false));
        roundTrip(RacePackets.Status.CODEC, new RacePackets.Status("cup", "RACING", 1500, 1, 2, 0, true, 10, 80.5, -3));
    }

    @Test
    void raceTextOverItsLimitIsRefusedOnBothEnds() {
        // Thirty-three characters is one over the 32-character limit, and encode must throw.
        var longName = new RacePackets.Editor("x".repeat(33), "", 3);
        assertThrows(RuntimeException.class, () -> RacePackets.Editor.CODEC.encode(new FriendlyByteBuf(), longName));
        var rest = new FriendlyByteBuf();
        RacePackets.Status.CODEC.encode(rest, new RacePackets.Status("", "RACING", 0, 0, 0, 0, false, 0, 0, 0));
        rest.m_130136_(32); // drop the empty lobby name
        var forged = new FriendlyByteBuf(); // a sender that ignores the 32-character lobby limit
        forged.m_130072_("x".repeat(33), 64);
        // The rest of a valid Status follows the forged name, so only the name's length is out of
        // bounds.
        forged.writeBytes(rest);
        assertThrows(RuntimeException.class, () -> RacePackets.Status.CODEC.decode(forged));
    }
}
