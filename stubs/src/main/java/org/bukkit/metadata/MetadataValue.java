// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    Plugin getOwningPlugin();
    /**
     * Text that is not a number throws here; Bukkit returns 0 instead.
     */
    default int asInt() { return value() instanceof Number n ? n.intValue() : Integer.parseInt(asString()); }
    default double asDouble() { return value() instanceof Number n ? n.doubleValue() : Double.parseDouble(asString()); }
    default boolean asBoolean() { return value() instanceof Boolean b ? b : Boolean.parseBoolean(asString()); }
    default String asString() { return String.valueOf(value()); }
}
