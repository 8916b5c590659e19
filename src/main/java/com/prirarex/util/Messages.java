package com.prirarex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * MiniMessage-based message loading and formatting.
 * Supports hex colors (#FF0000), gradients, click/hover events, and all MiniMessage features.
 */
public final class Messages {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * volatile so a reload on one thread publishes the new configuration reference to readers on
     * other threads.
     */
    private static volatile FileConfiguration messages;

    private Messages() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Loads (or reloads) messages.yml from the plugin data folder.
     * Creates the file from the JAR resource if it doesn't exist yet.
     */
    public static void load(Plugin plugin) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // Passing false never overwrites. It is reached only when the file is absent, so edits
            // on disk survive reloads.
            plugin.saveResource("messages.yml", false);
        }
        Messages.messages = YamlConfiguration.loadConfiguration(file);

        // Pre-load prefix as Component
        prefixTemplate = messages.getString("prefix", "");
        // Parsed once per load so send does not re-parse the prefix for every message. An empty
        // prefix yields an empty component.
        prefixComponent = prefixTemplate.isEmpty() ? Component.empty() : MINI.deserialize(prefixTemplate);
    }

    /**
     * Reloads messages from disk. Call this from plugin reload / admin command.
     */
    public static void reload(Plugin plugin) {
        load(plugin);
    }

    /**
     * Returns the raw MiniMessage string for a key, or a "Missing message" placeholder if not found.
     */
    public static String getRaw(String key) {
        // Throws NullPointerException with this message if load has not run yet.
        Objects.requireNonNull(messages, "Messages not loaded");
        // A missing key returns a red placeholder naming the key, so a typo shows in chat instead
        // of throwing.
        return messages.getString(key, "<red>Missing message: " + key + "</red>");
    }

    /**
     * Returns a raw String list for a key (used for lore strings).
     */
    public static List<String> getRawList(String key) {
        Objects.requireNonNull(messages, "Messages not loaded");
        // A missing key yields an empty list, so getLore then returns no lines.
        return messages.getStringList(key);
    }

    // ----- Pre-loaded Components -----

    private static volatile String prefixTemplate = "";
    /**
     * Starts empty so getPrefix before load returns an empty component rather than null.
     */
    private static volatile Component prefixComponent = Component.empty();

    /**
     * Returns the pre-computed prefix Component. Safe to use on hot paths.
     */
    public static Component getPrefix() {
        return prefixComponent;
    }

    /**
     * Sends a MiniMessage-formatted message to a CommandSender, prefixed with the global prefix.
     */
    public static void send(CommandSender sender, String key, TagResolver... placeholders) {
        Objects.requireNonNull(sender, "sender");
        String template = getRaw(key);
        Component body = deserializeBody(template, placeholders);
        // The empty root makes prefix and body siblings, so the prefix's style is not inherited by
        // the body.
        sender.sendMessage(Component.empty().append(prefixComponent).append(body));
    }

    /**
     * Deserializes a MiniMessage string WITHOUT sending it.
     * Useful for broadcasts or other contexts where you need the Component.
     */
    public static Component deserialize(String template, TagResolver... placeholders) {
        Component body = deserializeBody(template, placeholders);
        return Component.empty().append(prefixComponent).append(body);
    }

    /**
     * Deserializes a MiniMessage string without prefix.
     */
    public static Component deserializeBody(String template, TagResolver... placeholders) {
        // Placeholders resolve only within this template. The cached prefix was parsed without
        // them.
        return MINI.deserialize(template, placeholders);
    }

    /**
     * Parses a raw template string directly (no messages.yml lookup).
     * Useful for dynamic content like poster lines or particle names.
     */
    public static Component parse(String template, TagResolver... placeholders) {
        // Behaves the same as deserializeBody.
        return MINI.deserialize(template, placeholders);
    }

    /**
     * Returns a list of Components from a raw String list, parsed with MiniMessage.
     * Used for lore lines in GUIs.
     */
    public static List<Component> getLore(String key, TagResolver... placeholders) {
        List<String> templates = getRawList(key);
        List<Component> lore = new ArrayList<>(templates.size());
        for (String template : templates) {
            // The same placeholders are applied to every line.
            lore.add(MINI.deserialize(template, placeholders));
        }
        return lore;
    }
}
