/*
 * Loads recipes.yml from the plugin data folder, copying the bundled default when it is absent,
 * and turns its sections into shaped or shapeless crafting recipes whose results are the plugin's
 * custom items. registerAll walks a fixed list of recipe ids, each paired with a creator method.
 * Each registration reads the section, sets the result amount, builds the recipe and records the
 * id-to-key mapping in registeredRecipes. That map is the state shared by unregisterAll, reload
 * and the player discovery methods. Ingredients are plain materials or "custom:<id>" references,
 * which getCustomItemById resolves to exact-match stacks.
 */
package com.alberex.items;

import com.alberex.AlbeRex;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomRecipes {
    
    private final AlbeRex plugin;
    /**
     * Maps each config recipe id to the key given to the server; the key's path is that same id,
     * e.g. "upgrader".
     */
    private final Map<String, NamespacedKey> registeredRecipes;
    /**
     * Replaced as a whole by loadRecipesConfig. The constructor only loads it, so registerAll must
     * still be called to add any recipes.
     */
    private FileConfiguration recipesConfig;

    private static final String TYPE_UPGRADER = "upgrader";
    private static final String TYPE_POLISHER = "polisher";
    private static final String TYPE_TRADER = "trader";
    private static final String TYPE_REPARATION_SHARD = "reparation_shard";
    private static final String TYPE_REPARATION_PEDESTAL = "reparation_pedestal";
    private static final String TYPE_WITHDRAW_SHARD = "withdraw_shard";
    private static final String TYPE_ENERGY_BOTTLE = "energy_bottle";
    
    public CustomRecipes(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
        this.registeredRecipes = new HashMap<>();
        loadRecipesConfig();
    }
    

    private void loadRecipesConfig() {
        File recipesFile = new File(plugin.getDataFolder(), "recipes.yml");
        
        if (!recipesFile.exists()) {
            // Copies the bundled default only when no file exists, so an edited file is left in
            // place.
            plugin.saveResource("recipes.yml", false);
        }
        
        recipesConfig = YamlConfiguration.loadConfiguration(recipesFile);
    }
    

    /**
     * Order matters: unregisterAll must run while the map still holds the old keys, and before the
     * same ids are added again under identical keys.
     */
    public void reload() {
        unregisterAll();
        loadRecipesConfig();
        registerAll();
    }
    

    public void registerAll() {
        registerRecipeFromConfig(TYPE_UPGRADER, this::createUpgraderItem);
        registerRecipeFromConfig(TYPE_POLISHER, this::createPolisherItem);
        registerRecipeFromConfig(TYPE_TRADER, this::createTraderItem);
        registerRecipeFromConfig(TYPE_REPARATION_SHARD, this::createReparationShardItem);
        registerRecipeFromConfig(TYPE_REPARATION_PEDESTAL, this::createPedestalItem);
        registerRecipeFromConfig(TYPE_WITHDRAW_SHARD, this::createWithdrawShardItem);
        // The bottle ids are literals matching their section names; TYPE_ENERGY_BOTTLE serves only
        // as a lookup alias for the small bottle.
        registerRecipeFromConfig("energy_bottle_small", this::createEnergyBottleSmall);
        registerRecipeFromConfig("energy_bottle_medium", this::createEnergyBottleMedium);
        registerRecipeFromConfig("energy_bottle_large", this::createEnergyBottleLarge);
        
        plugin.logInfo("&7Registered " + registeredRecipes.size() + " custom recipes.");
    }
    

    public void unregisterAll() {
        for (NamespacedKey key : registeredRecipes.values()) {
            plugin.getServer().removeRecipe(key);
        }
        registeredRecipes.clear();
    }
    

    /**
     * Skips with a debug message when the section is missing, enabled is false (it defaults to
     * true) or the creator returns null. Any exception thrown while building or adding the recipe
     * is caught and logged, so one bad section does not stop the rest of registerAll.
     */
    private void registerRecipeFromConfig(String recipeId, ItemCreator creator) {
        ConfigurationSection section = recipesConfig.getConfigurationSection(recipeId);
        
        if (section == null) {
            plugin.debug("Recipe section not found: " + recipeId);
            return;
        }
        
        if (!section.getBoolean("enabled", true)) {
            plugin.debug("Recipe disabled: " + recipeId);
            return;
        }
        
        try {

            ItemStack result = creator.create();
            if (result == null) {
                plugin.debug("Item creator returned null for recipe: " + recipeId);
                return;
            }
            

            // The creator builds a single item, so the stack size comes from result.amount, which
            // defaults to 1.
            int amount = section.getInt("result.amount", 1);
            result.setAmount(amount);
            

            // Any type other than "shapeless", a typo included, falls through to shaped.
            String recipeType = section.getString("type", "shaped").toLowerCase();
            
            NamespacedKey key = new NamespacedKey(plugin, recipeId);
            
            if (recipeType.equals("shapeless")) {
                registerShapelessRecipe(key, result, section);
            } else {
                registerShapedRecipe(key, result, section);
            }
            
            // Recorded once the type-specific method returns, keyed by the config id so that
            // discoverRecipe and isRecipeRegistered can look it up.
            registeredRecipes.put(recipeId, key);
            plugin.debug("Registered recipe: " + recipeId);
            
        } catch (Exception e) {
            plugin.logError("Failed to register recipe: " + recipeId, e);
        }
    }
    

    private void registerShapedRecipe(NamespacedKey key, ItemStack result, ConfigurationSection section) {
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        

        List<String> shape = section.getStringList("shape");
        // A crafting grid has at most 3 rows; an empty or longer list is logged and no recipe is
        // added.
        if (shape.isEmpty() || shape.size() > 3) {
            plugin.logWarning("Invalid shape for recipe: " + key.getKey());
            return;
        }
        


        List<String> validatedShape = new ArrayList<>();
        for (String row : shape) {
            if (row.length() > 3) {
                // Rows are cut to 3 columns, e.g. "ABCD" becomes "ABC"; shorter rows stay as they
                // are.
                row = row.substring(0, 3);
            }
            validatedShape.add(row);
        }
        recipe.shape(validatedShape.toArray(new String[0]));
        


        ConfigurationSection ingredients = section.getConfigurationSection("ingredients");
        if (ingredients != null) {
            for (String charKey : ingredients.getKeys(false)) {

                // Only single-character keys can name shape symbols, so a key like "AB" is
                // ignored; a space is skipped because it marks an empty slot.
                if (charKey.length() != 1) continue;
                
                char ingredientChar = charKey.charAt(0);

                if (ingredientChar == ' ') continue;
                
                String ingredientValue = ingredients.getString(charKey);
                

                if (ingredientValue == null || ingredientValue.isEmpty()) {
                    continue;
                }
                

                RecipeChoice choice = parseIngredient(ingredientValue);
                
                if (choice != null) {
                    recipe.setIngredient(ingredientChar, choice);
                } else {

                    // Fallback for when parseIngredient returns null. An unknown name is logged
                    // and that symbol gets no ingredient.
                    Material mat = Material.matchMaterial(ingredientValue);
                    if (mat != null) {
                        recipe.setIngredient(ingredientChar, mat);
                    } else {
                        plugin.logWarning("Invalid ingredient '" + ingredientValue + "' for recipe: " + key.getKey());
                    }
                }
            }
        }
        

        plugin.getServer().addRecipe(recipe);
    }
    

    private void registerShapelessRecipe(NamespacedKey key, ItemStack result, ConfigurationSection section) {
        ShapelessRecipe recipe = new ShapelessRecipe(key, result);
        

        // ingredients_list takes precedence; the values of the ingredients section are used only
        // when that list is empty or missing.
        List<String> ingredients = section.getStringList("ingredients_list");
        
        if (ingredients.isEmpty()) {

            ConfigurationSection ingredientSection = section.getConfigurationSection("ingredients");
            if (ingredientSection != null) {
                for (String ingredientKey : ingredientSection.getKeys(false)) {
                    String value = ingredientSection.getString(ingredientKey);
                    addShapelessIngredient(recipe, value);
                }
            }
        } else {
            for (String ingredient : ingredients) {
                addShapelessIngredient(recipe, ingredient);
            }
        }
        
        plugin.getServer().addRecipe(recipe);
    }
    
    private void addShapelessIngredient(ShapelessRecipe recipe, String ingredientValue) {
        if (ingredientValue == null || ingredientValue.isEmpty()) {
            return;
        }
        

        // A leading count repeats the entry: "3xcustom:upgrader" adds the upgrader choice three
        // times. The split is on the first x only. If the part before it is not a number, as with
        // "oxeye_daisy", whose prefix is "o", the whole string is kept with amount 1.
        int amount = 1;
        if (ingredientValue.contains("x")) {
            String[] parts = ingredientValue.split("x", 2);
            try {
                amount = Integer.parseInt(parts[0]);
                ingredientValue = parts[1];
            } catch (NumberFormatException ignored) {
            }
        }
        

        RecipeChoice choice = parseIngredient(ingredientValue);
        
        // A count of 0 or less adds nothing. An entry that resolves to neither a choice nor a
        // material is dropped without a warning.
        for (int i = 0; i < amount; i++) {
            if (choice != null) {
                recipe.addIngredient(choice);
            } else {
                Material mat = Material.matchMaterial(ingredientValue);
                if (mat != null) {
                    recipe.addIngredient(mat);
                }
            }
        }
    }
    

    @Nullable
    private RecipeChoice parseIngredient(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        

        // The prefix check ignores case. substring(7) strips the 7-character "custom:" and the id
        // is lowercased, so "Custom:Pedestal" resolves to the pedestal.
        if (value.toLowerCase().startsWith("custom:")) {
            String customItemId = value.substring(7).toLowerCase();
            ItemStack customItem = getCustomItemById(customItemId);
            
            if (customItem != null) {
                // With ExactChoice the slot must hold a stack matching this freshly built item's
                // data, not merely its material.
                return new RecipeChoice.ExactChoice(customItem);
            } else {
                plugin.logWarning("Unknown custom item: " + customItemId);
                return null;
            }
        }
        

        Material mat = Material.matchMaterial(value);
        return mat != null ? new RecipeChoice.MaterialChoice(mat) : null;
    }
    

    @Nullable
    private ItemStack getCustomItemById(String id) {
        // Accepts both the recipe ids and shorter aliases. An unknown id returns null, which
        // parseIngredient logs as an unknown custom item.
        switch (id.toLowerCase()) {
            case TYPE_UPGRADER, "gem_upgrader" -> { return createUpgraderItem(); }
            case TYPE_POLISHER, "gem_polisher" -> { return createPolisherItem(); }
            case TYPE_TRADER, "gem_trader" -> { return createTraderItem(); }
            case TYPE_REPARATION_SHARD -> { return createReparationShardItem(); }
            case TYPE_REPARATION_PEDESTAL, "pedestal" -> { return createPedestalItem(); }
            case TYPE_WITHDRAW_SHARD -> { return createWithdrawShardItem(); }
            case TYPE_ENERGY_BOTTLE, "energy_bottle_small" -> { return createEnergyBottleSmall(); }
            case "energy_bottle_medium" -> { return createEnergyBottleMedium(); }
            case "energy_bottle_large" -> { return createEnergyBottleLarge(); }
            default -> { return null; }
        }
    }
    

    private ItemStack createUpgraderItem() {
        return new UpgraderItem(plugin).createItem();
    }
    
    private ItemStack createPolisherItem() {
        return new PolisherItem(plugin).createItem();
    }
    
    private ItemStack createTraderItem() {
        return new TraderItem(plugin).createItem();
    }
    
    private ItemStack createReparationShardItem() {
        return new ReparationShardItem(plugin).createItem();
    }
    
    private ItemStack createPedestalItem() {
        return new ReparationPedestal(plugin).createItem();
    }
    
    /**
     * Creation errors are caught and turned into null, which registerRecipeFromConfig treats as a
     * recipe to skip; the bottle creators below do the same.
     */
    @Nullable
    private ItemStack createWithdrawShardItem() {
        try {
            return new WithdrawShardItem(plugin).createItem();
        } catch (Exception e) {
            plugin.debug("WithdrawShardItem class not found");
            return null;
        }
    }
    
    @Nullable
    private ItemStack createEnergyBottleSmall() {
        try {
            // The bottle tiers are energy amounts 1, 2 and 5, matching the small, medium and large
            // recipe ids.
            return EnergyBottle.createBottle(plugin, 1).createItem();
        } catch (Exception e) {
            plugin.debug("EnergyBottle (small) creation failed");
            return null;
        }
    }
    
    @Nullable
    private ItemStack createEnergyBottleMedium() {
        try {
            return EnergyBottle.createBottle(plugin, 2).createItem();
        } catch (Exception e) {
            plugin.debug("EnergyBottle (medium) creation failed");
            return null;
        }
    }
    
    @Nullable
    private ItemStack createEnergyBottleLarge() {
        try {
            return EnergyBottle.createBottle(plugin, 5).createItem();
        } catch (Exception e) {
            plugin.debug("EnergyBottle (large) creation failed");
            return null;
        }
    }
    

    /**
     * Only keys recorded in registeredRecipes are discovered, so calling this before registerAll
     * does nothing.
     */
    public void discoverRecipes(@NotNull Player player) {
        for (NamespacedKey key : registeredRecipes.values()) {
            player.discoverRecipe(key);
        }
    }
    

    public void discoverRecipe(@NotNull Player player, String recipeId) {
        NamespacedKey key = registeredRecipes.get(recipeId);
        if (key != null) {
            player.discoverRecipe(key);
        }
    }
    

    public void undiscoverRecipes(@NotNull Player player) {
        for (NamespacedKey key : registeredRecipes.values()) {
            player.undiscoverRecipe(key);
        }
    }
    

    @NotNull
    public Map<String, NamespacedKey> getRegisteredRecipes() {
        // Returns a copy, so callers cannot alter the map that unregisterAll relies on.
        return new HashMap<>(registeredRecipes);
    }
    

    public boolean isRecipeRegistered(String recipeId) {
        return registeredRecipes.containsKey(recipeId);
    }
    

    @FunctionalInterface
    private interface ItemCreator {
        ItemStack create();
    }
}
