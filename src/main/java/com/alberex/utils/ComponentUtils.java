package com.alberex.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text helpers: '&'-coded strings to Components and back to plain text, and {name} placeholders.
 */
public final class ComponentUtils {

    /**
     * Config text marks codes with '&', not '§'.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private ComponentUtils() {}

    /** Turns '&'-coded text into a Component; null reads as empty text. */
    @NotNull
    public static Component colorize(@Nullable String text) {
        return text == null ? Component.empty() : LEGACY.deserialize(text);
    }

    /** Drops the '&' colour and format codes, keeping the text. */
    @NotNull
    public static String stripColor(@Nullable String text) {
        // Goes through a Component so codes are parsed rather than cut by pattern; a null input
        // gives "".
        return toPlainText(colorize(text));
    }

    @NotNull
    public static String toPlainText(@Nullable Component component) {
        return component == null ? "" : PLAIN.serialize(component);
    }

    /**
     * Fills {name} placeholders from alternating name, value pairs, as in
     * replacePlaceholders(raw, "current", 5, "max", 10). A trailing name without a value is ignored.
     */
    public static String replacePlaceholders(String raw, Object... pairs) {
        // A null raw comes back null, and null pairs leave raw unchanged.
        if (raw == null || pairs == null) return raw;
        // The i + 1 test stops before a trailing name with no value; with 3 arguments only the
        // first pair is used.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // Every occurrence is replaced, and a null value is written as "null".
            raw = raw.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        return raw;
    }
}
