// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.plugin;

import java.util.Map;

/** Name, version and main class as read from plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(Map<?, ?> yml) {
        if (!(yml.get("name") instanceof String n) || !(yml.get("main") instanceof String m)) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = n;
        main = m;
        // A missing version becomes the text "null" here; Bukkit rejects such a plugin.yml.
        version = String.valueOf(yml.get("version"));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
