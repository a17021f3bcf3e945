/*
 * Stores each player's weapon progression through one shared JDBC connection: unlocked guns,
 * unlocked attachments, kill counts per gun, challenge counters and earned patches. The
 * constructor creates the tables and runs two one-time migrations, each recorded by a version row
 * in progression_schema. snapshot loads every progression row for a player into a ProgressionData
 * and caches it. challenge and purchase write inside their own transactions, kill writes one
 * upsert, and all three then drop the player's cache entry so the next snapshot reloads. The
 * non-private methods that touch the connection are synchronized, because challenge and purchase
 * switch auto-commit on the shared connection.
 */
package dev.warfare;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ProgressionStore {
	private final Connection db;
	private final Database database;
	/**
	 * Insertion-ordered, so once a 257th player is added the entry inserted earliest is evicted,
	 * even if it was read recently.
	 */
	private final Map<UUID, ProgressionData> cache = new LinkedHashMap<>() {
		@Override protected boolean removeEldestEntry(Map.Entry<UUID, ProgressionData> eldest) { return size() > 256; }
	};
	ProgressionStore(Database database, Connection db) throws SQLException {
		this.database = database; this.db = db;
		try (Statement statement = db.createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS gun_unlocks(player TEXT NOT NULL,gun INTEGER NOT NULL,PRIMARY KEY(player,gun))");
			statement.execute("CREATE TABLE IF NOT EXISTS attachment_unlocks(player TEXT NOT NULL,gun INTEGER NOT NULL,type INTEGER NOT NULL,item INTEGER NOT NULL,PRIMARY KEY(player,gun,type,item))");
			statement.execute("CREATE TABLE IF NOT EXISTS gun_kills(player TEXT NOT NULL,gun INTEGER NOT NULL,kills INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(player,gun))");
			statement.execute("CREATE TABLE IF NOT EXISTS progression_schema(version INTEGER PRIMARY KEY)");
			statement.execute("CREATE TABLE IF NOT EXISTS challenge_stats(player TEXT PRIMARY KEY,kills INTEGER NOT NULL DEFAULT 0,headshots INTEGER NOT NULL DEFAULT 0,vehicles INTEGER NOT NULL DEFAULT 0,seconds INTEGER NOT NULL DEFAULT 0)");
			statement.execute("CREATE TABLE IF NOT EXISTS patch_unlocks(player TEXT NOT NULL,patch INTEGER NOT NULL,PRIMARY KEY(player,patch))");
		}
		// Each migration commits its own transaction together with its version marker, so if the
		// patch migration fails the legacy one stays done.
		migrateLegacy(); migratePatches();
	}
	private void migratePatches() throws SQLException {
		try (Statement statement = db.createStatement(); ResultSet rows = statement.executeQuery("SELECT 1 FROM progression_schema WHERE version=2")) {
			if (rows.next()) return;
		}
		try {
			db.setAutoCommit(false);
			try (Statement statement = db.createStatement(); ResultSet rows = statement.executeQuery("SELECT DISTINCT player,patch FROM loadouts WHERE patch>0")) {
				// All pairs are collected before any insert runs. Patch ids past the end of
				// PATCH_IDS are skipped, and the query already excludes patch 0.
				var pairs = new java.util.ArrayList<String[]>(); while (rows.next()) if (rows.getInt(2) < EquipmentCatalog.PATCH_IDS.length) pairs.add(new String[] { rows.getString(1), rows.getString(2) });
				for (var pair : pairs) try (PreparedStatement insert = db.prepareStatement("INSERT OR IGNORE INTO patch_unlocks(player,patch) VALUES(?,?)")) { insert.setString(1, pair[0]); insert.setInt(2, Integer.parseInt(pair[1])); insert.executeUpdate(); }
			}
			// The marker commits with the copied rows. A rollback removes both, so the migration
			// runs again on the next start.
			try (Statement statement = db.createStatement()) { statement.execute("INSERT INTO progression_schema(version) VALUES(2)"); } db.commit();
		} catch (SQLException | RuntimeException e) { db.rollback(); throw e; } finally { db.setAutoCommit(true); }
	}
	/**
	 * A player with no challenge row gets ChallengeStats.ZERO instead of an error.
	 */
	private ChallengeStats stats(UUID id) throws SQLException {
		try (PreparedStatement statement = db.prepareStatement("SELECT kills,headshots,vehicles,seconds FROM challenge_stats WHERE player=?")) {
			statement.setString(1, id.toString());
			try (ResultSet rows = statement.executeQuery()) { return rows.next() ? new ChallengeStats(rows.getInt(1), rows.getInt(2), rows.getInt(3), rows.getInt(4)) : ChallengeStats.ZERO; }
		}
	}
	/**
	 * Returns the stored patches plus any the active rules now grant for these stats, writing the
	 * new ones to the table. Called from snapshot, this can write outside any explicit
	 * transaction.
	 */
	private Set<Integer> patchOwnership(UUID id, ChallengeStats value) throws SQLException {
		var owned = new HashSet<Integer>();
		try (PreparedStatement statement = db.prepareStatement("SELECT patch FROM patch_unlocks WHERE player=?")) {
			statement.setString(1, id.toString());
			try (ResultSet rows = statement.executeQuery()) { while (rows.next()) owned.add(rows.getInt(1)); }
		}
		// Patch 0 is never granted by rules. For example, a PATCH_IDS length of 4 checks patches 1
		// to 3.
		for (int patch = 1; patch < EquipmentCatalog.PATCH_IDS.length; patch++) if (!owned.contains(patch) && ProgressionRules.active().patch(patch).met(value)) {
			try (PreparedStatement statement = db.prepareStatement("INSERT OR IGNORE INTO patch_unlocks(player,patch) VALUES(?,?)")) { statement.setString(1, id.toString()); statement.setInt(2, patch); statement.executeUpdate(); }
			owned.add(patch);
		}
		return owned;
	}
	/**
	 * Rejects seconds outside 0..3600 and a headshot without a kill. The counter update and any
	 * patches it unlocks commit together or not at all.
	 */
	synchronized void challenge(UUID id, boolean kill, boolean headshot, boolean vehicle, int seconds) {
		if (seconds < 0 || seconds > 3600 || headshot && !kill) throw new IllegalArgumentException("Invalid challenge credit");
		try {
			db.setAutoCommit(false);
			// Each counter adds the new credit and is capped at Integer.MAX_VALUE. For example,
			// kills already at 2147483647 plus 1 stays 2147483647.
			try (PreparedStatement statement = db.prepareStatement("INSERT INTO challenge_stats(player,kills,headshots,vehicles,seconds) VALUES(?,?,?,?,?) ON CONFLICT(player) DO UPDATE SET kills=MIN(kills+excluded.kills,2147483647),headshots=MIN(headshots+excluded.headshots,2147483647),vehicles=MIN(vehicles+excluded.vehicles,2147483647),seconds=MIN(seconds+excluded.seconds,2147483647)")) {
				statement.setString(1, id.toString()); statement.setInt(2, kill ? 1 : 0); statement.setInt(3, headshot ? 1 : 0); statement.setInt(4, vehicle ? 1 : 0); statement.setInt(5, seconds); statement.executeUpdate();
			}
			// Stats are read after the upsert so that the new totals can unlock patches in the
			// same commit.
			patchOwnership(id, stats(id)); db.commit();
		} catch (SQLException | RuntimeException e) { try { db.rollback(); } catch (SQLException rollback) { e.addSuppressed(rollback); } throw new IllegalStateException("Challenge credit could not be saved", e); }
		finally { cache.remove(id); try { db.setAutoCommit(true); } catch (SQLException e) { throw new IllegalStateException(e); } }
	}
	synchronized void invalidate() { cache.clear(); }
	/**
	 * Skips loadouts that LoadoutCatalog rejects. For the primary and then the secondary gun, it
	 * unlocks the gun (type -1, item 0) and every attachment slot 0..4 whose item is above 0.
	 */
	private void grant(UUID id, Database.Loadout loadout) throws SQLException {
		if (!LoadoutCatalog.valid(loadout)) return;
		for (boolean main : new boolean[] { true, false }) { int gun = main ? loadout.primary() : loadout.secondary(); insert(id, gun, -1, 0); for (int slot = 0; slot < 5; slot++) { int item = loadout.attachment(main, slot); if (item > 0) insert(id, gun, slot, item); } }
	}
	/**
	 * Grants every player what their saved loadouts already used. Player ids and slots are fully
	 * read before the nested queries and grants run.
	 */
	private void migrateLegacy() throws SQLException {
		try (Statement statement = db.createStatement(); ResultSet done = statement.executeQuery("SELECT 1 FROM progression_schema WHERE version=1")) {
			if (done.next()) return;
		}
		try {
			db.setAutoCommit(false);
			var players = new java.util.ArrayList<UUID>();
			try (Statement statement = db.createStatement(); ResultSet rows = statement.executeQuery("SELECT id FROM players")) {
				while (rows.next()) players.add(UUID.fromString(rows.getString(1)));
			}
			for (var id : players) {
				try (PreparedStatement q = db.prepareStatement("SELECT slot FROM loadouts WHERE player=?")) {
					q.setString(1, id.toString());
					var slots = new java.util.ArrayList<Integer>();
					try (ResultSet rows = q.executeQuery()) {
						while (rows.next()) slots.add(rows.getInt(1));
					}
					// Only loadout slots 0, 1 and 2 are migrated; any other slot value is ignored.
					for (int slot : slots) if (slot >= 0 && slot < 3) grant(id, database.loadout(id, slot));
				}
			}
			try (Statement q = db.createStatement()) {
				q.execute("INSERT INTO progression_schema(version) VALUES(1)");
			}
			db.commit();
		} catch (SQLException | RuntimeException e) {
			db.rollback();throw e;
		} finally {
			db.setAutoCommit(true);
		}
	}
	/**
	 * Returns the cached copy when present. Otherwise it reads guns, attachment keys, kill counts,
	 * challenge stats and patches, and caches the result. SQL failures surface as
	 * IllegalStateException.
	 */
	synchronized ProgressionData snapshot(UUID id) {
		var cached = cache.get(id);
		if (cached != null) return cached;
		var guns = new HashSet<Integer>();
		var items = new HashSet<String>();
		var kills = new HashMap<Integer, Integer>();
		try {
			try (PreparedStatement q = db.prepareStatement("SELECT gun FROM gun_unlocks WHERE player=?")) {
				q.setString(1, id.toString());
				try (ResultSet r = q.executeQuery()) {
					while (r.next()) guns.add(r.getInt(1));
				}
			}
			try (PreparedStatement q = db.prepareStatement("SELECT gun,type,item FROM attachment_unlocks WHERE player=?")) {
				q.setString(1, id.toString());
				try (ResultSet r = q.executeQuery()) {
					while (r.next()) items.add(ProgressionCatalog.key(r.getInt(1), r.getInt(2), r.getInt(3)));
				}
			}
			try (PreparedStatement q = db.prepareStatement("SELECT gun,kills FROM gun_kills WHERE player=?")) {
				q.setString(1, id.toString());
				try (ResultSet r = q.executeQuery()) {
					while (r.next()) kills.put(r.getInt(1), r.getInt(2));
				}
			}
			var challengeStats = stats(id);
			var data = new ProgressionData(guns, items, kills, patchOwnership(id, challengeStats), challengeStats);
			cache.put(id, data);
			return data;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
	/**
	 * A negative type means a gun unlock; any other type is an attachment slot. Returns true only
	 * when a new row was inserted, and false when INSERT OR IGNORE found it already there.
	 */
	private boolean insert(UUID id, int gun, int type, int item) throws SQLException {
		String sql = type < 0
				? "INSERT OR IGNORE INTO gun_unlocks(player,gun) VALUES(?,?)"
				: "INSERT OR IGNORE INTO attachment_unlocks(player,gun,type,item) VALUES(?,?,?,?)";
		try (PreparedStatement insert = db.prepareStatement(sql)) {
			insert.setString(1, id.toString());
			insert.setInt(2, gun);
			if (type >= 0) {
				insert.setInt(3, type);
				insert.setInt(4, item);
			}
			return insert.executeUpdate() == 1;
		}
	}
	/**
	 * Type -1 buys a weapon and needs item 0; types 0..4 buy an attachment. Returns false if the
	 * unlock is already owned and true once paid and recorded. Rule violations throw
	 * IllegalArgumentException after a rollback.
	 */
	synchronized boolean purchase(UUID id, int gun, int type, int item) {
		ProgressionCatalog.gun(gun);
		if (type < -1 || type > 4) {
			throw new IllegalArgumentException("Unknown purchase type");
		}
		if (type == -1 && item != 0) {
			throw new IllegalArgumentException("Invalid weapon purchase");
		}
		var req = type == -1 ? ProgressionCatalog.weapon(gun) : ProgressionCatalog.attachmentPrice(gun, type, item);
		database.profile(id);
		try {
			db.setAutoCommit(false);
			// Dropping the entry first makes snapshot read the current rows inside this
			// transaction instead of a stale copy.
			cache.remove(id);
			var data = snapshot(id);
			if (type == -1 ? data.gun(gun) : data.attachment(gun, type, item)) {
				db.rollback();
				return false;
			}
			// An attachment needs its gun already unlocked and at least the required number of
			// kills with that gun.
			if (type >= 0 && !data.gun(gun)) {
				throw new IllegalArgumentException("Unlock this weapon first");
			}
			if (type >= 0 && data.kills(gun)
					< req.kills()) {
				throw new IllegalArgumentException(
						"Requires " + req.kills()
								+ " enemy kills with this weapon");
			}
			int updated;
			// Payment and level check happen in one conditional update. For example, a cost of 500
			// against 400 credits matches no row, so updated is 0 and the purchase fails.
			try (PreparedStatement q = db.prepareStatement(
					"UPDATE players SET currency=currency-? WHERE id=? AND currency>=? AND xp>=?")) {
				q.setInt(1, req.cost());
				q.setString(2, id.toString());
				q.setInt(3, req.cost());
				q.setInt(4, Levels.threshold(req.level()));
				updated = q.executeUpdate();
			}
			if (updated != 1) {
				throw new IllegalArgumentException("Requires level " + req.level() + " and " + req.cost()
						+ " credits");
			}
			// A false result means the row appeared after the snapshot. Throwing SQLException
			// routes this to the retry message and rolls back the payment.
			if (!insert(id, gun, type, item)) {
				throw new SQLException("Ownership changed; retry purchase");
			}
			db.commit();
			return true;
		} catch (SQLException ex) {
			try {
				db.rollback();
			} catch (SQLException rollback) {
				ex.addSuppressed(rollback);
			}
			throw new IllegalStateException("Purchase could not be completed; try again", ex);
		} catch (RuntimeException ex) {
			try {
				db.rollback();
			} catch (SQLException rollback) {
				ex.addSuppressed(rollback);
			}
			throw ex;
		} finally {
			// Runs on every outcome, including an early false return, so no half-written state
			// stays cached.
			cache.remove(id);
			try {
				db.setAutoCommit(true);
			} catch (SQLException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}
	/**
	 * Only counts kills for guns the player has unlocked. The first kill inserts 1, and later
	 * kills add 1 up to Integer.MAX_VALUE.
	 */
	synchronized void kill(UUID id, int gun) {
		ProgressionCatalog.gun(gun);
		var data = snapshot(id);
		if (!data.gun(gun))
			return;
		try (PreparedStatement q = db.prepareStatement(
				"INSERT INTO gun_kills(player,gun,kills) VALUES(?,?,1) ON CONFLICT(player,gun) DO UPDATE SET kills=MIN(kills+1,2147483647)")) {
			q.setString(1, id.toString());
			q.setInt(2, gun);
			q.executeUpdate();
			cache.remove(id);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Drops only this player's cache entry; invalidate clears all players.
	 */
	synchronized void forget(UUID id) {
		cache.remove(id);
	}
}
