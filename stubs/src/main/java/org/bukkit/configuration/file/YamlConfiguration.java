// Stand-in for the Paper server: a configuration read from and written as YAML (SnakeYAML does the parsing).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options);
    }

    @Override
    public String saveToString() { return getRoot().isEmpty() ? "" : yaml().dump(getRoot()); }

    /** The file's values; a missing file gives an empty configuration and an unreadable one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (IOException | YAMLException e) {
            Bukkit.getLogger().log(Level.SEVERE, file + " is not readable YAML; its values are left out", e);
        }
        return config;
    }

    /**
     * A YAML error reaches the caller here, whereas Bukkit logs it and returns an empty
     * configuration.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.load(reader);
        return config;
    }

    @SuppressWarnings("unchecked")
    private void load(Reader reader) {
        Object loaded = yaml().load(reader);
        // A top level that is not a map is ignored here, while Bukkit rejects it as an invalid
        // configuration.
        if (loaded instanceof Map<?, ?> map) getRoot().putAll((Map<String, Object>) map);
    }
}
