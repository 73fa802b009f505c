// Stand-in for the Bukkit API's plug-in description (server stand-in, see README.md): what plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    /**
     * No keys are checked here, while Bukkit rejects a plugin.yml lacking name, version or main
     * with InvalidDescriptionException.
     */
    public PluginDescriptionFile(InputStream pluginYml) {
        this.yaml = new Yaml().load(pluginYml);
    }

    public PluginDescriptionFile(String name) {
        this.yaml = Map.of("name", name, "version", "stand-in");
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public List<String> getAuthors() {
        List<String> authors = list("authors");
        if (yaml.get("author") != null) authors.add(0, String.valueOf(yaml.get("author")));
        return authors;
    }

    /** The plug-ins named under depend and softdepend. */
    public List<String> getDependencies() {
        List<String> names = list("depend");
        names.addAll(list("softdepend"));
        return names;
    }

    public Set<String> getCommands() {
        return yaml.get("commands") instanceof Map<?, ?> m ? (Set<String>) m.keySet() : Set.of();
    }

    private List<String> list(String key) {
        List<String> values = new ArrayList<>();
        if (yaml.get(key) instanceof List<?> l) l.forEach(v -> values.add(String.valueOf(v)));
        return values;
    }
}
