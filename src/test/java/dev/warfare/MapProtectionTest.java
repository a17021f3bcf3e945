/*
 * Tests the static entry points that the protection mixins and event listeners call, together with
 * the rules beneath them. With Warfare.INSTANCE null, explosions and mining pass unchanged and no
 * entity is held by a green zone. GreenZones.explosive decides what counts as blast damage,
 * ObjectiveTerrain.contains is a sphere test on block centres, and LobbyPolicy holds the lobby
 * rules as plain booleans. A region file that is not accepted makes MapRegions.load throw.
 */
package dev.warfare;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Green zones, objective terrain and lobby protection. The in-zone paths of GreenZones and
 * ObjectiveTerrain read the live battlefield from a running Warfare, which a unit test does not
 * construct; what the mixins call statically and the rules beneath are tested here.
 */
class MapProtectionTest {
    @TempDir Path root;

    @Test
    void blastDamageIsRecognisedByTheTestTheGreenZoneMixinsCall() {
        var level = new ServerLevel(new MinecraftServer(), Level.f_46428_);
        var sources = new DamageSources();
        var grenade = new FastThrowableProjectile(null, level);
        var missile = new MissileProjectile(null, level);
        // The first source counts as blast damage with no entity behind it. With the same damage
        // type, a missile counts, while a grenade counts only once its `explosionDamage` is
        // nonzero.
        assertTrue(GreenZones.explosive(sources.m_269036_(null, null)));
        assertTrue(GreenZones.explosive(sources.m_269299_(DamageTypes.f_286979_, missile, null)));
        assertFalse(GreenZones.explosive(sources.m_269299_(DamageTypes.f_286979_, grenade, null)), "a grenade without blast damage");
        grenade.explosionDamage = 12;
        assertTrue(GreenZones.explosive(sources.m_269299_(DamageTypes.f_286979_, grenade, null)));
        // Another source type is not explosive, and null gives false instead of throwing.
        assertFalse(GreenZones.explosive(sources.m_287172_()));
        assertFalse(GreenZones.explosive(null));
    }

    @Test
    void withoutALiveBattlefieldBlastsAndMiningGoAheadAndDamagedRegionsAreRefused() throws IOException {
        // The null instance is the precondition that sends every handler below down its
        // no-battlefield path.
        assertNull(Warfare.INSTANCE, "no Warfare runs in unit tests");
        var level = new ServerLevel(new MinecraftServer(), Level.f_46428_);
        var explosion = new Explosion(level, null, null, 0.5, 64, 0.5, 4, false, Explosion.BlockInteraction.DESTROY);

        var start = new ExplosionEvent.Start(level, explosion);
        GreenZones.start(start);
        assertFalse(start.isCanceled());
        var detonate = new ExplosionEvent.Detonate(level, explosion, new ArrayList<>());
        detonate.getAffectedBlocks().addAll(List.of(new BlockPos(0, 64, 0), new BlockPos(1, 64, 0)));
        GreenZones.detonate(detonate);
        ObjectiveTerrain.explosion(detonate);
        // Neither the green-zone listener nor the objective listener removed either of the two
        // affected blocks.
        assertEquals(2, detonate.getAffectedBlocks().size());
        var mining = new BlockEvent.BreakEvent(level, new BlockPos(0, 64, 0), Blocks.f_50069_.m_49966_(), null);
        ObjectiveTerrain.mining(mining);
        assertFalse(mining.isCanceled());
        // Without a battlefield, a missile is not treated as being inside a green zone.
        assertFalse(GreenZones.entity(new MissileProjectile(null, level)));

        Path file = root.resolve("regions.json");
        // One region with type `blue` is enough for `load` to throw IllegalStateException instead
        // of returning regions.
        Files.writeString(file, "[{\"name\":\"Hospital\",\"type\":\"blue\",\"minX\":0,\"minY\":0,\"minZ\":0,\"maxX\":1,\"maxY\":1,\"maxZ\":1}]");
        assertThrows(IllegalStateException.class, () -> MapRegions.load(file));
    }

    @Test
    void objectiveTerrainIsASphereAroundTheCentre() {
        // Warfare.objectiveContains measures each block's centre this way.
        assertTrue(ObjectiveTerrain.contains(10.5, 64.5, 0.5, 0.5, 64.5, 0.5, 10));
        // The arguments are the point, the centre and the radius. An offset of 6, 6, 0 is about
        // 8.49 and lies inside; 8, 7, 0 is about 10.63 and lies outside, although it is within the
        // cube of half-width 10; exactly 10 counts as inside.
        assertTrue(ObjectiveTerrain.contains(6.5, 70.5, 0.5, 0.5, 64.5, 0.5, 10));
        assertFalse(ObjectiveTerrain.contains(8.5, 71.5, 0.5, 0.5, 64.5, 0.5, 10), "corner of the cube is outside");
    }

    @Test
    void lobbyIsProtectedAndHoldsItsPlayers() {
        // The BreakEvent listener: only creative players break lobby blocks.
        assertTrue(LobbyPolicy.blocksProtected(true, false));
        // A creative breaker (second argument) or a position outside the lobby (first argument)
        // lifts the protection.
        assertFalse(LobbyPolicy.blocksProtected(true, true));
        assertFalse(LobbyPolicy.blocksProtected(false, false));
        // usableLoadout: testing in the lobby counts, editing or spectating does not.
        assertTrue(LobbyPolicy.usable(false, true, false, true, false));
        assertFalse(LobbyPolicy.usable(true, false, true, true, false));
        assertFalse(LobbyPolicy.usable(true, false, false, true, true));
        // The world cycle: living lobby residents stay, others go there, editors stay in their editor.
        assertTrue(LobbyPolicy.preserveResident(true, true, false));
        assertFalse(LobbyPolicy.preserveResident(true, true, true));
        assertTrue(LobbyPolicy.transferToLobby(true, false, false));
        assertFalse(LobbyPolicy.transferToLobby(false, true, true));
        // Falling out of the lobby puts the player back.
        assertTrue(LobbyPolicy.recoverFromVoid(new Vec3(0, -65, 0), -64));
        assertFalse(LobbyPolicy.recoverFromVoid(new Vec3(0, -64, 0), -64));
    }
}
