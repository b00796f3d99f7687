// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

public class SimplePersistentDataContainer implements PersistentDataContainer {
    private static final Map<Class<?>, String> TAGS = Map.of(Byte.class, "byte", Integer.class, "int",
            Long.class, "long", Double.class, "double", String.class, "string");
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        values.put(key, type.toPrimitive(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key);
        if (raw == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(raw)) {
            throw new IllegalArgumentException("The found tag of " + key + " is a " + raw.getClass().getSimpleName()
                    + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(raw));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    public SimplePersistentDataContainer copy() {
        SimplePersistentDataContainer copy = new SimplePersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    // "namespace:key" -> "type:value", so numbers keep their type through YAML.
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k.toString(), TAGS.get(v.getClass()) + ":" + v));
        return out;
    }

    public static SimplePersistentDataContainer deserialize(Map<?, ?> map) {
        SimplePersistentDataContainer pdc = new SimplePersistentDataContainer();
        map.forEach((k, v) -> {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(k));
            String text = String.valueOf(v);
            int colon = text.indexOf(':');
            if (key == null || colon < 0) {
                throw new IllegalArgumentException("Bad persistent data entry " + k + ": " + v);
            }
            String value = text.substring(colon + 1);
            // Only these five tags are read back, and serialize names only their classes; Bukkit's
            // containers also keep short, float, array and nested-container values.
            pdc.values.put(key, switch (text.substring(0, colon)) {
                case "byte" -> Byte.parseByte(value);
                case "int" -> Integer.parseInt(value);
                case "long" -> Long.parseLong(value);
                case "double" -> Double.parseDouble(value);
                case "string" -> value;
                default -> throw new IllegalArgumentException("Unknown persistent data type in " + text);
            });
        });
        return pdc;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimplePersistentDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
