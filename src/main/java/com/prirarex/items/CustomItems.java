/*
 * Builds the plugin's custom swords, the Wanted Poster and trophy heads, registers crafting
 * recipes for four of them, recognises them later, and runs the Hunter's Blade and Wanted Poster
 * right-click abilities. Each factory builds a fresh ItemStack whose meta carries a byte flag
 * under one item key. The is-checks look only at the material and that flag, so names, lore and
 * model data can change without breaking items already handed out. Cooldowns are epoch-millisecond
 * timestamps kept in each player's persistent data container: the trigger methods check them, the
 * ability code stamps them, and the remaining-time getters subtract from them. Config is read on
 * every call, except for recipe results, which are fixed when registerRecipes runs.
 */
package com.prirarex.items;

import com.prirarex.PriraRex;
import com.prirarex.util.Messages;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Has only final fields and keeps no per-player state of its own. Cooldowns live on the players
 * themselves, so one instance can serve every call.
 */
public final class CustomItems {

    // ── PDC keys: item identifiers ────────────────────────────────────────
    public static final NamespacedKey BLADE_KEY         = new NamespacedKey("prirarex", "hunter_blade");
    /**
     * Item keys use the literal "prirarex" namespace, while the cooldown keys use the plugin's
     * own namespace. Renaming any of these keys stops items already in the world from being
     * recognised.
     */
    public static final NamespacedKey POSTER_KEY        = new NamespacedKey("prirarex", "wanted_poster");
    /**
     * A sword built by createBloodwakeSword carries only BLOODWAKE_KEY, so isMoonwakeSword rejects
     * it and only isBloodwakeSword accepts it. Each factory writes exactly one of these keys, so
     * for items built here the identification checks never overlap.
     */
    public static final NamespacedKey MOONWAKE_KEY      = new NamespacedKey("prirarex", "moonwake_sword");
    public static final NamespacedKey BLOODWAKE_KEY     = new NamespacedKey("prirarex", "bloodwake_sword");
    public static final NamespacedKey RIFTPIERCER_KEY   = new NamespacedKey("prirarex", "riftpiercer_sword");

    /** CustomModelData values for each item. */
    public static final int BLADE_CMD       = 7001;
    /**
     * The item factories read model data from config and fall back to these constants.
     * Identification never looks at model data, so changing it in config leaves
     * existing items working.
     */
    public static final int POSTER_CMD      = 7002;
    /**
     * The defaults are all distinct, so a resource pack can give each item its own model. Two
     * items set to the same number in config would share a model but would still be told apart by
     * their item keys.
     */
    public static final int MOONWAKE_CMD    = 7003;
    public static final int BLOODWAKE_CMD   = 7004;
    public static final int RIFTPIERCER_CMD = 7005;

    // ── Recipe keys ─────────────────────────────────────────────────────────
    public static final NamespacedKey BLADE_RECIPE_KEY   = new NamespacedKey("prirarex", "hunter_blade_recipe");
    /**
     * Recipe keys are separate from the item keys. Bukkit indexes recipes by key, so each one must
     * be unique on the server. Bloodwake has no recipe key here, and registerRecipes adds no
     * recipe for it.
     */
    public static final NamespacedKey POSTER_RECIPE_KEY  = new NamespacedKey("prirarex", "wanted_poster_recipe");
    public static final NamespacedKey MOONWAKE_RECIPE_KEY = new NamespacedKey("prirarex", "moonwake_recipe");
    public static final NamespacedKey RIFTPIERCER_RECIPE_KEY = new NamespacedKey("prirarex", "riftpiercer_recipe");

    // ── Cooldown durations ────────────────────────────────────────────────
    public static final long BLADE_COOLDOWN_MS  = 30 * 1000L; // 30 seconds
    /**
     * The poster check uses this constant directly. Blade checks read
     * features.hunter-blade-cooldown-ms instead, whose default is BLADE_COOLDOWN_MS.
     */
    public static final long POSTER_COOLDOWN_MS = 5 * 60 * 1000L; // 5 minutes

    /**
     * Gives access to the config, the logger, and the bounty and bloodwake managers used by the
     * ability code.
     */
    private final PriraRex plugin;
    /**
     * Built in the constructor rather than as static constants because NamespacedKey(plugin, ...)
     * needs the plugin instance to form its namespace.
     */
    private final NamespacedKey bladeCooldownKey;
    private final NamespacedKey posterCooldownKey;

    /**
     * Creating the instance only builds the two cooldown keys. Recipes are not touched until
     * registerRecipes is called.
     */
    public CustomItems(PriraRex plugin) {
        this.plugin           = plugin;
        this.bladeCooldownKey  = new NamespacedKey(plugin, "blade_cooldown");
        this.posterCooldownKey = new NamespacedKey(plugin, "poster_cooldown");
    }

    // ══════════════════════════════════════════════════════════════════════
    // RECIPES
    // ══════════════════════════════════════════════════════════════════════

    public void registerRecipes() {
        // Hunter's Blade: 4 Netherite Ingot + 3 Diamond + 1 Netherite Sword + 1 Blaze Rod
        if (plugin.getConfig().getBoolean("features.hunter-blade-enabled", true)) {
            // The recipe stores this stack as its result, so crafted blades get the model data and
            // unbreakable setting read at this moment. Later config edits don't reach the recipe
            // result.
            ItemStack blade = createHunterBlade();
            ShapedRecipe bladeRecipe = new ShapedRecipe(BLADE_RECIPE_KEY, blade);
            // Rows are the crafting grid from top to bottom. N fills the four corners, D the top,
            // left and right edges, S the centre and B the bottom middle, which gives the counts
            // listed above.
            bladeRecipe.shape("NDN", "DSD", "NBN");
            bladeRecipe.setIngredient('N', Material.NETHERITE_INGOT);
            bladeRecipe.setIngredient('D', Material.DIAMOND);
            bladeRecipe.setIngredient('S', Material.NETHERITE_SWORD);
            bladeRecipe.setIngredient('B', Material.BLAZE_ROD);
            // An IllegalStateException from addRecipe, which the server raises for a key it
            // already holds, is swallowed. Only the success log line is lost, and the following
            // recipes still register.
            try {
                Bukkit.addRecipe(bladeRecipe);
                plugin.getLogger().info("[PriraRex] Hunter's Blade recipe registered.");
            } catch (IllegalStateException ignored) {}
        }

        // Wanted Poster: Paper corners, Ink Sacs on the sides, Map in the center
        if (plugin.getConfig().getBoolean("features.wanted-poster-enabled", true)) {
            // Built with the same snapshot rule as the blade: model data is read once here for the
            // recipe result.
            ItemStack poster = createWantedPoster();
            ShapedRecipe posterRecipe = new ShapedRecipe(POSTER_RECIPE_KEY, poster);
            posterRecipe.shape("PIP", "IMI", "PIP");
            posterRecipe.setIngredient('P', Material.PAPER);
            posterRecipe.setIngredient('I', Material.INK_SAC);
            posterRecipe.setIngredient('M', Material.MAP);
            try {
                Bukkit.addRecipe(posterRecipe);
                plugin.getLogger().info("[PriraRex] Wanted Poster recipe registered.");
            } catch (IllegalStateException ignored) {}
        }

        // Moonwake: 4 Amethyst Shard + 3 Phantom Membrane + 1 Quartz Block + 1 Netherite Sword
        if (plugin.getConfig().getBoolean("features.moonwake-enabled", true)) {
            ItemStack moon = createMoonwakeSword();
            ShapedRecipe moonRecipe = new ShapedRecipe(MOONWAKE_RECIPE_KEY, moon);
            // Amethyst shards take the four corners, membrane takes the top, left and right edges,
            // the sword sits in the centre and the quartz block at the bottom middle.
            moonRecipe.shape("APA", "PSP", "AQA");
            moonRecipe.setIngredient('A', Material.AMETHYST_SHARD);
            moonRecipe.setIngredient('P', Material.PHANTOM_MEMBRANE);
            moonRecipe.setIngredient('S', Material.NETHERITE_SWORD);
            moonRecipe.setIngredient('Q', Material.QUARTZ_BLOCK);
            try {
                Bukkit.addRecipe(moonRecipe);
                plugin.getLogger().info("[PriraRex] Moonwake recipe registered.");
            } catch (IllegalStateException ignored) {}
        }

        // Riftpiercer: Nether Star + Netherite Sword + 3 End Crystal + 4 Crying Obsidian corners
        if (plugin.getConfig().getBoolean("features.riftpiercer-enabled", true)) {
            // The Riftpiercer's recipe result is also frozen at registration, with the unbreakable
            // flag and model data from the current config.
            ItemStack riftpiercer = createRiftpiercerSword();
            ShapedRecipe riftRecipe = new ShapedRecipe(RIFTPIERCER_RECIPE_KEY, riftpiercer);
            // S=Star, N=Netherite Sword, E=End Crystal, O=Crying Obsidian
            riftRecipe.shape("OSO", "ENE", "OEO");
            riftRecipe.setIngredient('S', Material.NETHER_STAR);
            riftRecipe.setIngredient('N', Material.NETHERITE_SWORD);
            riftRecipe.setIngredient('E', Material.END_CRYSTAL);
            riftRecipe.setIngredient('O', Material.CRYING_OBSIDIAN);
            try {
                Bukkit.addRecipe(riftRecipe);
                plugin.getLogger().info("[PriraRex] Riftpiercer recipe registered.");
            } catch (IllegalStateException ignored) {}
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // ITEM CREATION
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Creates the Hunter's Blade -- a lore-rich netherite sword.
     */
    public ItemStack createHunterBlade() {
        // Every call returns a new stack. The recipe result, command gifts and any other caller
        // each hold an independent copy.
        ItemStack blade = new ItemStack(Material.NETHERITE_SWORD);
        // The meta is a working copy. None of the edits below show on the stack until setItemMeta
        // near the end, so every step must finish before that call.
        ItemMeta meta = blade.getItemMeta();

        // Display name
        meta.displayName(Messages.parse(
                "<italic:false><bold><gradient:#ff6b6b:#c9184a:#590d22>" +
                "ʜᴜɴᴛᴇʀ'ѕ ᴠᴇʀᴅɪᴄᴛ" +
                "</gradient></bold>"));

        // Custom model data
        meta.setCustomModelData(plugin.getConfig().getInt("features.hunter-blade-custom-model-data", BLADE_CMD));

        // Lore
        meta.lore(List.of(
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <gray>Forged in the depths of the Nether,</gray>"),
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <gray>this blade answers only to those</gray>"),
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <gray>who have marked their prey.</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <gold><bold>Ability 1: Sonic Boom</bold></gold> <yellow>(3 kills)</yellow>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Right-click to fire a beam of sound</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>in your crosshair direction. Pierces.</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>2.5 hearts damage, bypasses armor.</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <gold><bold>Ability 2: Marked for Judgment</bold></gold> <yellow>(5 kills)</yellow>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Sneak + Right-click to mark a target</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>for 10 seconds. Red particles follow them.</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Kill marked target: +2 hearts, Strength III.</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Miss: Slowness I for 3 seconds.</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <gold><bold>Passive: No Escape</bold></gold>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Marked players get doubled ender pearl cooldowns.</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Melee Damage:</red> <yellow>10 hearts</yellow>"),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Boom Damage:</red> <yellow>2.5 hearts (bypasses armor)</yellow>"),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Cooldown:</red> <yellow>configurable (/bounty cooldown)</yellow>"),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Durability:</red> <green>Unbreakable</green>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>\"The hunted become the hunters,\"</dark_gray>"),
                Messages.parse("<italic:false><dark_gray>  — inscription on the blade</dark_gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>PriraRex v0.30</dark_gray>")
        ));

        // PDC tag
        meta.getPersistentDataContainer().set(BLADE_KEY, PersistentDataType.BYTE, (byte) 1);

        // Unbreakable
        meta.setUnbreakable(plugin.getConfig().getBoolean("features.hunter-blade-unbreakable", true));

        // Enchants
        meta.addEnchant(Enchantment.SHARPNESS, 6, true);
        // The true flag passed to every addEnchant lifts the level limit, which Sharpness 6 above
        // needs because vanilla stops at 5. HIDE_ENCHANTS below keeps these levels out of the
        // tooltip, leaving the lore as the only description.
        meta.addEnchant(Enchantment.FIRE_ASPECT, 2, true);
        meta.addEnchant(Enchantment.SWEEPING_EDGE, 3, true);
        meta.addEnchant(Enchantment.UNBREAKING, 3, true);
        meta.addEnchant(Enchantment.MENDING, 1, true);

        // Hide flags
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);

        // +5 attack damage while held in the main hand. Modifiers on the meta replace the netherite
        // sword's own (+7 damage, -2.4 speed), so the damage one adds both and speed is set again.
        try {
            // MAINHAND limits the modifier to the main hand, so the blade held in the off hand
            // adds no damage. The modifier key is in the plugin's namespace and unique to this
            // sword.
            org.bukkit.attribute.AttributeModifier dmgMod = new org.bukkit.attribute.AttributeModifier(
                    new NamespacedKey(plugin, "hunter_verdict_damage"),
                    12.0,
                    org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                    org.bukkit.inventory.EquipmentSlotGroup.MAINHAND
            );
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_DAMAGE, dmgMod);
            // -2.4 added to the player's base attack speed of 4.0 gives the usual sword rate of
            // 1.6 swings per second. Without it, the meta modifiers would leave the player at full
            // base speed.
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_SPEED, new org.bukkit.attribute.AttributeModifier(
                    new NamespacedKey(plugin, "hunter_verdict_speed"), -2.4,
                    org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                    org.bukkit.inventory.EquipmentSlotGroup.MAINHAND));
        } catch (Throwable t) {
            // Catching Throwable instead of Exception also covers linkage errors on server builds
            // lacking these attribute classes or constructors. The blade is then still returned,
            // only without the modifiers.
            plugin.getLogger().warning("[PriraRex] Could not apply attribute modifiers: " + t.getMessage());
        }

        // Writes all edits back to the stack at once. Code that changes the meta after this line
        // would need another setItemMeta.
        blade.setItemMeta(meta);
        return blade;
    }

    /**
     * Creates the Wanted Poster -- a paper item for the tracking ability.
     */
    public ItemStack createWantedPoster() {
        // The poster is plain PAPER. Only this material passes isWantedPoster, so the tag alone on
        // another item is not enough.
        ItemStack poster = new ItemStack(Material.PAPER);
        ItemMeta meta = poster.getItemMeta();

        // italic:false cancels the italic style the client applies by default to custom names and
        // lore.
        meta.displayName(Messages.parse(
                "<italic:false><bold><gradient:#ffd60a:#ffb700:#ff8800>Wanted Poster</gradient></bold>"));

        // Custom model data
        meta.setCustomModelData(plugin.getConfig().getInt("features.wanted-poster-custom-model-data", POSTER_CMD));

        // Lines holding only a space act as blank spacers in the tooltip. italic:false still has
        // to be set on them so the line style stays consistent.
        meta.lore(List.of(
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <gray>An official bounty hunter's</gray>"),
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <gray>summons, inked in blood.</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <gold><bold>Ability:</bold></gold> <yellow>Broadcast Location</yellow>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Right-click to reveal your tracked</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>target's last known location to</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>the entire server.</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Cooldown:</red> <yellow>5 minutes</yellow>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>\"Wanted: Dead or Alive — preferably dead.\"</dark_gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>PriraRex v0.30</dark_gray>")
        ));

        // The byte value 1 is written, but identification tests only that the key exists with the
        // BYTE type, so the stored number itself is never read.
        meta.getPersistentDataContainer().set(POSTER_KEY, PersistentDataType.BYTE, (byte) 1);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);

        poster.setItemMeta(meta);
        return poster;
    }

    /**
     * Creates a Hunter Trophy player head — awarded on bounty kills.
     * Sets the head's owner to the victim so the skull texture shows them.
     */
    public ItemStack createHunterTrophy(Player victim, Player hunter) {
        // A fresh stack per call, so each trophy keeps its own owner, names and date.
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // A PLAYER_HEAD's meta is expected to be SkullMeta. If the pattern match fails, the bare
        // head is returned with no owner, name or lore, and the method does not throw.
        if (!(head.getItemMeta() instanceof SkullMeta skullMeta)) return head;

        // Setting the owner to the victim is what makes the head render with the victim's skin.
        skullMeta.setOwningPlayer(victim);

        // Placeholder.unparsed inserts the name as literal text. Characters in a player name
        // therefore cannot be read as MiniMessage tags in the name or the two lore lines.
        skullMeta.displayName(Messages.parse(
                "<italic:false><bold><gradient:#ffd60a:#ff8800:#c9184a>" +
                "Head of <victim>" +
                "</gradient></bold>",
                Placeholder.unparsed("victim", victim.getName())));

        // Formatted in the server's default time zone as four-digit year, month and day. A kill
        // just after midnight is stamped with the server's local day.
        String date = java.time.format.DateTimeFormatter
                .ofPattern("yyyy-MM-dd")
                .withZone(java.time.ZoneId.systemDefault())
                .format(java.time.Instant.now());

        // The date string contains only digits and hyphens, so it is concatenated straight into
        // the markup rather than passed as a placeholder like the two names.
        skullMeta.lore(List.of(
                Messages.parse("<italic:false><dark_gray>═══════════════════</dark_gray>"),
                Messages.parse("<italic:false><gold><bold>TROPHY OF THE HUNT</bold></gold>"),
                Messages.parse("<italic:false><dark_gray>═══════════════════</dark_gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <yellow>Victim: <white><victim></white></yellow>",
                        Placeholder.unparsed("victim", victim.getName())),
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <yellow>Hunter: <white><hunter></white></yellow>",
                        Placeholder.unparsed("hunter", hunter.getName())),
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <yellow>Date:   <white>" + date + "</white></yellow>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>\"Their story ends. Yours continues.\"</dark_gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>Rare drop from bounty claims</dark_gray>"),
                Messages.parse("<italic:false><dark_gray>PriraRex v0.30</dark_gray>")
        ));

        skullMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        // The skull meta, with its owner, name and lore, becomes visible on the stack only here.
        head.setItemMeta(skullMeta);
        return head;
    }

    /**
     * Creates the Moonwake Sword — a lunar-themed combat weapon.
     */
    public ItemStack createMoonwakeSword() {
        // Follows the same build order as the Hunter's Blade. It has its own item key, config keys
        // for model data and unbreakability, enchant set and modifier keys.
        ItemStack blade = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta meta = blade.getItemMeta();

        meta.displayName(Messages.parse(
                "<italic:false><bold><gradient:#ffffff:#88c8ff:#2e7dd6>" +
                "ᴍᴏᴏɴᴡᴀᴋᴇ" +
                "</gradient></bold>"));

        // Reads features.moonwake-custom-model-data each call and falls back to MOONWAKE_CMD when
        // the entry is missing.
        meta.setCustomModelData(plugin.getConfig().getInt("features.moonwake-custom-model-data", MOONWAKE_CMD));

        meta.lore(List.of(
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <gray>Forged under a midnight sky,</gray>"),
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <gray>this blade draws power from the moon.</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <aqua><bold>Passive: Lunar Glow</bold></aqua>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Glows during the night. Silver particles</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>drift from the blade. Gets brighter</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>as midnight approaches.</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <aqua><bold>Ability 1: Moon Shard</bold></aqua> <yellow>(3 kills)</yellow>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Right-click to launch a crescent moon</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>projectile. Pierces grass, damages</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>players and mobs. 2 hearts (bypasses armor).</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><aqua>+50% damage + range at night.</aqua>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><red>Cooldown: 6 seconds</red>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <aqua><bold>Ability 2: Moon Veil</bold></aqua> <yellow>(5 kills)</yellow>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Sneak + Right-click to summon a</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>swirling ring of moonlight for 3s.</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>35% damage reduction. Shields you</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>and follows you as you move.</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><aqua>50% reduction + 5s duration at night.</aqua>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><red>Cooldown: 12 seconds</red>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Melee Damage:</red> <yellow>10 hearts</yellow>"),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Durability:</red> <green>Unbreakable</green>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray><italic>\"The moon wakes, and so does the blade.\"</italic></dark_gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>Evolution: Kill 3 players with Moonwake.</dark_gray>"),
                Messages.parse("<italic:false><dark_gray>PriraRex v0.30</dark_gray>")
        ));

        // MOONWAKE_KEY is the only identity mark. isMoonwakeSword recognises this stack by it even
        // if the name or lore is later changed.
        meta.getPersistentDataContainer().set(MOONWAKE_KEY, PersistentDataType.BYTE, (byte) 1);
        // Defaults to unbreakable. Setting features.moonwake-unbreakable to false affects swords
        // built after that point, not ones already given out.
        meta.setUnbreakable(plugin.getConfig().getBoolean("features.moonwake-unbreakable", true));
        meta.addEnchant(Enchantment.SHARPNESS, 6, true);
        meta.addEnchant(Enchantment.UNBREAKING, 3, true);
        meta.addEnchant(Enchantment.MENDING, 1, true);
        meta.addEnchant(Enchantment.CHANNELING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);

        try {
            // Uses the same 12.0 damage and -2.4 speed values as the Hunter's Blade, under
            // Moonwake's own modifier keys, and is limited to the main hand.
            org.bukkit.attribute.AttributeModifier dmgMod = new org.bukkit.attribute.AttributeModifier(
                    new NamespacedKey(plugin, "moonwake_damage"),
                    12.0,
                    org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                    org.bukkit.inventory.EquipmentSlotGroup.MAINHAND);
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_DAMAGE, dmgMod);
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_SPEED, new org.bukkit.attribute.AttributeModifier(
                    new NamespacedKey(plugin, "moonwake_speed"), -2.4,
                    org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                    org.bukkit.inventory.EquipmentSlotGroup.MAINHAND));
        } catch (Throwable t) {
            // On failure the sword keeps its enchants and flags but falls back to whatever
            // attributes the server gives a netherite sword.
            plugin.getLogger().warning("[PriraRex] Could not apply Moonwake attribute modifiers: " + t.getMessage());
        }

        blade.setItemMeta(meta);
        return blade;
    }

    // ══════════════════════════════════════════════════════════════════════
    // IDENTIFICATION
    // ══════════════════════════════════════════════════════════════════════

    public boolean isHunterBlade(ItemStack item) {
        // Checks run cheapest first. hasItemMeta is tested before getItemMeta so that a plain
        // netherite sword is rejected without building a meta object.
        if (item == null || item.getType() != Material.NETHERITE_SWORD) return false;
        if (!item.hasItemMeta()) return false;
        // has with the BYTE type matches only when the key stores a byte. A value of another type
        // under the same key makes the check return false.
        return item.getItemMeta().getPersistentDataContainer().has(BLADE_KEY, PersistentDataType.BYTE);
    }

    /**
     * Same three-step check as the blades, but bound to PAPER. A null stack or an untagged paper
     * returns false.
     */
    public boolean isWantedPoster(ItemStack item) {
        if (item == null || item.getType() != Material.PAPER) return false;
        if (!item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(POSTER_KEY, PersistentDataType.BYTE);
    }

    /**
     * Accepts only Moonwake-tagged netherite swords. Bloodwake, Riftpiercer and Hunter's Blade
     * stacks fail the key test.
     */
    public boolean isMoonwakeSword(ItemStack item) {
        if (item == null || item.getType() != Material.NETHERITE_SWORD) return false;
        if (!item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(MOONWAKE_KEY, PersistentDataType.BYTE);
    }

    /**
     * Creates the Bloodwake Sword — Moonwake evolution.
     */
    public ItemStack createBloodwakeSword() {
        // Built from scratch rather than by changing a Moonwake stack. The result carries only
        // BLOODWAKE_KEY.
        ItemStack blade = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta meta = blade.getItemMeta();

        meta.displayName(Messages.parse(
                "<italic:false><bold><gradient:#dc143c:#8b0000:#4a0e0e>" +
                "ʙʟᴏᴏᴅᴡᴀᴋᴇ" +
                "</gradient></bold>"));

        // Model data comes from features.bloodwake-custom-model-data, with BLOODWAKE_CMD as the
        // fallback.
        meta.setCustomModelData(plugin.getConfig().getInt("features.bloodwake-custom-model-data", BLOODWAKE_CMD));

        meta.lore(List.of(
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <dark_red>Once Moonwake, now bathed in blood.</dark_red>"),
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <dark_red>This blade thirsts for the lives of hunters.</dark_red>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <dark_red><bold>Passive: Blood Moon's Favor</bold></dark_red>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>During a Blood Moon event, holding Bloodwake</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>grants permanent Fire Resistance and</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>emits crimson glow particles.</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <dark_red><bold>Ability 1: Crimson Orbit</bold></dark_red> <yellow>(3 kills)</yellow>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Right-click to summon 3 crimson moons</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>that orbit you for 8 seconds. When an</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>enemy gets within 3 blocks, a moon</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>launches at them (3 hearts + fire + slow, bypasses armor).</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><red>Cooldown: 10 seconds</red>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <dark_red><bold>Ability 2: Blood Moon Pulse</bold></dark_red> <yellow>(5 kills)</yellow>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Sneak + Right-click to release a crimson</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>shockwave. Resistance II for 3 seconds.</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><red>Cooldown: 20 seconds</red>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Melee Damage:</red> <yellow>8.5 hearts</yellow>"),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Durability:</red> <green>Unbreakable</green>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray><italic>\"The moon wakes. The blood boils.\"</italic></dark_gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>Evolution: Kill 3 players with Moonwake.</dark_gray>"),
                Messages.parse("<italic:false><dark_gray>PriraRex v0.30</dark_gray>")
        ));

        // BLOODWAKE_KEY alone identifies this sword, so isBloodwakeSword is the only check that
        // accepts it.
        meta.getPersistentDataContainer().set(BLOODWAKE_KEY, PersistentDataType.BYTE, (byte) 1);
        meta.setUnbreakable(plugin.getConfig().getBoolean("features.bloodwake-unbreakable", true));
        meta.addEnchant(Enchantment.SHARPNESS, 6, true);
        // Bloodwake swaps Moonwake's Channeling for Fire Aspect II. The remaining enchants and
        // levels match Moonwake.
        meta.addEnchant(Enchantment.FIRE_ASPECT, 2, true);
        meta.addEnchant(Enchantment.UNBREAKING, 3, true);
        meta.addEnchant(Enchantment.MENDING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);

        try {
            // Uses the same 12.0 damage and -2.4 speed modifiers as the other swords, with keys
            // unique to Bloodwake, and applies only in the main hand.
            org.bukkit.attribute.AttributeModifier dmgMod = new org.bukkit.attribute.AttributeModifier(
                    new NamespacedKey(plugin, "bloodwake_damage"),
                    12.0,
                    org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                    org.bukkit.inventory.EquipmentSlotGroup.MAINHAND);
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_DAMAGE, dmgMod);
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_SPEED, new org.bukkit.attribute.AttributeModifier(
                    new NamespacedKey(plugin, "bloodwake_speed"), -2.4,
                    org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                    org.bukkit.inventory.EquipmentSlotGroup.MAINHAND));
        } catch (Throwable t) {
            plugin.getLogger().warning("[PriraRex] Could not apply Bloodwake attribute modifiers: " + t.getMessage());
        }

        blade.setItemMeta(meta);
        return blade;
    }

    /**
     * Same null, material, meta and key sequence as the other sword checks, testing BLOODWAKE_KEY.
     */
    public boolean isBloodwakeSword(ItemStack item) {
        if (item == null || item.getType() != Material.NETHERITE_SWORD) return false;
        if (!item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(BLOODWAKE_KEY, PersistentDataType.BYTE);
    }

    // ══════════════════════════════════════════════════════════════════════
    // ABILITY COOLDOWN MANAGEMENT
    // ══════════════════════════════════════════════════════════════════════

    public boolean isBladeOnCooldown(Player player) {
        // Read on every check, so a config change takes effect on the next use. A value of 0 or
        // below means the blade is never on cooldown.
        long cooldownMs = plugin.getConfig().getLong("features.hunter-blade-cooldown-ms", BLADE_COOLDOWN_MS);
        // A player who has never used the blade has no stored value and reads as 0. The elapsed
        // time is then the full epoch time, which is far above any cooldown.
        long lastUsed = player.getPersistentDataContainer().getOrDefault(bladeCooldownKey, PersistentDataType.LONG, 0L);
        // Example: with a 30 000 ms cooldown and a last use 12 000 ms ago, 12 000 < 30 000, so the
        // blade is still cooling down.
        return (System.currentTimeMillis() - lastUsed) < cooldownMs;
    }

    public long getBladeCooldownRemaining(Player player) {
        long cooldownMs = plugin.getConfig().getLong("features.hunter-blade-cooldown-ms", BLADE_COOLDOWN_MS);
        long lastUsed = player.getPersistentDataContainer().getOrDefault(bladeCooldownKey, PersistentDataType.LONG, 0L);
        // Same arithmetic as the check above. With the same example, 30 000 − 12 000 = 18 000 ms
        // remain. Math.max clamps an expired cooldown to 0 rather than a negative value.
        return Math.max(0, cooldownMs - (System.currentTimeMillis() - lastUsed));
    }

    public void setBladeCooldown(Player player) {
        // Stores the current time, not an expiry time. Changing the configured length therefore
        // also changes how long already-running cooldowns last.
        player.getPersistentDataContainer().set(bladeCooldownKey, PersistentDataType.LONG, System.currentTimeMillis());
    }

    /**
     * Uses the fixed POSTER_COOLDOWN_MS. There is no config key for the poster's cooldown length.
     */
    public boolean isPosterOnCooldown(Player player) {
        long lastUsed = player.getPersistentDataContainer().getOrDefault(posterCooldownKey, PersistentDataType.LONG, 0L);
        return (System.currentTimeMillis() - lastUsed) < POSTER_COOLDOWN_MS;
    }

    public long getPosterCooldownRemaining(Player player) {
        long lastUsed = player.getPersistentDataContainer().getOrDefault(posterCooldownKey, PersistentDataType.LONG, 0L);
        // Example: a poster used 60 000 ms ago leaves 300 000 − 60 000 = 240 000 ms. Anything past
        // five minutes clamps to 0.
        return Math.max(0, POSTER_COOLDOWN_MS - (System.currentTimeMillis() - lastUsed));
    }

    public void setPosterCooldown(Player player) {
        // A stamp in the player's data container stays with the player, so leaving and rejoining
        // does not reset the cooldown.
        player.getPersistentDataContainer().set(posterCooldownKey, PersistentDataType.LONG, System.currentTimeMillis());
    }

    // ══════════════════════════════════════════════════════════════════════
    // ABILITY EXECUTION
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Triggers the Hunter's Blade ability (sonic boom) — fires a particle beam
     * from the player's eyes in the direction they're looking.
     */
    public void triggerBladeAbility(Player player) {
        // Check kill count gate
        if (plugin.getBloodwakeManager() != null && !plugin.getBloodwakeManager().isVerdictAbility1Unlocked(player)) {
            // The kill gate applies only when a bloodwake manager exists. If getBloodwakeManager
            // returns null, the gate is skipped and only the cooldown and spectator checks remain.
            int kills = plugin.getBloodwakeManager().getVerdictKills(player);
            player.sendMessage(Messages.parse(
                    "<red>Sonic Boom unlocks at <yellow>3 player kills</yellow> with Hunter's Verdict. You have <white><count></white>.</red>",
                    Placeholder.unparsed("count", String.valueOf(kills))
            ));
            // A quiet, high-pitched bass note marks the refusal for the user alone, since
            // player.playSound is heard only by that player.
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.3f, 1.5f);
            // Returns before the cooldown check, so a locked ability never starts or resets a
            // cooldown.
            return;
        }

        // Check cooldown
        if (isBladeOnCooldown(player)) {
            // Integer division truncates the remainder. 18 999 ms shows as "18s", and the last 999
            // ms show as "0s".
            player.sendMessage(Messages.parse("<red>Blade is on cooldown. <yellow>" +
                    (getBladeCooldownRemaining(player) / 1000) + "s</yellow> remaining.</red>"));
            return;
        }

        // Check spectator mode
        if (player.getGameMode() == GameMode.SPECTATOR) {
            // Checked after the cooldown, so a spectator on cooldown sees the cooldown message
            // first. No cooldown is consumed on this path.
            player.sendMessage(Messages.parse("<red>The Hunter's Verdict refuses to sing in Spectator mode.</red>"));
            return;
        }

        // Log who triggered it
        plugin.getLogger().info("[PriraRex] Sonic boom triggered by " + player.getName());

        // ── Sonic Boom sound + particle ──────────────────────────────────
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1.5f, 1.0f);
        // A single burst 1.5 blocks above the feet, at about head height, before the beam itself
        // is drawn.
        player.getWorld().spawnParticle(Particle.SONIC_BOOM,
                player.getLocation().add(0, 1.5, 0), 1);

        // Execute the sonic boom attack
        executeSonicBoom(player);
    }

    /**
     * Fires a 16-block beam from the player's eyes and damages every living
     * entity close to the beam line.
     */
    private void executeSonicBoom(Player player) {
        // The direction is normalised, so multiplying it by n moves exactly n blocks. A dot
        // product with it gives the distance along the beam in blocks.
        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection().normalize();
        Vector eyeVec = eyeLoc.toVector();

        // The range controls both how far the particle trail runs and how far along the line an
        // entity may stand and still be hit.
        double maxRange = 16.0; // 16-block beam
        // Hits are judged as a cylinder of radius 1.5 around the line, measured from a point one
        // block above each entity's feet.
        double beamWidth = 1.5;  // hit detection radius around beam line

        // ── Damage from config ────────────────────────────────────────
        double sonicDamage = plugin.getConfig().getDouble("features.hunter-blade-damage", 5.0);
        // Both values default to 5.0 points, which is 2.5 hearts. Tracked bounty targets take more
        // or less than other entities only when config sets the two apart.
        double trackedDamage = plugin.getConfig().getDouble("features.hunter-blade-tracked-damage", 5.0);

        // ── Get the player's active bounty targets ───────────────────────
        Set<UUID> trackedTargets = new HashSet<>(plugin.getBountyManager().getTrackedTargets(player.getUniqueId()));

        // ── Particle trail along the beam path ───────────────────────────
        for (int i = 1; i <= (int) maxRange; i++) {
            // Draws 16 particles at distances 1 to 16 blocks. Particles are spawned even through
            // blocks, since there is no line-of-sight test.
            Location pointOnBeam = eyeLoc.clone().add(direction.clone().multiply(i));
            player.getWorld().spawnParticle(Particle.SONIC_BOOM, pointOnBeam, 1);
        }

        // ── Beam sound (plays once) ──────────────────────────────────────
        player.getWorld().playSound(eyeLoc, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.5f, 1.0f);

        // ── Start cooldown ───────────────────────────────────────────────
        setBladeCooldown(player);

        // The cooldown is stamped above, before any damage is applied, so an exception in this
        // loop still leaves the blade on cooldown.
        Set<UUID> damaged = new HashSet<>();
        // The three counters feed only the summary log line at the end. Mobs and tracked players
        // are counted separately, and both are included in totalHit.
        int totalHit = 0;
        int trackedHit = 0;
        int mobsHit = 0;

        // The search box extends 16 blocks from the eye on every axis, enough to hold any point
        // the beam can reach before the finer cylinder test.
        for (Entity entity : player.getWorld().getNearbyEntities(eyeLoc, maxRange, maxRange, maxRange)) {
            // The shooter is excluded by UUID, so a beam never damages its own user.
            if (entity.getUniqueId().equals(player.getUniqueId())) continue;
            if (!(entity instanceof LivingEntity living)) continue;
            // Guards against one entity being hit twice within a single beam. The set is local, so
            // each new use starts empty.
            if (damaged.contains(entity.getUniqueId())) continue;

            // Project entity onto beam line
            Vector toEntity = entity.getLocation().add(0, 1, 0).toVector().subtract(eyeVec);
            // The dot product is how far along the beam the entity's centre lies. It is negative
            // for entities behind the player and larger than 16 for entities past the end.
            double dot = toEntity.dot(direction);

            // Check: in front of player, within range
            if (dot < 0 || dot > maxRange) continue;

            // Distance from beam center line
            Vector closest = eyeVec.clone().add(direction.clone().multiply(dot));
            // Example: eye at (0,65,0) looking along +X, entity feet at (10,64,1). The centre is
            // (10,65,1), dot = 10 and the closest point is (10,65,0). The distance of 1.0 is
            // within 1.5, so the entity is hit; with feet at z=2 the distance of 2.0 misses.
            double distFromBeam = entity.getLocation().add(0, 1, 0).toVector().distance(closest);

            if (distFromBeam <= beamWidth) {
                // Tracked bounty targets take the tracked damage value
                boolean isPlayer = entity instanceof Player;
                // trackedTargets is a HashSet copy taken before the loop, giving constant-time
                // lookups. Only players can count as tracked, even if a mob's UUID were in the
                // set.
                boolean isTracked = isPlayer && trackedTargets.contains(entity.getUniqueId());
                // Invulnerable entities are skipped below, after this choice and before anything
                // is counted, so they add nothing to the log totals.
                double hitDamage = isTracked ? trackedDamage : sonicDamage;

                // Skip invulnerable entities
                if (living.isInvulnerable()) continue;

                // Reset no-damage ticks so successive sonic booms register
                living.setNoDamageTicks(0);
                // MAGIC is a damage type that vanilla treats as bypassing armour. The player is
                // both the direct and causing entity, so damage and death handling see the player
                // as the attacker.
                living.damage(hitDamage,
                        DamageSource.builder(DamageType.MAGIC)
                                .withDirectEntity(player)
                                .withCausingEntity(player)
                                .build());

                // Knockback
                Vector kb = direction.clone().multiply(0.375).setY(0.125);
                // Example: looking along +X gives kb = (0.375, 0.125, 0). setY replaces the
                // vertical part, so every target gets the same small lift. The push is added to
                // the target's current velocity rather than replacing it.
                living.setVelocity(living.getVelocity().add(kb));

                // Recorded only after damage is dealt, so entities that miss the cylinder or are
                // invulnerable can still be tested but are never counted.
                damaged.add(entity.getUniqueId());
                totalHit++;
                if (isTracked) trackedHit++;
                if (!isPlayer) mobsHit++;
            }
        }

        // Example output for two players, one of them tracked, and three mobs: "hit 5 target(s) (1
        // tracked) (3 mobs)". The brackets are left out when their count is zero.
        plugin.getLogger().info("[PriraRex] Sonic boom by " + player.getName() +
                " hit " + totalHit + " target(s)" +
                (trackedHit > 0 ? " (" + trackedHit + " tracked)" : "") +
                (mobsHit > 0 ? " (" + mobsHit + " mobs)" : ""));
    }

    /**
     * Triggers the Wanted Poster ability (broadcast location).
     */
    public void triggerPosterAbility(Player player) {
        // Check cooldown
        if (isPosterOnCooldown(player)) {
            // Same truncating second display as the blade. The remaining time always counts down
            // from the fixed five minutes.
            player.sendMessage(Messages.parse("<red>Wanted Poster is on cooldown. <yellow>" +
                    (getPosterCooldownRemaining(player) / 1000) + "s</yellow> remaining.</red>"));
            return;
        }

        // Check spectator mode
        if (player.getGameMode() == GameMode.SPECTATOR) {
            // Rejected after the cooldown check but before any tracking lookup, and without
            // setting a cooldown.
            player.sendMessage(Messages.parse("<red>The Wanted Poster cannot be used in Spectator mode.</red>"));
            return;
        }

        // Get tracked targets
        List<UUID> targets = plugin.getBountyManager().getTrackedTargets(player.getUniqueId());
        // An empty tracking list ends the use before the cooldown is stamped, so the player can
        // retry at once.
        if (targets.isEmpty()) {
            player.sendMessage(Messages.parse("<red>You must be tracking a bounty target to use this.</red>"));
            return;
        }

        // Set cooldown
        setPosterCooldown(player);

        // Broadcast location for each tracked target
        player.sendMessage(Messages.parse("<green><bold>Broadcasting target location...</bold></green>"));

        // The cooldown is stamped above before the loop. This flag records whether at least one
        // target was online and announced, which decides at the end whether that stamp stays.
        boolean broadcast = false;
        for (UUID targetId : targets) {
            // Bukkit.getPlayer(UUID) returns null for players who are not online. Offline targets
            // are skipped without a message.
            Player target = Bukkit.getPlayer(targetId);
            if (target == null || !target.isOnline()) continue;

            Location loc = target.getLocation();
            // Round X/Z to the configured coordinate precision
            int precision = plugin.getConfig().getInt("features.wanted-poster-coord-precision", 50);
            // Rounds to the nearest multiple of the precision. With 50, a block X of 137 becomes
            // 137/50 = 2.74 → 3 → 150, and −26 becomes −0.52 → −1 → −50. A precision of 1 prints
            // exact coordinates. A precision of 0 prints 0, since the float division gives
            // infinity or NaN and the result is multiplied by 0.
            int x = Math.round(loc.getBlockX() / (float) precision) * precision;
            // Height is never rounded, so the broadcast gives the exact block Y next to the
            // approximate X and Z.
            int y = loc.getBlockY();
            int z = Math.round(loc.getBlockZ() / (float) precision) * precision;
            // Falls back to "unknown" so a location without a world still produces a message.
            String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "unknown";

            // The header naming the poster's user is broadcast once, before the first online
            // target, however many targets follow.
            if (!broadcast) {
                Bukkit.broadcast(Messages.parse("<gold><bold>WANTED POSTER</bold></gold> <gray>by</gray> <yellow>" + player.getName() + "</yellow>"));
                broadcast = true;
            }

            // Each online target gets two server-wide lines: the name, then world and rounded
            // coordinates.
            Bukkit.broadcast(Messages.parse(
                    "<red>Bounty target <gold><bold>" + target.getName() + "</bold></gold> spotted near:</red>"));
            Bukkit.broadcast(Messages.parse(
                    "<yellow>World: <white>" + worldName + "</white> | ~X: <white>" + x + "</white> Y: <white>" + y + "</white> ~Z: <white>" + z + "</white></yellow>"));
        }

        // The fanfare plays at each online player's own position, so everyone hears it at full
        // volume regardless of distance.
        if (broadcast) {
            // Play sound for all online players
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 0.7f);
            }
        } else {
            // Removing the stamp rather than setting an old time refunds the cooldown completely
            // when no tracked target was online.
            player.getPersistentDataContainer().remove(posterCooldownKey);
            player.sendMessage(Messages.parse("<red>Your tracked target is offline. No broadcast sent.</red>"));
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // RIFTPIERCER SWORD
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Creates the Riftpiercer — a void-themed sword with teleportation abilities.
     */
    public ItemStack createRiftpiercerSword() {
        // Built in the same order as the other swords. Its own item key, model data key and
        // unbreakable key keep it independent of them.
        ItemStack sword = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta meta = sword.getItemMeta();

        meta.displayName(Messages.parse(
                "<italic:false><bold><gradient:#9b30ff:#6a0dad:#4b0082>" +
                "\u0280\u026a\ua730\u1d1b\u1d18\u026a\u1d07\u0280\u1d04\u1d07\u0280" +
                "</gradient></bold>"));

        // Reads features.riftpiercer-custom-model-data and falls back to RIFTPIERCER_CMD.
        meta.setCustomModelData(plugin.getConfig().getInt("features.riftpiercer-custom-model-data", RIFTPIERCER_CMD));

        meta.lore(List.of(
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <light_purple>A blade forged from fractured reality.</light_purple>"),
                Messages.parse("<italic:false><dark_gray>»</dark_gray> <light_purple>Tears through space, leaving rifts in its wake.</light_purple>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <light_purple><bold>Ability I: Rift Dash</bold></light_purple> <yellow>(right-click, 10s cd)</yellow>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Sustained rift flight for ~1 second in your</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>crosshair direction. Steer mid-flight by</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>looking around. Passes through players.</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Leaves a rift trail. First hit within</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>2s: Spatial Tear (+10% next hit only).</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <light_purple><bold>Ability II: Dimensional Swap</bold></light_purple> <yellow>(sneak+rclick, 20s cd)</yellow>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Look at a player within 12 blocks.</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>1-second channel, then swap positions.</gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <light_purple><bold>Ability III: Rift Prison</bold></light_purple> <yellow>(sneak+lclick, 45s cd)</yellow>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Create a rift zone around a target</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>player for 4 seconds. Target cannot</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>leave. Others can enter but not exit.</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Projectiles pass through normally.</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><light_purple>Caster gains Speed II + Resistance</light_purple>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><light_purple>+ Strength while inside their own rift.</light_purple>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <light_purple><bold>Passive: Rift Charges</bold></light_purple>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>Every melee hit on a player: +1 charge</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>(max 10). At 5 charges, next ability is</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><gray>empowered (then all charges consumed).</gray>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><light_purple>5 charges: dash farther, swap range +,</light_purple>"),
                Messages.parse("<italic:false><dark_gray>  </dark_gray><light_purple>prison lasts longer.</light_purple>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Melee Damage:</red> <yellow>10 hearts</yellow>"),
                Messages.parse("<italic:false><dark_gray>▸</dark_gray> <red>Durability:</red> <green>Unbreakable</green>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray><italic>\"Reality is just a suggestion.\"</italic></dark_gray>"),
                Messages.parse("<italic:false> "),
                Messages.parse("<italic:false><dark_gray>Recipe: Nether Star + Netherite Sword + End Crystals + Crying Obsidian</dark_gray>"),
                Messages.parse("<italic:false><dark_gray>PriraRex v0.30</dark_gray>")
        ));

        // RIFTPIERCER_KEY is the only mark isRiftpiercerSword looks for. Recipe results and
        // directly created swords carry it alike.
        meta.getPersistentDataContainer().set(RIFTPIERCER_KEY, PersistentDataType.BYTE, (byte) 1);
        meta.setUnbreakable(plugin.getConfig().getBoolean("features.riftpiercer-unbreakable", true));
        meta.addEnchant(Enchantment.SHARPNESS, 6, true);
        meta.addEnchant(Enchantment.UNBREAKING, 3, true);
        meta.addEnchant(Enchantment.MENDING, 1, true);
        meta.addEnchant(Enchantment.CHANNELING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);

        try {
            // Uses the same 12.0 damage and -2.4 speed pair as the other swords, under
            // Riftpiercer-specific keys, and applies only in the main hand.
            org.bukkit.attribute.AttributeModifier dmgMod = new org.bukkit.attribute.AttributeModifier(
                    new NamespacedKey(plugin, "riftpiercer_damage"),
                    12.0,
                    org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                    org.bukkit.inventory.EquipmentSlotGroup.MAINHAND);
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_DAMAGE, dmgMod);
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_SPEED, new org.bukkit.attribute.AttributeModifier(
                    new NamespacedKey(plugin, "riftpiercer_speed"), -2.4,
                    org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                    org.bukkit.inventory.EquipmentSlotGroup.MAINHAND));
        } catch (Throwable t) {
            plugin.getLogger().warning("[PriraRex] Could not apply Riftpiercer attribute modifiers: " + t.getMessage());
        }

        // Only after this write do the key, enchants, flags and modifiers appear on the returned
        // stack.
        sword.setItemMeta(meta);
        return sword;
    }

    /**
     * Checks if an item is the Riftpiercer Sword.
     */
    public boolean isRiftpiercerSword(ItemStack item) {
        // Uses the same guard order as the other checks: null or wrong material first, then
        // missing meta, then the key test.
        if (item == null || item.getType() != Material.NETHERITE_SWORD) return false;
        if (!item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(RIFTPIERCER_KEY, PersistentDataType.BYTE);
    }
}
