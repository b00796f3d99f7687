// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.CustomModelData;
import org.bukkit.NamespacedKey;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<CustomModelData> CUSTOM_MODEL_DATA = valued("custom_model_data");
    public static final DataComponentType.Valued<Integer> DAMAGE = valued("damage");

    private DataComponentTypes() {
    }

    private static <T> DataComponentType.Valued<T> valued(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        return new DataComponentType.Valued<>() {
            public NamespacedKey getKey() {
                return key;
            }

            public String toString() {
                return key.toString();
            }
        };
    }
}
