// Stand-in for the Paper server: a crafting recipe laid out in rows of ingredient symbols.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("A shape has 1 to 3 rows");
        for (String row : shape) {
            // Rows of unequal length pass here; Bukkit requires rectangular shapes.
            if (row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("A row has 1 to 3 symbols");
        }
        rows = shape.clone();
        // All symbols are dropped; Bukkit keeps those the new shape still uses.
        ingredients.clear();
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, Material material) {
        if (String.join("", rows).indexOf(symbol) < 0) {
            throw new IllegalArgumentException("The shape has no symbol " + symbol);
        }
        ingredients.put(symbol, material);
        return this;
    }

    public NamespacedKey getKey() { return key; }

    public ItemStack getResult() { return result.clone(); }

    public String[] getShape() { return rows.clone(); }

    public Map<Character, Material> getIngredients() { return Collections.unmodifiableMap(ingredients); }
}
