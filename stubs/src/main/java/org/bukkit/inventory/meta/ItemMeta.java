// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.persistence.SimplePersistentDataContainer;

/**
 * In the library ItemMeta is an interface, and instances are reached through an item's
 * getItemMeta. This stub is a plain class that any code can construct.
 */
public class ItemMeta implements PersistentDataHolder, Cloneable {
    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glintOverride;
    private SimplePersistentDataContainer pdc = new SimplePersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lines) {
        lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    public boolean hasLore() {
        return lore != null;
    }

    public void addItemFlags(ItemFlag... add) {
        flags.addAll(List.of(add));
    }

    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    /**
     * Gives null when no override is set. The library throws IllegalStateException in that case
     * and expects hasEnchantmentGlintOverride to be checked first.
     */
    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    @Override
    public SimplePersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty() && glintOverride == null && pdc.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
                && m.flags.equals(flags) && Objects.equals(m.glintOverride, glintOverride) && m.pdc.equals(pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, glintOverride, pdc);
    }

    /**
     * This stub writes no "meta-type" entry, which the library's serialized meta carries.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) {
            out.put("display-name", write(displayName));
        }
        if (lore != null) {
            out.put("lore", lore.stream().map(ItemMeta::write).toList());
        }
        if (!flags.isEmpty()) {
            out.put("flags", flags.stream().map(Enum::name).toList());
        }
        if (glintOverride != null) {
            out.put("enchantment-glint-override", glintOverride);
        }
        if (!pdc.isEmpty()) {
            out.put("persistent-data", pdc.serialize());
        }
        return out;
    }

    public static ItemMeta deserialize(Map<?, ?> map) {
        ItemMeta meta = new ItemMeta();
        if (map.get("display-name") != null) {
            meta.displayName = read(map.get("display-name"));
        }
        if (map.get("lore") instanceof List<?> lines) {
            meta.lore(lines.stream().map(ItemMeta::read).toList());
        }
        if (map.get("flags") instanceof List<?> names) {
            names.forEach(n -> meta.flags.add(ItemFlag.valueOf(String.valueOf(n))));
        }
        if (map.get("enchantment-glint-override") instanceof Boolean b) {
            meta.glintOverride = b;
        }
        if (map.get("persistent-data") instanceof Map<?, ?> data) {
            meta.pdc = SimplePersistentDataContainer.deserialize(data);
        }
        return meta;
    }

    // Text components are written as nested maps so colours and explicit decorations survive a round trip.
    private static Object write(Component c) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("text", c instanceof TextComponent t ? t.content()
                : PlainTextComponentSerializer.plainText().serialize(c.children(List.of())));
        TextColor color = c.color();
        if (color != null) {
            out.put("color", color instanceof NamedTextColor n ? NamedTextColor.NAMES.key(n) : color.asHexString());
        }
        c.decorations().forEach((d, state) -> {
            if (state != TextDecoration.State.NOT_SET) {
                out.put(d.name().toLowerCase(Locale.ROOT), state == TextDecoration.State.TRUE);
            }
        });
        if (!c.children().isEmpty()) {
            out.put("extra", c.children().stream().map(ItemMeta::write).toList());
        }
        return out;
    }

    private static Component read(Object o) {
        if (!(o instanceof Map<?, ?> map)) {
            String text = String.valueOf(o);
            return text.indexOf('§') >= 0 ? LegacyComponentSerializer.legacySection().deserialize(text)
                    : LegacyComponentSerializer.legacyAmpersand().deserialize(text);
        }
        TextComponent.Builder b = Component.text().content(String.valueOf(map.get("text")));
        if (map.get("color") != null) {
            String color = String.valueOf(map.get("color"));
            b.color(color.startsWith("#") ? TextColor.fromHexString(color) : NamedTextColor.NAMES.value(color));
        }
        for (TextDecoration d : TextDecoration.values()) {
            if (map.get(d.name().toLowerCase(Locale.ROOT)) instanceof Boolean on) {
                b.decoration(d, on);
            }
        }
        if (map.get("extra") instanceof List<?> children) {
            children.forEach(child -> b.append(read(child)));
        }
        return b.build();
    }
}
