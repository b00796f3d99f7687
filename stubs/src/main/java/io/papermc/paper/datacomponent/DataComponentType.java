// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

public interface DataComponentType extends Keyed {
    interface Valued<T> extends DataComponentType {
    }
}
