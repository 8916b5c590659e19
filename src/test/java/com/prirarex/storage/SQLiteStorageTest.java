/*
 * Tests SQLite bounty storage against a real database file in a temporary folder. The first test
 * makes a save delete the old entries and then fail, and checks that the database returns to the
 * last saved entries. The second test checks that a claimed bounty reloads with its claimer, its
 * stored claim time and the CLAIMED status.
 */
package com.prirarex.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prirarex.models.Bounty;
import com.prirarex.models.BountyEntry;
import com.prirarex.models.BountyStatus;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteStorageTest {

    /**
     * JUnit injects a fresh empty directory for each test, so both tests can use the file name
     * bounties.db without sharing data.
     */
    @TempDir
    Path dir;

    @Test
    void aFailedSaveRollsBackToTheLastSavedEntries() throws Exception {
        String file = dir.resolve("bounties.db").toString();
        SQLiteStorage storage = new SQLiteStorage(file);
        storage.init();
        UUID target = UUID.randomUUID();
        Bounty bounty = new Bounty(target, "Bob", Instant.now(), Instant.now().plusSeconds(3600));
        bounty.addEntry(new BountyEntry(UUID.randomUUID(), "Alice", List.of(new ItemStack(Material.DIAMOND, 3)), Instant.now()));
        storage.saveBounty(bounty);

        // From now on the database refuses new entries, so the next save fails after deleting the old ones.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement st = c.createStatement()) {
            // The trigger is stored in the database file, so the storage's own connection hits it
            // too, and RAISE(ABORT) fails the insert.
            st.execute("CREATE TRIGGER frozen BEFORE INSERT ON bounty_entries BEGIN SELECT RAISE(ABORT, 'frozen'); END");
        }
        bounty.addEntry(new BountyEntry(UUID.randomUUID(), "Carol", List.of(new ItemStack(Material.DIAMOND, 5)), Instant.now()));
        assertThrows(Storage.StorageException.class, () -> storage.saveBounty(bounty));

        Bounty loaded = storage.loadBounty(target);
        // Only Alice's entry and her 3 diamonds remain, which shows that the deletion before the
        // failed insert of Carol's entry was undone.
        assertEquals(List.of("Alice"), loaded.getEntries().stream().map(BountyEntry::getPosterName).toList());
        assertEquals(3, loaded.getAllItems().get(0).getAmount());
        storage.close();
    }

    @Test
    void aClaimedBountyLoadsWithItsStoredClaimTime() throws Exception {
        SQLiteStorage storage = new SQLiteStorage(dir.resolve("bounties.db").toString());
        storage.init();
        UUID target = UUID.randomUUID();
        Bounty bounty = new Bounty(target, "Bob", Instant.now(), Instant.now().plusSeconds(3600));
        bounty.markClaimed(UUID.randomUUID());
        storage.saveBounty(bounty);
        // The pause means a load that stamped the current time, instead of the stored one, would
        // differ from the saved claim time.
        Thread.sleep(5);

        Bounty loaded = storage.loadBounty(target);
        assertEquals(bounty.getClaimedBy(), loaded.getClaimedBy());
        assertEquals(bounty.getClaimedAt(), loaded.getClaimedAt());
        assertEquals(BountyStatus.CLAIMED, loaded.getStatus());
        storage.close();
    }
}
