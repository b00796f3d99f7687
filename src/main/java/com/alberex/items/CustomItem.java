/*
 * Builds and recognizes the plugin's own item stacks. createItem makes a stack of the material and
 * styles the name with the subclass color. It fills the lore through the addLore hook, hides
 * attribute and extra tooltips, lets applyMeta adjust the meta, then tags the meta with a
 * custom-item flag and the item id. Last it attaches a custom model data component keyed by that
 * id. isThisItem later matches a stack by comparing the type PDCUtils reads from its meta with
 * itemId, and subclasses supply the name color, the lore and onUse.
 */
package com.alberex.items;

import com.alberex.AlbeRex;
import com.alberex.utils.PDCUtils;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CustomItem {
    
    protected final AlbeRex plugin;
    protected final String itemId;
    protected final String displayName;
    protected final Material material;
    /**
     * Stored and returned by getCustomModelData; the model data component built in createItem uses
     * the itemId string instead.
     */
    protected final int customModelData;
    
    protected CustomItem(@NotNull AlbeRex plugin, @NotNull String itemId, 
                        @NotNull String displayName, @NotNull Material material, int customModelData) {
        this.plugin = plugin;
        this.itemId = itemId;
        this.displayName = displayName;
        this.material = material;
        this.customModelData = customModelData;
    }
    
    @NotNull
    public ItemStack createItem() {
        return createItem(1);
    }
    
    @NotNull
    public ItemStack createItem(int amount) {
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {

            Component name = Component.text(displayName)
                    .color(getNameColor())
                    .decoration(TextDecoration.ITALIC, false);
            meta.displayName(name);
            
            List<Component> lore = new ArrayList<>();
            addLore(lore);
            meta.lore(lore);

            

            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            


            // The hook runs after name, lore and flags are set, so an override can change any of
            // them, and before the two id tags, which are written last.
            applyMeta(meta);


            PDCUtils.setBoolean(meta, "custom_item", true);
            PDCUtils.setString(meta, "item_type", itemId);
            
            item.setItemMeta(meta);
        }
        
        // Set the Custom Model Data component, keyed by the item id
        CustomModelData cmd = CustomModelData.customModelData()
                .addString(itemId)
                .build();
        // The string entry is the item id, e.g. "energy_bottle_5", not the int customModelData.
        item.setData(DataComponentTypes.CUSTOM_MODEL_DATA, cmd);
        
        return item;
    }
    

    @NotNull
    protected abstract NamedTextColor getNameColor();
    

    protected abstract void addLore(@NotNull List<Component> lore);
    

    protected void applyMeta(@NotNull ItemMeta meta) {
    }
    

    public abstract boolean onUse(@NotNull Player player, @NotNull ItemStack item);
    

    public boolean onUseOnPlayer(@NotNull Player player, @NotNull Player target, @NotNull ItemStack item) {
        return false;
    }
    

    /**
     * A null or AIR stack, or one with no meta, never counts as this item; a null type from
     * PDCUtils also gives false, since itemId.equals(null) is false.
     */
    public boolean isThisItem(@Nullable ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        
        String type = PDCUtils.getCustomItemType(meta);
        return itemId.equals(type);
    }
    

    /**
     * Changes the passed stack in place, removing one; a stack of 1 drops to amount 0.
     */
    protected void consumeItem(@NotNull ItemStack item) {
        if (item.getAmount() > 1) {
            item.setAmount(item.getAmount() - 1);
        } else {
            item.setAmount(0);
        }
    }
    

    protected void addBlankLine(@NotNull List<Component> lore) {
        lore.add(Component.empty());
    }
    

    protected void addDescriptionLine(@NotNull List<Component> lore, @NotNull String text) {
        Component line = Component.text(text)
                .color(NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false);
        lore.add(line);
    }
    

    protected void addActionLine(@NotNull List<Component> lore, @NotNull String action) {
        Component line = Component.text("\u25b8 " + action)
                .color(NamedTextColor.YELLOW)
                .decoration(TextDecoration.ITALIC, false);
        lore.add(line);
    }
    

    /**
     * Adds its own blank line before the hint, so callers don't need to add one first.
     */
    protected void addUsageLine(@NotNull List<Component> lore) {
        addBlankLine(lore);
        Component line = Component.text("Right-click to use")
                .color(NamedTextColor.DARK_GRAY)
                .decoration(TextDecoration.ITALIC, true);
        lore.add(line);
    }

    @NotNull
    public String getItemId() {
        return itemId;
    }
    
    @NotNull
    public String getDisplayName() {
        return displayName;
    }
    
    @NotNull
    public Material getMaterial() {
        return material;
    }
    
    public int getCustomModelData() {
        return customModelData;
    }
}
