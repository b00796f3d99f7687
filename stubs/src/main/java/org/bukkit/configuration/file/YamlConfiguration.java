// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** YAML text on SnakeYAML. Item stacks are written as their serialize() map tagged with "==". */
public class YamlConfiguration extends FileConfiguration {
    private static final String ITEM_TAG = "org.bukkit.inventory.ItemStack";

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException ignored) {
            // a missing file reads as an empty configuration
        } catch (IOException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        options.setAllowUnicode(true);
        return new Yaml(options);
    }

    @Override
    public String saveToString() {
        // Comments in the text are not kept, whereas Paper's YAML configuration by default reads
        // and writes them.
        String text = yaml().dump(toPlain(this));
        return text.equals("{}\n") ? "" : text;
    }

    @Override
    public void loadFromString(String contents) throws IOException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            // Paper throws InvalidConfigurationException for text that is not valid YAML; this
            // stub throws IOException.
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) throw new IOException("The top level of the YAML text is not a map");
        map.clear();
        if (root != null) ((Map<?, ?>) root).forEach((key, value) -> set(String.valueOf(key), fromPlain(value)));
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> out.put(key, toPlain(section.get(key))));
            return out;
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", ITEM_TAG);
            item.serialize().forEach((key, v) -> out.put(key, toPlain(v)));
            return out;
        }
        if (value instanceof Map<?, ?> values) {
            Map<String, Object> out = new LinkedHashMap<>();
            values.forEach((key, v) -> out.put(String.valueOf(key), toPlain(v)));
            return out;
        }
        if (value instanceof Collection<?> values) {
            List<Object> out = new ArrayList<>();
            values.forEach(v -> out.add(toPlain(v)));
            return out;
        }
        return value == null || value instanceof String || value instanceof Number || value instanceof Boolean ? value : String.valueOf(value);
    }

    private static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> values) {
            Map<String, Object> out = new LinkedHashMap<>();
            values.forEach((key, v) -> out.put(String.valueOf(key), fromPlain(v)));
            // Only the ItemStack tag is turned back into an object; Paper deserializes any class
            // registered for configuration serialization.
            return ITEM_TAG.equals(out.remove("==")) ? ItemStack.deserialize(out) : out;
        }
        if (value instanceof List<?> values) {
            List<Object> out = new ArrayList<>();
            values.forEach(v -> out.add(fromPlain(v)));
            return out;
        }
        return value;
    }
}
