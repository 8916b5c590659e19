/*
 * Bukkit plugin entry point that builds and wires the whole bounty system. On enable it loads
 * configuration and messages and validates them, then restores the clamped server multiplier and
 * opens SQLite storage. It then builds managers on that storage, starts flag-gated repeating
 * tasks, and registers commands, recipes and listeners. The static instance and getters are how
 * other classes reach these shared components. On disable it stops tasks, removes recipes,
 * persists the multiplier, halts scheduler work, flushes playtime and stats, and closes storage
 * last.
 */
package com.prirarex;

import com.prirarex.commands.BountiesCommand;
import com.prirarex.commands.BountyCommand;
import com.prirarex.items.CustomItems;
import com.prirarex.listeners.CustomItemListener;
import com.prirarex.listeners.EnderPearlListener;
import com.prirarex.listeners.EntityDeathListener;
import com.prirarex.listeners.InventoryListener;
import com.prirarex.listeners.MoonVeilDamageListener;
import com.prirarex.listeners.PlayerDeathListener;
import com.prirarex.listeners.PlayerLifecycleListener;
import com.prirarex.manager.BloodwakeManager;
import com.prirarex.manager.BountyManager;
import com.prirarex.manager.CooldownManager;
import com.prirarex.manager.HunterStatsManager;
import com.prirarex.manager.MarkedForJudgmentManager;
import com.prirarex.manager.MoonwakeManager;
import com.prirarex.manager.PlaytimeManager;
import com.prirarex.manager.RiftpiercerManager;
import com.prirarex.scheduler.CompassTrackerTask;
import com.prirarex.scheduler.ExpiryScheduler;
import com.prirarex.scheduler.TopHunterAuraTask;
import com.prirarex.scheduler.WantedIndicatorTask;
import com.prirarex.storage.SQLiteStorage;
import com.prirarex.storage.Storage;
import com.prirarex.util.AuditLogger;
import com.prirarex.util.ConfigValidator;
import com.prirarex.util.Messages;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The server calls onEnable and onDisable; every other class reaches the shared state below
 * through getInstance and the getters.
 */
public final class PriraRex extends JavaPlugin {

    /**
     * Set first thing in onEnable and cleared at the end of onDisable, so getInstance returns null
     * outside that span.
     */
    private static PriraRex instance;

    /**
     * Any field from here down can still be null during onDisable when startup stopped at the
     * storage check, which is why every shutdown step tests for null.
     */
    private Storage             storage;
    private BountyManager       bountyManager;
    private CooldownManager     cooldownManager;
    private PlaytimeManager     playtimeManager;
    private HunterStatsManager  hunterStatsManager;
    private ExpiryScheduler     expiryScheduler;
    /**
     * Each of these three stays null when its feature flag is off; the startup banner prints ON or
     * OFF from that null check.
     */
    private CompassTrackerTask  compassTrackerTask;
    private WantedIndicatorTask wantedIndicatorTask;
    private TopHunterAuraTask   topHunterAuraTask;
    private CustomItems         customItems;
    private MarkedForJudgmentManager markedForJudgmentManager;
    private MoonwakeManager      moonwakeManager;
    private BloodwakeManager     bloodwakeManager;
    private RiftpiercerManager   riftpiercerManager;
    /** Server-wide bounty multiplier, clamped to 1.0–10.0; default 1.0. */
    private final AtomicReference<Double> bountyMultiplier = new AtomicReference<>(1.0);

    @Override
    public void onEnable() {
        instance = this;

        // saveDefaultConfig writes config.yml only when it is missing, and the false flag keeps an
        // existing messages.yml from being overwritten.
        saveDefaultConfig();
        saveResource("messages.yml", false);
        AuditLogger.init(getLogger());
        Messages.load(this);

        ConfigValidator validator = new ConfigValidator(this);
        validator.validate();
        // Writes the in-memory configuration back to config.yml, so anything validate set in
        // memory is kept on disk.
        saveConfig();

        // Read before storage opens, so a failed start saves back the stored value on disable.
        double multiplier = getConfig().getDouble("state.bounty-multiplier", 1.0);
        // For example, a stored 0.5 becomes 1.0, 12 becomes 10.0, and 2.5 is kept as is.
        bountyMultiplier.set(Math.max(1.0, Math.min(10.0, multiplier)));

        // disablePlugin makes the server call onDisable, which then sees only the fields set so
        // far and skips the rest.
        if (!initStorage()) {
            getLogger().severe("[PriraRex] Storage init failed. Plugin disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Defaults apply when a key is absent: 72 hours, 3600 seconds, 0 seconds and 5 minutes.
        long expiryHours                = getConfig().getLong("bounty.expiry-hours", 72);
        long placeCooldownSeconds       = getConfig().getLong("bounty.place-cooldown-seconds", 3600);
        long killerMinPlaytimeSeconds   = getConfig().getLong("anti-abuse.killer-min-playtime-seconds", 0);
        long expiryCheckIntervalMinutes = getConfig().getLong("scheduler.expiry-check-interval-minutes", 5);

        // Bounty, playtime and stats managers share one storage instance; bounties are loaded
        // before the expiry scheduler is started below.
        bountyManager   = new BountyManager(storage, expiryHours);
        cooldownManager = new CooldownManager(placeCooldownSeconds);
        playtimeManager    = new PlaytimeManager(storage, killerMinPlaytimeSeconds);
        hunterStatsManager = new HunterStatsManager(storage);
        bountyManager.loadFromStorage();

        expiryScheduler = new ExpiryScheduler(this, bountyManager, expiryCheckIntervalMinutes);
        expiryScheduler.start();

        // Flags default to true, so a missing key enables the feature; a disabled task is never
        // constructed.
        if (getConfig().getBoolean("features.hunter-compass-enabled", true)) {
            compassTrackerTask = new CompassTrackerTask(this, bountyManager);
            compassTrackerTask.start();
        }

        if (getConfig().getBoolean("features.wanted-indicator-enabled", true)) {
            wantedIndicatorTask = new WantedIndicatorTask(this, bountyManager);
            wantedIndicatorTask.start();
        }

        if (getConfig().getBoolean("features.top-hunter-aura-enabled", true)) {
            topHunterAuraTask = new TopHunterAuraTask(this);
            topHunterAuraTask.start();
        }

        // getCommand looks up commands declared in plugin.yml; one BountyCommand object serves
        // both execution and tab completion for /bounty.
        BountyCommand bountyCommand = new BountyCommand(this);
        getCommand("bounty").setExecutor(bountyCommand);
        getCommand("bounty").setTabCompleter(bountyCommand);

        BountiesCommand bountiesCommand = new BountiesCommand(this);
        // /bounties gets only an executor, no tab completer.
        getCommand("bounties").setExecutor(bountiesCommand);

        // Built before the Moonwake, Bloodwake and Riftpiercer managers and CustomItemListener,
        // all of which receive this instance.
        customItems = new CustomItems(this);
        customItems.registerRecipes();

        // Unlike Bloodwake and Riftpiercer, these two managers start without any feature flag.
        markedForJudgmentManager = new MarkedForJudgmentManager(this);
        markedForJudgmentManager.start();

        moonwakeManager = new MoonwakeManager(this, customItems);
        moonwakeManager.start();

        if (getConfig().getBoolean("features.bloodwake-enabled", true)) {
            bloodwakeManager = new BloodwakeManager(this, customItems);
            bloodwakeManager.start();
        }

        if (getConfig().getBoolean("features.riftpiercer-enabled", true)) {
            riftpiercerManager = new RiftpiercerManager(this, customItems);
            riftpiercerManager.start();
            // The Riftpiercer manager is registered for events only when its flag is on, alongside
            // its own start call.
            getServer().getPluginManager().registerEvents(riftpiercerManager, this);
        }

        // ── Event listeners ─────────────────────────────────────────────────
        getServer().getPluginManager().registerEvents(new InventoryListener(this),              this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(this),            this);
        getServer().getPluginManager().registerEvents(new PlayerLifecycleListener(this),        this);
        getServer().getPluginManager().registerEvents(new CustomItemListener(this, customItems), this);
        getServer().getPluginManager().registerEvents(new EntityDeathListener(this),            this);
        getServer().getPluginManager().registerEvents(new EnderPearlListener(this),             this);
        getServer().getPluginManager().registerEvents(new MoonVeilDamageListener(this),         this);

        // Feature lines reflect whether each field ended up non-null, except Bounty Streaks, which
        // reads its config flag directly.
        getLogger().info("==================================================");
        getLogger().info(" PriraRex v" + getPluginMeta().getVersion() + " enabled.");
        getLogger().info(" Paper API: 1.21.11 | Java: 21");
        getLogger().info(" Features:");
        getLogger().info("   - Hunter Compass: "    + (compassTrackerTask   != null ? "ON" : "OFF"));
        getLogger().info("   - Bounty Streaks: "    + (getConfig().getBoolean("features.streaks-enabled", true) ? "ON" : "OFF"));
        getLogger().info("   - Wanted Indicator: "
            + (wantedIndicatorTask  != null ? "ON" : "OFF"));
        getLogger().info("   - Top Hunter Aura: "   + (topHunterAuraTask    != null ? "ON" : "OFF"));
        getLogger().info("   - Moonwake: "           + (moonwakeManager      != null ? "ON" : "OFF"));
        getLogger().info("   - Bloodwake: "          + (bloodwakeManager     != null ? "ON" : "OFF"));
        getLogger().info("   - Riftpiercer: "        + (riftpiercerManager   != null ? "ON" : "OFF"));
        getLogger().info("   - Pending Returns: ON (offline-safe refunds)");
        // Two decimals, so a multiplier of 1.5 logs as "x1.50".
        getLogger().info("   - Server Multiplier: x" + String.format("%.2f", bountyMultiplier.get()));
        getLogger().info(" Commands:");
        getLogger().info("   /bounty <player>  /bounty claim  /bounty cancel");
        getLogger().info("   /bounty compass   /bounty streak  /bounties");
        getLogger().info("   /bounty multiplier <1.0-10.0>  (admin)");
        getLogger().info("   /bounty stats     /bounty reload  /bounty help");
        getLogger().info("   /bounty items [blade|poster|moonwake|bloodwake|trophy|all]  (admin)");
        getLogger().info("   /bounty cooldown [all|blade|shard|veil|orbit|pulse|rift|swap|prison] [seconds]  (admin)");
        getLogger().info("   /bounty fullmoon  /bounty bloodmoon  (op only)");
        getLogger().info("   /bounty setkills <player> <count>  (admin)");
        getLogger().info(" Custom Items:");
        getLogger().info("   - Hunter's Verdict (craftable, sonic boom ability)");
        getLogger().info("   - Wanted Poster  (craftable, broadcast location)");
        getLogger().info("   - Hunter's Trophy (drop on bounty claim)");
        getLogger().info("   - Moonwake (craftable, lunar abilities)");
        getLogger().info("   - Bloodwake (evolves from Moonwake at 3 player kills)");
        getLogger().info("   - Riftpiercer (craftable, void-rift abilities + charge passive)");
        getLogger().info("==================================================");
    }

    @Override
    public void onDisable() {
        // Each stop is guarded because disabled features and an aborted startup leave these fields
        // null.
        if (expiryScheduler     != null) expiryScheduler.stop();
        if (compassTrackerTask  != null) compassTrackerTask.stop();
        if (wantedIndicatorTask != null) wantedIndicatorTask.stop();
        if (topHunterAuraTask   != null) topHunterAuraTask.stop();
        if (markedForJudgmentManager != null) markedForJudgmentManager.stop();
        if (moonwakeManager != null) moonwakeManager.stop();
        if (bloodwakeManager != null) bloodwakeManager.stop();
        if (riftpiercerManager != null) riftpiercerManager.stop();

        // Remove the plugin's custom recipes
        try { Bukkit.removeRecipe(CustomItems.BLADE_RECIPE_KEY); }        catch (Exception ignored) {}
        try { Bukkit.removeRecipe(CustomItems.POSTER_RECIPE_KEY); }       catch (Exception ignored) {}
        try { Bukkit.removeRecipe(CustomItems.MOONWAKE_RECIPE_KEY); }     catch (Exception ignored) {}
        try { Bukkit.removeRecipe(CustomItems.RIFTPIERCER_RECIPE_KEY); }  catch (Exception ignored) {}

        // Persist the server multiplier so it survives restarts
        getConfig().set("state.bounty-multiplier", bountyMultiplier.get());
        saveConfig();

        // Interrupts async worker threads owned by this plugin, then cancels its scheduled tasks,
        // so task work is halted before the final saves and storage close below.
        Bukkit.getScheduler().getActiveWorkers().stream()
            .filter(w -> w.getOwner() == this)
            .forEach(w -> w.getThread().interrupt());
        getServer().getScheduler().cancelTasks(this);

        // Both managers were built on storage, so storage is closed only after they flush.
        if (playtimeManager    != null) playtimeManager.saveAll();
        if (hunterStatsManager != null) hunterStatsManager.saveAll();
        if (storage != null) storage.close();

        getLogger().info("PriraRex disabled.");
        instance = null;
    }

    /**
     * Runs its checks in order and returns false with a severe log at the first failure; onEnable
     * then disables the plugin.
     */
    private boolean initStorage() {
        String type = getConfig().getString("storage.type", "sqlite");
        // Only "sqlite" is accepted, in any letter case.
        if (!"sqlite".equalsIgnoreCase(type)) {
            getLogger().severe("[PriraRex] Unsupported storage type: " + type);
            return false;
        }

        String sqliteFileName = getConfig().getString("storage.sqlite.file", "bounties.db");
        // Rejects null, blank and any name containing "..", such as "../bounties.db", before path
        // resolution.
        if (sqliteFileName == null || sqliteFileName.isBlank()
            || sqliteFileName.contains("..")) {
            getLogger().severe("[PriraRex] Invalid sqlite file name: " + sqliteFileName);
            return false;
        }

        Path dataRoot = getDataFolder().toPath();
        // Path.resolve returns an absolute name unchanged, so "/tmp/x.db" fails the startsWith
        // check, which compares whole path elements against the data folder.
        Path sqliteFile = dataRoot.resolve(sqliteFileName).normalize();
        if (!sqliteFile.startsWith(dataRoot)) {
            getLogger().severe("[PriraRex] DB path escapes plugin data folder: " + sqliteFile);
            return false;
        }

        // For "data/bounties.db" this creates the data subfolder; for plain "bounties.db" the
        // parent is the plugin data folder itself, created if absent.
        File parentDir = sqliteFile.toFile().getParentFile();
        if (parentDir != null
            && !parentDir.exists()
            && !parentDir.mkdirs()) {
            getLogger().severe("[PriraRex] Failed to create DB parent dir: " + parentDir);
            return false;
        }

        // Assigned before init, so when init throws the field is already set and onDisable still
        // closes it.
        storage = new SQLiteStorage(sqliteFile.toString());
        try {
            storage.init();
        } catch (Storage.StorageException ex) {
            getLogger().severe("[PriraRex] SQLite init failed: " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        getLogger().info("[PriraRex] SQLite storage initialized at " + sqliteFile);
        return true;
    }

    /**
     * These return null before enable, after disable, or for features switched off by config.
     */
    public static PriraRex getInstance()        { return instance; }
    public Storage getStorage()                   { return storage; }
    public BountyManager getBountyManager()       { return bountyManager; }
    public CooldownManager getCooldownManager()   { return cooldownManager; }
    public PlaytimeManager getPlaytimeManager()       { return playtimeManager; }
    public HunterStatsManager getHunterStatsManager() { return hunterStatsManager; }
    public ExpiryScheduler getExpiryScheduler()       { return expiryScheduler; }
    public CustomItems getCustomItems()           { return customItems; }
    public MarkedForJudgmentManager getMarkedForJudgmentManager() {
        return markedForJudgmentManager;
    }
    public MoonwakeManager getMoonwakeManager() { return moonwakeManager; }
    public BloodwakeManager getBloodwakeManager() { return bloodwakeManager; }
    public RiftpiercerManager getRiftpiercerManager() { return riftpiercerManager; }
    public double getBountyMultiplier()           { return bountyMultiplier.get(); }
    /**
     * Clamps like onEnable, for example 0 becomes 1.0 and 25 becomes 10.0, then writes config.yml
     * right away rather than waiting for shutdown.
     */
    public void setBountyMultiplier(double m)     {
        double clamped = Math.max(1.0, Math.min(10.0, m));
        bountyMultiplier.set(clamped);
        getConfig().set("state.bounty-multiplier", clamped);
        saveConfig();
    }
}
