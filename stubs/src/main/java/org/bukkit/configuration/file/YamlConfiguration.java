// Stand-in for the Bukkit API's YAML configuration (server stand-in, see README.md): read through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** An empty configuration when the file is missing, empty or unreadable, as a server gives. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                Object root = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                // A top level that is not a map gives an empty configuration silently; Bukkit logs
                // it as unloadable.
                if (root instanceof Map<?, ?> m) config.map = stringKeys(m);
            } catch (IOException | RuntimeException e) {
                Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    /** YAML keys such as 123 or true load as numbers or booleans; paths are strings. */
    private static Map<String, Object> stringKeys(Map<?, ?> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        source.forEach((k, v) -> copy.put(String.valueOf(k), v instanceof Map<?, ?> m ? stringKeys(m) : v));
        return copy;
    }
}
