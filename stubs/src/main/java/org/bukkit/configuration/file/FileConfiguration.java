// Stand-in for the Paper server: configuration values under dotted paths, with optional defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    /** The values as YAML text. */
    public abstract String saveToString();

    protected Map<String, Object> getRoot() { return root; }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    /** The value at the path, else the default configuration's value, else null. */
    public Object get(String path) {
        Object value = get(path, null);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    /** The value at the path, else def; the default configuration is not consulted. */
    public Object get(String path, Object def) {
        Object node = root;
        // An empty path looks up the key "" and so yields def, whereas Bukkit returns the section
        // itself.
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map) || !map.containsKey(part)) return def;
            node = map.get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof Map)) {
                if (value == null) return;
                // Nested levels are plain maps here, so get on a parent path returns a
                // LinkedHashMap, not a ConfigurationSection as in Bukkit.
                child = new LinkedHashMap<String, Object>();
                node.put(parts[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    /** The list at the path with each string or number as text; empty when there is none. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                // Character items are dropped here, though Bukkit's getStringList also keeps them
                // as text.
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
