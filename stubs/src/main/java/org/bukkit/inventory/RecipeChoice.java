// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack> {
    ItemStack getItemStack();

    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(List.of(choices));
        }

        /**
         * Unlike the library, which rejects air and non-item materials among the choices, this
         * stub only refuses an empty list.
         */
        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = List.copyOf(choices);
        }

        @Override
        public ItemStack getItemStack() {
            return new ItemStack(choices.get(0));
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && choices.contains(item.getType());
        }

        @Override
        public String toString() {
            return choices.stream().map(Material::name).collect(Collectors.joining("|"));
        }
    }

    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) {
            this(List.of(choices));
        }

        /**
         * Unlike the library, which rejects air stacks among the choices, this stub only refuses
         * an empty list.
         */
        public ExactChoice(List<ItemStack> choices) {
            if (choices.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = choices.stream().map(ItemStack::clone).toList();
        }

        @Override
        public ItemStack getItemStack() {
            return choices.get(0).clone();
        }

        @Override
        public boolean test(ItemStack item) {
            return choices.stream().anyMatch(c -> c.isSimilar(item));
        }

        @Override
        public String toString() {
            return choices.stream().map(ItemStack::toString).collect(Collectors.joining("|"));
        }
    }
}
