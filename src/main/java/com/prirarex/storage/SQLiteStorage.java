package com.prirarex.storage;

import com.prirarex.models.Bounty;
import com.prirarex.models.BountyEntry;
import com.prirarex.models.BountyStatus;
import com.prirarex.models.HunterStats;
import com.prirarex.models.Tracker;
import com.prirarex.util.ItemSerializer;
import com.prirarex.util.Validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * SQLite-backed implementation of {@link Storage}.
 *
 * <p>A single {@link Connection} is used with {@code WAL} journaling and
 * {@code synchronous = NORMAL}. All statements use {@link PreparedStatement} and
 * multi-statement writes run inside an explicit transaction.
 *
 * <p><b>Thread safety:</b> every public method acquires the {@link #lock}
 * reentrant lock, so all JDBC access, including the
 * {@code setAutoCommit}/{@code commit}/{@code rollback} calls, is serialized.
 *
 * <p><b>Schema versioning:</b> the {@code schema_meta} table records
 * the schema version. {@link #init()} creates tables idempotently then
 * verifies the recorded version is not greater than this plugin supports.
 */
public final class SQLiteStorage implements Storage {
    /**
     * Written into schema_meta by createSchema and compared by verifySchemaVersion; if the
     * database's highest recorded version is larger than this value, init fails.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Built once in the constructor and read only by init.
     */
    private final String connectionUrl;
    /**
     * Guards the connection and its auto-commit state. It is reentrant, so code already holding it
     * could take it again without blocking.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Null until init succeeds and null again after close; every storage method dereferences it.
     */
    private Connection connection;

    /**
     * Construct a storage instance pointed at a SQLite database file.
     *
     * @param dbFilePath path to the database file
     * @throws NullPointerException     if dbFilePath is null
     * @throws IllegalArgumentException if dbFilePath is blank
     */
    public SQLiteStorage(String dbFilePath) {
        // The path is only checked here; no file is opened or created until init runs.
        Objects.requireNonNull(dbFilePath, "dbFilePath");
        if (dbFilePath.isBlank()) {
            throw new IllegalArgumentException("dbFilePath must not be blank");
        }
        // For example, a path of data.db becomes the URL jdbc:sqlite:data.db.
        this.connectionUrl = "jdbc:sqlite:" + dbFilePath;
    }

    @Override
    public void init() throws StorageException {
        lock.lock();
        try {
            try {
                // Loading the driver class lets DriverManager resolve the sqlite URL; a missing
                // driver is reported as a StorageException instead of a ClassNotFoundException.
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException e) {
                throw new StorageException("SQLite JDBC driver not found", e);
            }
            try {
                connection = DriverManager.getConnection(connectionUrl);
                try (Statement stmt = connection.createStatement()) {
                    // WAL journaling lets readers and a writer use the database file at the same
                    // time.
                    stmt.execute("PRAGMA journal_mode=WAL");
                    // With WAL, NORMAL syncs to disk less often than FULL while keeping the
                    // database file consistent after a crash.
                    stmt.execute("PRAGMA synchronous=NORMAL");
                    stmt.execute("PRAGMA foreign_keys=ON");
                }
                // The order matters: createSchema inserts the current version row first, and
                // verifySchemaVersion then reads the highest version present.
                createSchema();
                verifySchemaVersion();
            } catch (SQLException e) {
                // Only SQLExceptions are wrapped here; a version that is too new reaches the
                // caller as the StorageException thrown inside verifySchemaVersion.
                throw new StorageException("Failed to initialize SQLite database", e);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every CREATE uses IF NOT EXISTS, so running init against an existing file keeps the tables
     * and their data.
     */
    private void createSchema() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // The table has no key, so it can hold several rows; verifySchemaVersion only looks at
            // the largest version.
            stmt.execute("CREATE TABLE IF NOT EXISTS schema_meta (version INTEGER NOT NULL, applied_at TEXT NOT NULL)");

            // target_uuid is the primary key, so each target has at most one bounty row. Times are
            // stored as Instant.toString text and status as the enum name, and both are parsed
            // back in mapBounty. The claim columns stay NULL until a bounty is claimed.
            stmt.execute("CREATE TABLE IF NOT EXISTS bounties ("
                    + "target_uuid TEXT PRIMARY KEY, "
                    + "target_name TEXT NOT NULL, "
                    + "created_at TEXT NOT NULL, "
                    + "expires_at TEXT NOT NULL, "
                    + "status TEXT NOT NULL, "
                    + "claimed_by_uuid TEXT, "
                    + "claimed_at TEXT)");

            // Entries are child rows keyed by an auto-increment id. Deleting the parent bounty
            // removes them through the cascade, provided foreign keys are enabled.
            stmt.execute("CREATE TABLE IF NOT EXISTS bounty_entries ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "target_uuid TEXT NOT NULL, "
                    + "poster_uuid TEXT NOT NULL, "
                    + "poster_name TEXT NOT NULL, "
                    + "items_data TEXT NOT NULL, "
                    + "placed_at TEXT NOT NULL, "
                    + "FOREIGN KEY (target_uuid) REFERENCES bounties(target_uuid) ON DELETE CASCADE)");

            // The composite key allows one row per tracker and target pair, which saveTracker's
            // INSERT OR REPLACE relies on. The foreign key means a tracker can only be stored for
            // a target that already has a bounty row.
            stmt.execute("CREATE TABLE IF NOT EXISTS trackers ("
                    + "tracker_uuid TEXT NOT NULL, "
                    + "target_uuid TEXT NOT NULL, "
                    + "tracked_at TEXT NOT NULL, "
                    + "PRIMARY KEY (tracker_uuid, target_uuid), "
                    + "FOREIGN KEY (target_uuid) REFERENCES bounties(target_uuid) ON DELETE CASCADE)");

            // One row per player that holds an absolute total in seconds, not a running increment.
            stmt.execute("CREATE TABLE IF NOT EXISTS playtime ("
                    + "player_uuid TEXT PRIMARY KEY, "
                    + "playtime_seconds INTEGER NOT NULL DEFAULT 0, "
                    + "last_updated TEXT NOT NULL)");

            stmt.execute("CREATE TABLE IF NOT EXISTS hunter_stats ("
                    + "player_uuid TEXT PRIMARY KEY, "
                    + "total_claims INTEGER NOT NULL DEFAULT 0, "
                    + "current_streak INTEGER NOT NULL DEFAULT 0, "
                    + "best_streak INTEGER NOT NULL DEFAULT 0, "
                    + "total_items_earned INTEGER NOT NULL DEFAULT 0, "
                    + "last_claim_at TEXT)");

            // This table has no foreign key and no uniqueness on player, so each savePendingReturn
            // call adds its own row.
            stmt.execute("CREATE TABLE IF NOT EXISTS pending_returns ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "player_uuid TEXT NOT NULL, "
                    + "items_data TEXT NOT NULL, "
                    + "created_at TEXT NOT NULL)");

            // Each index matches a WHERE clause used below. The trackers primary key starts with
            // tracker_uuid, so lookups by target_uuid alone need their own index.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_pending_returns_player ON pending_returns(player_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_entries_target ON bounty_entries(target_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_trackers_target ON trackers(target_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_trackers_tracker ON trackers(tracker_uuid)");
        }

        // Record this schema version.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO schema_meta (version, applied_at) VALUES (?, ?)")) {
            // Each init call runs this insert with the current version and the current time.
            ps.setInt(1, SCHEMA_VERSION);
            ps.setString(2, Instant.now().toString());
            ps.executeUpdate();
        }
    }

    /**
     * An empty table or a version equal to or lower than SCHEMA_VERSION passes. For example, a
     * stored version of 2 against SCHEMA_VERSION 1 throws.
     */
    private void verifySchemaVersion() throws SQLException, StorageException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT version FROM schema_meta ORDER BY version DESC LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                int version = rs.getInt(1);
                if (version > SCHEMA_VERSION) {
                    throw new StorageException("Database schema version " + version
                            + " is newer than this plugin supports (" + SCHEMA_VERSION + ").");
                }
            }
        }
    }

    @Override
    public void saveBounty(Bounty bounty) throws StorageException {
        Objects.requireNonNull(bounty, "bounty");
        lock.lock();
        try {
            try {
                // Auto-commit is off so the upsert, the entry delete and the entry inserts commit
                // together; on an SQLException or an entry that fails to serialize, the rollback
                // below leaves the previously committed bounty and entries as they were.
                connection.setAutoCommit(false);
                // On conflict, every column except created_at is overwritten, so re-saving an
                // existing bounty keeps its first stored creation time.
                try (PreparedStatement ps = connection.prepareStatement(
                        "INSERT INTO bounties (target_uuid, target_name, created_at, expires_at, status, claimed_by_uuid, claimed_at) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?) "
                                + "ON CONFLICT(target_uuid) DO UPDATE SET "
                                + "target_name=excluded.target_name, expires_at=excluded.expires_at, status=excluded.status, "
                                + "claimed_by_uuid=excluded.claimed_by_uuid, claimed_at=excluded.claimed_at")) {
                    ps.setString(1, bounty.getTargetUuid().toString());
                    // The names of both the target and each poster pass through
                    // Validation.sanitize before storage, so a later load returns the sanitized
                    // form.
                    ps.setString(2, Validation.sanitize(bounty.getTargetName()));
                    ps.setString(3, bounty.getCreatedAt().toString());
                    ps.setString(4, bounty.getExpiresAt().toString());
                    ps.setString(5, bounty.getStatus().name());
                    // An unclaimed bounty stores SQL NULL here, and mapBounty restores a claim
                    // only when this column is not null.
                    ps.setString(6, bounty.getClaimedBy() != null ? bounty.getClaimedBy().toString() : null);
                    ps.setString(7, bounty.getClaimedAt() != null ? bounty.getClaimedAt().toString() : null);
                    ps.executeUpdate();
                }
                // Replace all entries of this bounty with the in-memory list.
                try (PreparedStatement del = connection.prepareStatement(
                        "DELETE FROM bounty_entries WHERE target_uuid = ?")) {
                    del.setString(1, bounty.getTargetUuid().toString());
                    del.executeUpdate();
                }
                for (BountyEntry entry : bounty.getEntries()) {
                    // A serialization failure is signalled by a null result, not an exception. It
                    // is turned into a StorageException so the catch below rolls back the upsert
                    // and the delete.
                    ItemStack[] itemsArray = entry.getItems().toArray(new ItemStack[0]);
                    String itemsData = ItemSerializer.serialize(itemsArray);
                    if (itemsData == null) {
                        throw new StorageException("Failed to serialize items for entry by " + entry.getPosterName());
                    }
                    // A separate statement is prepared for each entry; they all run inside the
                    // same open transaction.
                    try (PreparedStatement ps = connection.prepareStatement(
                            "INSERT INTO bounty_entries (target_uuid, poster_uuid, poster_name, items_data, placed_at) VALUES (?, ?, ?, ?, ?)")) {
                        ps.setString(1, bounty.getTargetUuid().toString());
                        ps.setString(2, entry.getPosterUuid().toString());
                        ps.setString(3, Validation.sanitize(entry.getPosterName()));
                        ps.setString(4, itemsData);
                        ps.setString(5, entry.getPlacedAt().toString());
                        ps.executeUpdate();
                    }
                }
                // Only this commit makes the upsert, the delete and the inserts visible to the
                // database at once.
                connection.commit();
            } catch (SQLException | StorageException e) {
                try {
                    connection.rollback();
                } catch (SQLException rollbackEx) {
                    Bukkit.getLogger().severe("[PriraRex] Rollback failed: " + rollbackEx.getMessage());
                }
                throw new StorageException("Failed to save bounty for " + bounty.getTargetName(), e);
            } finally {
                try {
                    // This runs on both success and failure. It is needed because every other
                    // method relies on its single statement committing immediately.
                    connection.setAutoCommit(true);
                } catch (SQLException e) {
                    Bukkit.getLogger().warning("[PriraRex] Failed to reset autoCommit: " + e.getMessage());
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Bounty loadBounty(UUID targetUuid) throws StorageException {
        Objects.requireNonNull(targetUuid, "targetUuid");
        lock.lock();
        try {
            // Stays null when no row matches, and null is what the caller then receives.
            Bounty bounty = null;
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT target_uuid, target_name, created_at, expires_at, status, claimed_by_uuid, claimed_at FROM bounties WHERE target_uuid = ?")) {
                ps.setString(1, targetUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // The bounty result set closes before entries and trackers are loaded, so
                        // only one query is open on the connection at a time.
                        bounty = mapBounty(rs);
                    }
                }
            }
            if (bounty != null) {
                loadEntriesInto(bounty);
                loadTrackersInto(bounty);
            }
            return bounty;
        } catch (SQLException e) {
            throw new StorageException("Failed to load bounty for " + targetUuid, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<Bounty> loadAllActiveBounties() throws StorageException {
        lock.lock();
        try {
            List<Bounty> bounties = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT target_uuid, target_name, created_at, expires_at, status, claimed_by_uuid, claimed_at FROM bounties WHERE status = ?")) {
                // Only rows whose status text equals the ACTIVE enum name are returned; any other
                // status is left out.
                ps.setString(1, BountyStatus.ACTIVE.name());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Parse failures from mapBounty are caught per row here, unlike in
                        // loadBounty, so the other rows still load.
                        try {
                            bounties.add(mapBounty(rs));
                        } catch (Exception e) {
                            // One corrupt row shouldn't destroy the whole list. Log and continue.
                            Bukkit.getLogger().severe("[PriraRex] Skipping corrupt bounty row: " + e.getMessage());
                        }
                    }
                }
            }
            // Entries and trackers are loaded in a second pass, after the bounty result set is
            // closed, so only one query is open at a time.
            for (Bounty bounty : bounties) {
                try {
                    loadEntriesInto(bounty);
                    loadTrackersInto(bounty);
                } catch (Exception e) {
                    Bukkit.getLogger().severe("[PriraRex] Failed to load sub-rows for bounty "
                            + bounty.getTargetName() + ": " + e.getMessage());
                }
            }
            return bounties;
        } catch (SQLException e) {
            throw new StorageException("Failed to load all active bounties", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void deleteBounty(UUID targetUuid) throws StorageException {
        Objects.requireNonNull(targetUuid, "targetUuid");
        lock.lock();
        // The lock is taken before the try-with-resources block, so preparing the statement also
        // happens under the lock. The finally releases the lock after the statement is closed.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM bounties WHERE target_uuid = ?")) {
            ps.setString(1, targetUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to delete bounty for " + targetUuid, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void saveTracker(Tracker tracker) throws StorageException {
        Objects.requireNonNull(tracker, "tracker");
        lock.lock();
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO trackers (tracker_uuid, target_uuid, tracked_at) VALUES (?, ?, ?)")) {
            ps.setString(1, tracker.getTrackerUuid().toString());
            ps.setString(2, tracker.getTargetUuid().toString());
            ps.setString(3, tracker.getTrackedAt().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to save tracker", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void deleteTracker(UUID trackerUuid, UUID targetUuid) throws StorageException {
        Objects.requireNonNull(trackerUuid, "trackerUuid");
        Objects.requireNonNull(targetUuid, "targetUuid");
        lock.lock();
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM trackers WHERE tracker_uuid = ? AND target_uuid = ?")) {
            ps.setString(1, trackerUuid.toString());
            ps.setString(2, targetUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to delete tracker", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<Tracker> loadTrackersForTarget(UUID targetUuid) throws StorageException {
        Objects.requireNonNull(targetUuid, "targetUuid");
        lock.lock();
        try {
            List<Tracker> trackers = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT tracker_uuid, target_uuid, tracked_at FROM trackers WHERE target_uuid = ?")) {
                ps.setString(1, targetUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // A malformed UUID or time in any row throws out of this method unwrapped,
                        // so the whole list is lost.
                        trackers.add(mapTracker(rs));
                    }
                }
            }
            return trackers;
        } catch (SQLException e) {
            throw new StorageException("Failed to load trackers for target", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<Tracker> loadTrackersByTracker(UUID trackerUuid) throws StorageException {
        Objects.requireNonNull(trackerUuid, "trackerUuid");
        lock.lock();
        try {
            List<Tracker> trackers = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT tracker_uuid, target_uuid, tracked_at FROM trackers WHERE tracker_uuid = ?")) {
                ps.setString(1, trackerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        trackers.add(mapTracker(rs));
                    }
                }
            }
            return trackers;
        } catch (SQLException e) {
            throw new StorageException("Failed to load trackers by tracker", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void savePlaytime(UUID playerUuid, long playtimeSeconds) throws StorageException {
        Objects.requireNonNull(playerUuid, "playerUuid");
        if (playtimeSeconds < 0) {
            throw new IllegalArgumentException("playtimeSeconds must be >= 0");
        }
        lock.lock();
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO playtime (player_uuid, playtime_seconds, last_updated) VALUES (?, ?, ?)")) {
            ps.setString(1, playerUuid.toString());
            ps.setLong(2, playtimeSeconds);
            // last_updated is always the time of this write, not a value supplied by the caller.
            ps.setString(3, Instant.now().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to save playtime", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long loadPlaytime(UUID playerUuid) throws StorageException {
        Objects.requireNonNull(playerUuid, "playerUuid");
        lock.lock();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT playtime_seconds FROM playtime WHERE player_uuid = ?")) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to load playtime", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void saveHunterStats(HunterStats stats) throws StorageException {
        Objects.requireNonNull(stats, "stats");
        lock.lock();
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO hunter_stats "
                        + "(player_uuid, total_claims, current_streak, best_streak, total_items_earned, last_claim_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, stats.getPlayerUuid().toString());
            ps.setInt(2, stats.getTotalClaims());
            ps.setInt(3, stats.getCurrentStreak());
            ps.setInt(4, stats.getBestStreak());
            ps.setInt(5, stats.getTotalItemsEarned());
            // A stats object with no claim time stores NULL, which loadHunterStats maps back to
            // null.
            ps.setString(6, stats.getLastClaimAt() != null ? stats.getLastClaimAt().toString() : null);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to save hunter stats", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public HunterStats loadHunterStats(UUID playerUuid) throws StorageException {
        Objects.requireNonNull(playerUuid, "playerUuid");
        lock.lock();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT total_claims, current_streak, best_streak, total_items_earned, last_claim_at "
                        + "FROM hunter_stats WHERE player_uuid = ?")) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int totalClaims = rs.getInt("total_claims");
                    int currentStreak = rs.getInt("current_streak");
                    int bestStreak = rs.getInt("best_streak");
                    int totalItemsEarned = rs.getInt("total_items_earned");
                    String lastClaimAtStr = rs.getString("last_claim_at");
                    // A malformed stored time escapes as a DateTimeParseException, because only
                    // SQLException is wrapped below.
                    Instant lastClaimAt = lastClaimAtStr != null ? Instant.parse(lastClaimAtStr) : null;
                    return new HunterStats(playerUuid, totalClaims, currentStreak,
                            bestStreak, totalItemsEarned, lastClaimAt);
                }
                return new HunterStats(playerUuid);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to load hunter stats", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void savePendingReturn(UUID playerUuid, List<ItemStack> items) throws StorageException {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(items, "items");
        // An empty list returns before serializing or locking, so no empty row is ever written.
        if (items.isEmpty()) {
            return;
        }
        // Serialize before taking the lock.
        String itemsData = ItemSerializer.serialize(items.toArray(new ItemStack[0]));
        // A serialization failure throws here before the lock is taken, so no row is written and
        // the lock is never held.
        if (itemsData == null) {
            throw new StorageException("Failed to serialize pending return items");
        }
        lock.lock();
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO pending_returns (player_uuid, items_data, created_at) VALUES (?, ?, ?)")) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, itemsData);
            // Rows are never merged; each call adds a row with its own auto-increment id and
            // creation time.
            ps.setString(3, Instant.now().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to save pending return", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<ItemStack> loadAndClearPendingReturns(UUID playerUuid) throws StorageException {
        Objects.requireNonNull(playerUuid, "playerUuid");
        lock.lock();
        try {
            List<ItemStack> allItems = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT id, items_data FROM pending_returns WHERE player_uuid = ? ORDER BY id")) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ItemStack[] items = ItemSerializer.deserialize(rs.getString("items_data"));
                        // A row that fails to deserialize is skipped here, yet the delete below
                        // still removes it together with the readable rows.
                        if (items == null) {
                            Bukkit.getLogger().warning("[PriraRex] Skipping corrupt pending return row for "
                                    + playerUuid);
                            continue;
                        }
                        for (ItemStack item : items) {
                            // Null slots from the serialized array are dropped, so the returned
                            // list holds only real items.
                            if (item != null) {
                                allItems.add(item);
                            }
                        }
                    }
                }
            }
            // Holding the lock between the select and this delete keeps any savePendingReturn on
            // this object from adding a row that would be deleted unread. With auto-commit on, a
            // delete failure leaves every row in place for a later call.
            try (PreparedStatement del = connection.prepareStatement(
                    "DELETE FROM pending_returns WHERE player_uuid = ?")) {
                del.setString(1, playerUuid.toString());
                del.executeUpdate();
            }
            return allItems;
        } catch (SQLException e) {
            throw new StorageException("Failed to load and clear pending returns", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            Connection c = connection;
            if (c == null) {
                return;
            }
            try {
                c.close();
            } catch (SQLException e) {
                Bukkit.getLogger().warning("[PriraRex] Failed to close DB connection: " + e.getMessage());
            }
            // The field is cleared even when closing threw, so a later close does nothing.
            connection = null;
        } finally {
            lock.unlock();
        }
    }

    // --- Mappers ---

    private Bounty mapBounty(ResultSet rs) throws SQLException {
        // Reads the current row by column name, so every SELECT that feeds this method must
        // include all seven bounties columns. A malformed UUID or time throws an unchecked
        // exception.
        String claimedByStr = rs.getString("claimed_by_uuid");
        Bounty bounty = new Bounty(
                UUID.fromString(rs.getString("target_uuid")),
                rs.getString("target_name"),
                Instant.parse(rs.getString("created_at")),
                Instant.parse(rs.getString("expires_at")));
        // Status is set after construction; a stored name with no matching BountyStatus makes
        // valueOf throw IllegalArgumentException.
        bounty.setStatus(BountyStatus.valueOf(rs.getString("status")));
        if (claimedByStr != null) {
            // claimed_at is parsed only when a claimer is present, so a claimed row must also
            // carry a claim time.
            bounty.restoreClaim(UUID.fromString(claimedByStr), Instant.parse(rs.getString("claimed_at")));
        }
        return bounty;
    }

    /**
     * Entries are added in ascending placed_at text order. Bad items data or a malformed poster
     * field skips only that entry, with a warning.
     */
    private void loadEntriesInto(Bounty bounty) throws SQLException, StorageException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT poster_uuid, poster_name, items_data, placed_at FROM bounty_entries WHERE target_uuid = ? ORDER BY placed_at ASC")) {
            ps.setString(1, bounty.getTargetUuid().toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ItemStack[] items = ItemSerializer.deserialize(rs.getString("items_data"));
                    // Deserialization signals failure with null, and the entry is skipped without
                    // an exception.
                    if (items == null) {
                        Bukkit.getLogger().warning("[PriraRex] Skipping corrupt entry for bounty on "
                                + bounty.getTargetName());
                        continue;
                    }
                    // Null array slots are dropped before the entry is built, so each entry holds
                    // only real items.
                    List<ItemStack> itemList = new ArrayList<>();
                    for (ItemStack item : items) {
                        if (item != null) {
                            itemList.add(item);
                        }
                    }
                    // A malformed poster UUID or time skips only this entry too, not the ones after it.
                    try {
                        bounty.addEntry(new BountyEntry(
                                UUID.fromString(rs.getString("poster_uuid")),
                                rs.getString("poster_name"),
                                itemList,
                                Instant.parse(rs.getString("placed_at"))));
                    } catch (IllegalArgumentException | DateTimeException e) {
                        Bukkit.getLogger().warning("[PriraRex] Skipping corrupt entry for bounty on "
                                + bounty.getTargetName());
                    }
                }
            }
        }
    }

    /**
     * Only tracker_uuid is read; the tracked_at time is not attached to the bounty. A malformed
     * UUID throws IllegalArgumentException and stops the remaining trackers for this bounty from
     * loading.
     */
    private void loadTrackersInto(Bounty bounty) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT tracker_uuid FROM trackers WHERE target_uuid = ?")) {
            ps.setString(1, bounty.getTargetUuid().toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    bounty.addTracker(UUID.fromString(rs.getString("tracker_uuid")));
                }
            }
        }
    }

    /**
     * Builds a Tracker from the current row; the SELECT must include all three trackers columns. A
     * malformed UUID or time throws out unwrapped.
     */
    private Tracker mapTracker(ResultSet rs) throws SQLException {
        return new Tracker(
                UUID.fromString(rs.getString("tracker_uuid")),
                UUID.fromString(rs.getString("target_uuid")),
                Instant.parse(rs.getString("tracked_at")));
    }

}
