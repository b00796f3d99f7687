// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the list of strings, unlike Paper's CustomModelData, which also carries floats, flags
 * and colors.
 */
public final class CustomModelData {
    private final List<String> strings;

    private CustomModelData(List<String> strings) {
        this.strings = List.copyOf(strings);
    }

    public static Builder customModelData() {
        return new Builder();
    }

    public List<String> strings() {
        return strings;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomModelData c && c.strings.equals(strings);
    }

    @Override
    public int hashCode() {
        return strings.hashCode();
    }

    @Override
    public String toString() {
        return "CustomModelData" + strings;
    }

    public static final class Builder {
        private final List<String> strings = new ArrayList<>();

        public Builder addString(String value) {
            strings.add(value);
            return this;
        }

        public Builder addStrings(List<String> values) {
            strings.addAll(values);
            return this;
        }

        public CustomModelData build() {
            return new CustomModelData(strings);
        }
    }
}
