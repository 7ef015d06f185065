// Stand-in for Bukkit's FileConfiguration: each load over the last.
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    /**
     * Keys stay flat, so a dotted path finds no nested value the way it does in Bukkit.
     */
    private final Map<String, Object> values = new HashMap<>();

    public void load(InputStream in) {
        Map<String, Object> loaded = new Yaml().load(in);
        if (loaded != null) {
            values.putAll(loaded);
        }
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        return Objects.toString(values.get(path), def);
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        // Only an Integer counts here, while Bukkit converts any Number.
        return values.get(path) instanceof Integer value ? value : def;
    }

    public List<String> getStringList(String path) {
        return values.get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
