// Stand-in for the Paper server: the server itself; loads plugins, keeps players, worlds and ticks, and runs console lines.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandinServer implements Server {
    private static StandinServer current;

    private final Path root;
    private final PrintStream out;
    private final List<String> transcript = new ArrayList<>();
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Every player who ever joined, by lower-case name: the offline-player cache. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<NamespacedKey, ShapedRecipe> recipes = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, Integer> fx = new TreeMap<>();
    private final CommandSender console = new ConsoleSender(this);
    private int currentTick;
    private final Map<EntityType, Integer> spawned = new HashMap<>();
    private boolean stopped;

    /** A server whose run folder is root; everything it prints goes to out and to its transcript. */
    public StandinServer(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
        current = this;
        this.logger = new ServerLogger(this, null);
        worlds.put("world", new World(this, "world"));
        loadUserCache();
    }

    /** The running server. */
    public static StandinServer get() {
        if (current == null) throw new IllegalStateException("No server is running");
        return current;
    }

    // ── Plugins ──────────────────────────────────────────────────────────────

    /** Loads every jar in plugins/ of the run folder. */
    public void loadPlugins() {
        File[] jars = root.resolve("plugins").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Plugins load, and later enable, in jar-name order; plugin.yml's depend and softdepend
        // are not read, whereas the real server orders plugins by them.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (IOException | RuntimeException | ReflectiveOperationException e) {
                logger.log(Level.SEVERE, "Skipped " + jar + ": it does not load as a plugin", e);
            }
        }
    }

    /** Loads the plugin whose plugin.yml the class loader holds: main class, commands, permissions. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        FileConfiguration yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml to load the plugin from");
            yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = yml.getString("name", null);
        PluginMeta meta = new PluginMeta(name, yml.getString("version", null), yml.getString("api-version", null));
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getString("main", null), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, meta, root.resolve("plugins").resolve(name).toFile(), loader);
        // Permission nodes hold dots, so these sections are read as maps rather than by dotted path.
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, info) -> commands.put(command.toString().toLowerCase(Locale.ROOT),
                    new PluginCommand(String.valueOf(entry(info, "usage", "")), plugin)));
        }
        // Only each node's default is kept; child nodes and descriptions are dropped.
        if (yml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, info) -> permissionDefaults.put(node.toString(),
                    String.valueOf(entry(info, "default", "op"))));
        }
        plugins.add(plugin);
        return plugin;
    }

    private static Object entry(Object section, String key, Object def) {
        return section instanceof Map<?, ?> map && map.get(key) != null ? map.get(key) : def;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            logger.info("[" + plugin.getName() + "] Turning " + plugin.getName() + " v"
                    + plugin.getPluginMeta().getVersion() + " on");
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Enabling " + plugin.getName() + " failed", t);
                pluginManager.disablePlugin(plugin);
            }
        }
    }

    /** Disables every plugin, newest first, and stops reading the console. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disablePlugin(plugins.get(i));
        print("[standin] Server stopped.");
    }

    public boolean isStopped() { return stopped; }

    public PluginCommand getPluginCommand(JavaPlugin plugin, String name) {
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    /** plugin.yml's default for the node: true, false, op or not op; undeclared nodes default to op. */
    public boolean permissionDefault(String node, boolean op) {
        // Names other than these, such as notoperator or !admin, fall to op here, while Bukkit
        // reads them as not op.
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    // ── What the API reaches ─────────────────────────────────────────────────

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    /**
     * Looks the name up with its exact case; Bukkit ignores case for world names.
     */
    @Override
    public World getWorld(String name) { return worlds.get(name); }

    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    public Logger getLogger() { return logger; }

    public int getCurrentTick() { return currentTick; }

    public void callEvent(Event event) { pluginManager.callEvent(event); }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.isOnline() ? p : null;
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() { return id; }

            @Override
            public String getName() { return null; }
        };
    }

    /**
     * The message is only printed once to the console and no player receives it; the count is
     * every online player plus the console with no permission check, unlike Bukkit's broadcast.
     */
    public int broadcast(Component message) {
        print("[broadcast] " + plain(message));
        return getOnlinePlayers().size() + 1;
    }

    public boolean addRecipe(ShapedRecipe recipe) {
        if (recipes.containsKey(recipe.getKey())) {
            throw new IllegalStateException("A recipe with the key " + recipe.getKey() + " is already registered");
        }
        recipes.put(recipe.getKey(), recipe);
        return true;
    }

    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    public List<ShapedRecipe> getRecipes() { return List.copyOf(recipes.values()); }

    public List<Entity> getEntities() { return List.copyOf(entities); }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** A new entity of the type, named like "zombie1", placed in its world. */
    public Entity spawn(EntityType type, Location location) {
        // Only firework rockets and zombies can be spawned; any other type throws instead of
        // appearing as it would in the game.
        String name = type.name().toLowerCase(Locale.ROOT) + spawned.merge(type, 1, Integer::sum);
        Entity entity = switch (type) {
            case FIREWORK_ROCKET -> new Firework(this, name, location);
            case ZOMBIE -> new LivingEntity(this, type, name, UUID.randomUUID(), location);
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
        entities.add(entity);
        return entity;
    }

    public void countFx(String kind, int count) { fx.merge(kind, count, Integer::sum); }

    public String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Everything printed since the server started. */
    public String transcript() { return String.join("\n", transcript); }

    public void print(String line) {
        transcript.add(line);
        out.println(line);
    }

    // ── Time ─────────────────────────────────────────────────────────────────

    /** Advances n ticks: due tasks run, world clocks move, effects wear off. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            currentTick++;
            scheduler.tick(currentTick);
            for (World world : worlds.values()) world.setFullTime(world.getFullTime() + 1);
            for (Entity e : getEntities()) {
                if (e instanceof LivingEntity living) living.tick(currentTick);
            }
        }
    }

    // ── Players ──────────────────────────────────────────────────────────────

    public Player join(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            player = new Player(this, name, new Location(worlds.get("world"), 0, 64, 0));
            players.put(name.toLowerCase(Locale.ROOT), player);
            appendUserCache(name);
        }
        if (player.isOnline()) throw new IllegalArgumentException(name + " is already online");
        player.setOnline(true);
        entities.add(player);
        print("[standin] " + player.getName() + " is online");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The quit event fires while the player is still online; the open window closes after they are gone. */
    public void quit(Player player) {
        print("[standin] " + player.getName() + " is offline");
        callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        entities.remove(player);
        player.closeInventory();
    }

    private void loadUserCache() {
        Path cache = root.resolve("usercache.txt");
        if (!Files.exists(cache)) return;
        try {
            for (String name : Files.readAllLines(cache)) {
                if (!name.isBlank()) {
                    players.put(name.toLowerCase(Locale.ROOT), new Player(this, name, new Location(worlds.get("world"), 0, 64, 0)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void appendUserCache(String name) {
        try {
            Files.createDirectories(root);
            Files.writeString(root.resolve("usercache.txt"), name + System.lineSeparator(), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ── Commands ─────────────────────────────────────────────────────────────

    /** Runs a command line as the sender, as typed after the slash. */
    public void dispatch(CommandSender sender, String commandLine) {
        String text = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = text.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage(Component.text("No such command: " + label));
            return;
        }
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("/" + label + " cannot run: " + command.getPlugin().getName()
                    + " is disabled."));
            return;
        }
        try {
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            // The executor runs without testing the command's permission, which Bukkit checks
            // first and refuses on.
            if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, label, args)) {
                sender.sendMessage(Component.text(command.getUsage().replace("<command>", label)));
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Command failed: /" + text + " in " + command.getPlugin().getName(), t);
            sender.sendMessage(Component.text("That command failed; the server log tells why."));
        }
    }

    /** Completions for the last word of a partial command line; online names when the command has no completer. */
    public List<String> complete(CommandSender sender, String partialLine) {
        String[] parts = partialLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || parts.length < 2) return List.of();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        TabCompleter completer = command.getTabCompleter();
        if (completer != null) {
            List<String> result = completer.onTabComplete(sender, command, parts[0], args);
            if (result != null) return result;
        }
        // This fallback keeps join order; Bukkit's sorts the names case-insensitively and lists
        // only players the sender can see.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    // ── Console lines ────────────────────────────────────────────────────────

    /** Runs one console line and returns what it printed. */
    public String run(String line) {
        int start = transcript.size();
        try {
            handle(line.stripLeading());
        } catch (RuntimeException e) {
            print("[standin] Could not run '" + line + "': " + e);
        }
        return String.join("\n", transcript.subList(start, transcript.size()));
    }

    private void handle(String line) {
        if (line.isBlank() || line.startsWith("#")) return;
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "quit" -> quit(online(w[1]));
            case "as" -> dispatch(online(w[1]), rest(line, 2));
            case "tab" -> print("[tab] " + String.join(", ", complete(online(w[1]), rest(line, 2))));
            case "op" -> {
                known(w[1]).setOp(true);
                print("[standin] " + known(w[1]).getName() + " is an operator now");
            }
            case "perm" -> known(w[1]).grantPermission(w[2]);
            case "give" -> give(online(w[1]), Material.valueOf(w[2].toUpperCase(Locale.ROOT)),
                    w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "hold" -> online(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "inv" -> showInventory(online(w[1]));
            case "click" -> click(online(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
            case "drag" -> drag(online(w[1]), Arrays.stream(w, 2, w.length).map(Integer::valueOf).toList());
            case "close" -> online(w[1]).closeInventory();
            case "use" -> use(online(w[1]), w[2], w.length > 3 && w[3].equals("block"));
            case "hit" -> living(w[2]).hurt(w.length > 3 ? Double.parseDouble(w[3]) : 1.0, DamageCause.ENTITY_ATTACK,
                    entity(w[1]));
            case "hurt" -> living(w[1]).hurt(Double.parseDouble(w[2]), DamageCause.CUSTOM, null);
            case "kill" -> {
                LivingEntity victim = living(w[2]);
                victim.hurt(victim.getMaxHealth() * 1000, DamageCause.ENTITY_ATTACK, entity(w[1]));
            }
            case "spawn" -> {
                Entity mob = spawn(EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)), new Location(worlds.get("world"),
                        Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                print("[standin] Spawned " + mob.getName());
            }
            case "tp" -> {
                Entity moved = entity(w[1]);
                World world = w.length > 5 ? worlds.computeIfAbsent(w[5], n -> new World(this, n)) : moved.getWorld();
                Location at = moved.getLocation();
                moved.teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        Double.parseDouble(w[4]), at.getYaw(), at.getPitch()));
            }
            case "look" -> {
                Entity turned = entity(w[1]);
                Location at = turned.getLocation();
                at.setYaw(Float.parseFloat(w[2]));
                at.setPitch(Float.parseFloat(w[3]));
                turned.teleport(at);
            }
            case "move" -> move(online(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "gamemode" -> online(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "sneak" -> online(w[1]).setSneaking(w[2].equals("on"));
            case "time" -> {
                World world = worlds.get(w[1]);
                world.setFullTime(world.getFullTime() / 24000 * 24000 + Long.parseLong(w[2]));
            }
            case "pearl" -> pearl(online(w[1]));
            case "status" -> status(living(w[1]));
            case "fx" -> {
                if (fx.isEmpty()) print("[fx] none");
                fx.forEach((kind, count) -> print("[fx] " + kind + " " + count));
                fx.clear();
            }
            case "recipes" -> recipes.values().forEach(this::showRecipe);
            case "tick" -> tick(Integer.parseInt(w[1]));
            case "stop" -> stop();
            default -> dispatch(console, line.trim());
        }
    }

    private static String rest(String line, int words) {
        String text = line.stripLeading();
        for (int i = 0; i < words; i++) text = text.substring(text.indexOf(' ') + 1).stripLeading();
        return text;
    }

    private Player known(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException("No player named " + name);
        return p;
    }

    private Player online(String name) {
        Player p = known(name);
        if (!p.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** An online player or a spawned entity, by name. */
    private Entity entity(String name) {
        for (Entity e : entities) if (e.getName().equalsIgnoreCase(name)) return e;
        throw new IllegalArgumentException("No entity named " + name);
    }

    private LivingEntity living(String name) {
        if (entity(name) instanceof LivingEntity living) return living;
        throw new IllegalArgumentException(name + " is not alive");
    }

    private void give(Player player, Material material, int amount) {
        player.getInventory().addItem(new ItemStack(material, amount)).values()
                .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
        print("[standin] Gave " + amount + " " + material + " to " + player.getName());
    }

    private void use(Player player, String hand, boolean block) {
        Action action = hand.equals("left")
                ? (block ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR)
                : (block ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
        ItemStack held = player.getInventory().getItemInMainHand();
        callEvent(new PlayerInteractEvent(player, action, held.getType().isAir() ? null : held));
        // A right click goes on to the off hand, in an event of its own, when that hand holds something.
        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (!hand.equals("left") && !offHand.getType().isAir()) callEvent(new PlayerInteractEvent(player, action, offHand));
    }

    /** The move event fires; a cancelled move stays put and a teleport during the event wins. */
    private void move(Player player, double x, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, from.getY(), z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from.clone(), to.clone());
        callEvent(event);
        Location now = player.getLocation();
        boolean teleported = now.getWorld() != from.getWorld() || now.getX() != from.getX()
                || now.getY() != from.getY() || now.getZ() != from.getZ();
        if (event.isCancelled()) print("[standin] " + player.getName() + " could not move there");
        else if (!teleported) player.teleport(to);
    }

    /** Throws a pearl unless it is on cooldown; the launch event fires, then the normal 20-tick cooldown starts. */
    private void pearl(Player player) {
        if (player.getCooldown(Material.ENDER_PEARL) > 0) {
            print("[standin] " + player.getName() + "'s ender pearl is on cooldown ("
                    + player.getCooldown(Material.ENDER_PEARL) + " ticks)");
            return;
        }
        EnderPearl pearl = new EnderPearl(this, "ender_pearl" + spawned.merge(EntityType.ENDER_PEARL, 1, Integer::sum),
                player.getEyeLocation(), player);
        entities.add(pearl);
        ProjectileLaunchEvent event = new ProjectileLaunchEvent(pearl);
        callEvent(event);
        // The pearl leaves at once after its launch event: it never flies or lands, so the thrower
        // is never teleported.
        pearl.remove();
        if (event.isCancelled()) return;
        player.setCooldown(Material.ENDER_PEARL, 20);
        print("[standin] " + player.getName() + " threw an ender pearl");
    }

    // ── Windows ──────────────────────────────────────────────────────────────

    private InventoryView view(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) throw new IllegalArgumentException(player.getName() + " has no window open");
        return view;
    }

    /** A click fires its event; only when nobody cancelled it does the plain move happen. */
    private void click(Player player, int raw, String kind) {
        InventoryView view = view(player);
        if (raw < 0 || raw >= view.countSlots()) throw new IllegalArgumentException("No raw slot " + raw);
        InventoryAction action = clickAction(view.getItem(raw), player.getItemOnCursor(), kind);
        InventoryClickEvent event = new InventoryClickEvent(view, raw, action);
        callEvent(event);
        print("[" + player.getName() + " click] raw " + raw + " " + action + (event.isCancelled() ? " cancelled" : ""));
        if (event.isCancelled() || player.getOpenInventory() != view) return;
        ItemStack current = view.getItem(raw);
        ItemStack cursor = player.getItemOnCursor();
        switch (action) {
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                view.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() - half.getAmount());
                if (current.getAmount() == 0) view.setItem(raw, null);
                player.setItemOnCursor(half);
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int room = current == null ? cursor.getMaxStackSize() : current.getMaxStackSize() - current.getAmount();
                int moved = Math.min(room, action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount());
                ItemStack placed = cursor.clone();
                placed.setAmount((current == null ? 0 : current.getAmount()) + moved);
                view.setItem(raw, placed);
                cursor.setAmount(cursor.getAmount() - moved);
                player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(raw, cursor);
                player.setItemOnCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = raw < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                Map<Integer, ItemStack> left = other.addItem(current);
                view.setItem(raw, left.get(0));
            }
            default -> { }
        }
    }

    private static InventoryAction clickAction(ItemStack current, ItemStack cursor, String kind) {
        if (kind.equals("shift")) return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        if (cursor == null) {
            if (current == null) return InventoryAction.NOTHING;
            return kind.equals("right") ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (current == null) return kind.equals("right") ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        if (!current.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
        int room = current.getMaxStackSize() - current.getAmount();
        if (room <= 0) return InventoryAction.NOTHING;
        if (kind.equals("right")) return InventoryAction.PLACE_ONE;
        return room >= cursor.getAmount() ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    /** A drag fires its event; if allowed, the cursor's stack is split evenly over the slots that can take it. */
    private void drag(Player player, List<Integer> rawSlots) {
        InventoryView view = view(player);
        ItemStack cursor = player.getItemOnCursor();
        if (cursor == null) throw new IllegalArgumentException(player.getName() + " has nothing on the cursor");
        Set<Integer> slots = new LinkedHashSet<>();
        for (int raw : rawSlots) {
            ItemStack there = view.getItem(raw);
            if (there == null || there.isSimilar(cursor)) slots.add(raw);
        }
        InventoryDragEvent event = new InventoryDragEvent(view, slots);
        callEvent(event);
        print("[" + player.getName() + " drag] raw " + slots + (event.isCancelled() ? " cancelled" : ""));
        if (event.isCancelled() || slots.isEmpty()) return;
        // Every drag splits evenly, as a left drag does; the one item per slot of a right drag is
        // not done here.
        int each = cursor.getAmount() / slots.size();
        int left = cursor.getAmount();
        for (int raw : slots) {
            ItemStack there = view.getItem(raw);
            int have = there == null ? 0 : there.getAmount();
            int moved = Math.min(each, cursor.getMaxStackSize() - have);
            ItemStack placed = cursor.clone();
            placed.setAmount(have + moved);
            view.setItem(raw, placed);
            left -= moved;
        }
        cursor.setAmount(left);
        player.setItemOnCursor(left > 0 ? cursor : null);
    }

    // ── Reports ──────────────────────────────────────────────────────────────

    private void showInventory(Player player) {
        String tag = "[inv " + player.getName() + "] ";
        InventoryView view = player.getOpenInventory();
        int offset = view == null ? 0 : view.getTopInventory().getSize();
        if (view != null) {
            print(tag + "window \"" + plain(view.getTopInventory().getTitle()) + "\" " + offset + " slots");
            ItemStack[] top = view.getTopInventory().getContents();
            for (int i = 0; i < top.length; i++) if (top[i] != null) print(tag + "raw " + i + ": " + describe(top[i]));
        }
        ItemStack[] own = player.getInventory().getContents();
        for (int i = 0; i < own.length; i++) {
            if (own[i] == null) continue;
            String where = i < 36 && view != null ? " (raw " + (offset + i) + ")" : "";
            print(tag + "slot " + i + where + (i == player.getInventory().getHeldItemSlot() ? " held" : "")
                    + ": " + describe(own[i]));
        }
        if (player.getItemOnCursor() != null) print(tag + "cursor: " + describe(player.getItemOnCursor()));
    }

    /** Type, amount, name, persistent keys, lodestone and head owner of a stack. */
    public String describe(ItemStack item) {
        StringJoiner text = new StringJoiner(" ");
        text.add(item.getType() + " x" + item.getAmount());
        if (!item.hasItemMeta()) return text.toString();
        ItemMeta meta = item.getItemMeta();
        if (meta.displayName() != null) text.add("\"" + plain(meta.displayName()) + "\"");
        if (!meta.getPersistentDataContainer().isEmpty()) {
            text.add("keys=" + meta.getPersistentDataContainer().getKeys().stream().map(Object::toString).sorted().toList());
        }
        if (meta instanceof CompassMeta compass && compass.getLodestone() != null) {
            Location l = compass.getLodestone();
            text.add(String.format("lodestone=%s %.1f %.1f %.1f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ()));
        }
        if (meta instanceof SkullMeta skull && skull.getOwningPlayer() != null) {
            text.add("owner=" + skull.getOwningPlayer().getName());
        }
        return text.toString();
    }

    private void status(LivingEntity entity) {
        StringJoiner text = new StringJoiner(" | ", "[status " + entity.getName() + "] ", "");
        text.add(String.format("health %.2f/%.2f", entity.getHealth(), entity.getMaxHealth()));
        text.add("effects " + entity.getActivePotionEffects());
        text.add("velocity " + entity.getVelocity());
        text.add("at " + entity.getLocation());
        text.add("fire " + entity.getFireTicks() + " fall " + entity.getFallDistance()
                + " no-damage " + entity.getNoDamageTicks());
        if (entity instanceof Player p) {
            text.add("cooldowns " + p.getCooldowns());
            text.add(p.getGameMode() + (p.isSneaking() ? " sneaking" : ""));
        }
        print(text.toString());
    }

    private void showRecipe(ShapedRecipe recipe) {
        StringJoiner text = new StringJoiner(" ", "[recipe] ", "");
        text.add(recipe.getKey().toString());
        text.add(String.join("/", recipe.getShape()));
        recipe.getIngredients().forEach((symbol, material) -> text.add(symbol + "=" + material));
        text.add("-> " + describe(recipe.getResult()));
        print(text.toString());
    }
}
