// Stand-in for the Paper server: an item's name, lore, model data, enchantments, flags and persistent data.
package org.bukkit.inventory.meta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable, Serializable {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    // Components are written as JSON text, so they are transient here.
    private transient Component displayName;
    private transient List<Component> lore;
    private Integer customModelData;
    private EnumMap<Enchantment, Integer> enchants = new EnumMap<>(Enchantment.class);
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private EnumMap<Attribute, ArrayList<AttributeModifier>> modifiers = new EnumMap<>(Attribute.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    /** The empty meta of the kind a material carries. */
    public static ItemMeta forMaterial(Material type) {
        // AIR gets a plain ItemMeta here, where Paper gives null.
        return switch (type) {
            case COMPASS -> new CompassMeta();
            case PLAYER_HEAD -> new SkullMeta();
            default -> new ItemMeta();
        };
    }

    public void displayName(Component name) { this.displayName = name; }

    public Component displayName() { return displayName; }

    public void lore(List<Component> lines) { this.lore = lines == null ? null : List.copyOf(lines); }

    public List<Component> lore() { return lore; }

    public void setCustomModelData(Integer data) { this.customModelData = data; }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    /**
     * An equal modifier already listed gives false here; Paper throws IllegalArgumentException
     * when a modifier with the same key is already applied.
     */
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        List<AttributeModifier> forAttribute = modifiers.computeIfAbsent(attribute, a -> new ArrayList<>());
        return !forAttribute.contains(modifier) && forAttribute.add(modifier);
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** True when nothing is set, so the stack needs no meta. */
    public boolean isEmpty() {
        return displayName == null && (lore == null || lore.isEmpty()) && customModelData == null
                && enchants.isEmpty() && flags.isEmpty() && !unbreakable && modifiers.isEmpty()
                && data.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new EnumMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.modifiers = new EnumMap<>(Attribute.class);
            modifiers.forEach((attribute, list) -> copy.modifiers.put(attribute, new ArrayList<>(list)));
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof ItemMeta m
                && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
                && Objects.equals(m.customModelData, customModelData) && m.enchants.equals(enchants)
                && m.flags.equals(flags) && m.unbreakable == unbreakable
                && m.modifiers.equals(modifiers) && m.data.equals(data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, customModelData, data); }

    /**
     * Java serialization is used here; Bukkit item meta is ConfigurationSerializable and saved as
     * a map of its values.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(displayName == null ? null : JSON.serialize(displayName));
        out.writeObject(lore == null ? null : new ArrayList<>(lore.stream().map(JSON::serialize).toList()));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String name = (String) in.readObject();
        displayName = name == null ? null : JSON.deserialize(name);
        List<String> lines = (List<String>) in.readObject();
        lore = lines == null ? null : lines.stream().map(JSON::deserialize).toList();
    }
}
