// Stand-in for the Paper server: item and block materials the plugin names.
package org.bukkit;

/**
 * Only the materials the plugin names exist here, unlike Bukkit, which has a constant for every
 * item and block.
 */
public enum Material {
    AIR(64, false),
    // Items
    NETHERITE_SWORD(1, false), NETHERITE_INGOT(64, false), DIAMOND(64, false), BLAZE_ROD(64, false),
    PAPER(64, false), INK_SAC(64, false), MAP(64, false), COMPASS(64, false), ARROW(64, false),
    AMETHYST_SHARD(64, false), PHANTOM_MEMBRANE(64, false), NETHER_STAR(64, false),
    END_CRYSTAL(64, false), PLAYER_HEAD(64, false), ENDER_PEARL(16, false),
    // Blocks
    QUARTZ_BLOCK(64, true), CRYING_OBSIDIAN(64, true), LIME_CONCRETE(64, true), RED_CONCRETE(64, true),
    BARRIER(64, true), WHITE_STAINED_GLASS_PANE(64, true), GRAY_STAINED_GLASS_PANE(64, true),
    ORANGE_STAINED_GLASS_PANE(64, true),
    // Plants the Moon Shard passes through
    SHORT_GRASS(64, false), TALL_GRASS(64, false), FERN(64, false), LARGE_FERN(64, false),
    DANDELION(64, false), POPPY(64, false), BLUE_ORCHID(64, false), ALLIUM(64, false),
    AZURE_BLUET(64, false), RED_TULIP(64, false), ORANGE_TULIP(64, false), WHITE_TULIP(64, false),
    PINK_TULIP(64, false), OXEYE_DAISY(64, false), CORNFLOWER(64, false), LILY_OF_THE_VALLEY(64, false),
    SUNFLOWER(64, false), LILAC(64, false), ROSE_BUSH(64, false), PEONY(64, false), DEAD_BUSH(64, false),
    VINE(64, false), SUGAR_CANE(64, false), BAMBOO(64, false);

    private final int maxStackSize;
    private final boolean solid;

    Material(int maxStackSize, boolean solid) {
        this.maxStackSize = maxStackSize;
        this.solid = solid;
    }

    public int getMaxStackSize() { return maxStackSize; }

    public boolean isSolid() { return solid; }

    public boolean isAir() { return this == AIR; }
}
