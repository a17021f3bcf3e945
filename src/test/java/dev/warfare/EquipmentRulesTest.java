/*
 * Tests the ammo pile multi-block in a level whose floor is laid by hand: the pile blocks are
 * registered through a Forge event bus once per JVM, a pile is placed, and its parts are counted
 * in a fixed box. Damage to any part goes to the anchor block's HEALTH property, and the whole
 * pile is removed at zero health. Placement is all or nothing: it is refused when a footprint
 * block is taken or when there is no floor, and in that case no pile block is left.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ammo pile multi-block as Mortars and the editor place it, and as hits damage it. */
class EquipmentRulesTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);

    /**
     * The pile blocks are made when the mod bus posts the block RegisterEvent, as at a start. The
     * registry keeps them for the rest of the JVM, as it would in a server; nothing else changes.
     */
    @BeforeAll
    static void registerPileBlocks() {
        // Returns early when an earlier test in the same JVM already registered the blocks, since
        // the registry keeps them.
        if (ForgeRegistries.BLOCKS.containsKey(ClassEquipment.PILE.getId())) return;
        var bus = new EventBus();
        ClassEquipment.BLOCKS.register(bus);
        bus.post(new RegisterEvent(ForgeRegistries.Keys.BLOCKS));
    }

    private static ServerLevel floor() {
        var level = new ServerLevel(new MinecraftServer(), Level.f_46428_);
        // Sets a 7×7 layer at y 63 from −3 to 3 on x and z, under the whole area `pileBlocks`
        // scans.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        return level;
    }

    private static int pileBlocks(Level level) {
        int count = 0;
        // Scans the 7×3×7 box at y 64 to 66 above that floor and counts every pile block in it.
        for (int x = -3; x <= 3; x++) for (int y = 64; y <= 66; y++) for (int z = -3; z <= 3; z++)
            if (AmmoPileAssembly.isPile(level.m_8055_(new BlockPos(x, y, z)))) count++;
        return count;
    }

    @Test
    void pileIsPlacedWholeDamagedThroughItsPartsAndRemovedAtZeroHealth() {
        var level = floor();
        // A point saved looking north (yaw 180): the pile faces back south and reaches north.
        Direction facing = AmmoPileFootprint.facing(180);
        assertEquals(Direction.SOUTH, facing);
        assertTrue(AmmoPileAssembly.place(level, ORIGIN, facing, ClassEquipment.PILE.get().m_49966_()));
        // A placed pile consists of 12 blocks.
        assertEquals(12, pileBlocks(level));
        var anchor = level.m_8055_(ORIGIN);
        assertTrue(anchor.m_61143_(AmmoPileAssembly.EXPANDED));
        // This part lies one block up and one block north of the origin; asking any part for its
        // anchor gives ORIGIN.
        BlockPos backTop = new BlockPos(1, 65, -1);
        assertEquals(ORIGIN, AmmoPileAssembly.anchor(level, backTop));
        // `expand` on a pile that is already whole reports it standing and changes no blocks.
        assertTrue(AmmoPileAssembly.expand(level, ORIGIN, facing), "the per-second check finds it standing");
        assertEquals(12, pileBlocks(level));

        // A hit on a part lowers the anchor's HEALTH: a 30.4 hit leaves 70, and a 0.4 hit rounds
        // to nothing and returns false.
        assertTrue(ClassEquipment.damagePile(level, backTop, 30.4));
        assertEquals(70, level.m_8055_(ORIGIN).m_61143_(ClassEquipment.HEALTH));
        assertFalse(ClassEquipment.damagePile(level, backTop, 0.4), "a hit that rounds to nothing");
        assertEquals(70, level.m_8055_(ORIGIN).m_61143_(ClassEquipment.HEALTH));
        // 500 is more than the remaining 70, so all 12 blocks are removed.
        assertTrue(ClassEquipment.damagePile(level, ORIGIN, 500));
        assertEquals(0, pileBlocks(level));
    }

    @Test
    void pileWithoutRoomOrFloorIsNotBuiltAtAll() {
        var level = floor();
        // A pile facing north reaches south, so (−1, 65, 1) is inside its footprint, and this one
        // occupied block refuses the whole placement.
        level.m_7731_(new BlockPos(-1, 65, 1), Blocks.f_50069_.m_49966_(), 3);
        assertFalse(AmmoPileAssembly.place(level, ORIGIN, Direction.NORTH, ClassEquipment.PILE.get().m_49966_()));
        assertEquals(0, pileBlocks(level));

        // This level has no floor, so `clear` fails for lack of ground, placement fails, and a
        // position without a pile has a null anchor.
        var air = new ServerLevel(new MinecraftServer(), Level.f_46428_);
        assertFalse(AmmoPileAssembly.clear(air, ORIGIN, Direction.NORTH, false), "no solid ground");
        assertFalse(AmmoPileAssembly.place(air, ORIGIN, Direction.NORTH, ClassEquipment.PILE.get().m_49966_()));
        assertEquals(0, pileBlocks(air));
        assertNull(AmmoPileAssembly.anchor(air, ORIGIN));
    }
}
