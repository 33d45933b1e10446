// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Block and item kinds. A block kind can stand in the world; the others are items only.
 */
public enum Material {
    AIR(true),
    WATER(true),
    AMETHYST_BLOCK(true),
    AMETHYST_CLUSTER(true),
    BARRIER(true),
    BEACON(true),
    BLACKSTONE(true),
    BLACK_STAINED_GLASS_PANE(true),
    BLUE_STAINED_GLASS(true),
    BOOKSHELF(true),
    BRICKS(true),
    BRICK_SLAB(true),
    BRICK_WALL(true),
    BROWN_GLAZED_TERRACOTTA(true),
    CAMPFIRE(true),
    CHAIN(true),
    CHEST(true),
    CHISELED_DEEPSLATE(true),
    CHISELED_SANDSTONE(true),
    CONDUIT(true),
    COPPER_BLOCK(true),
    CRYING_OBSIDIAN(true),
    CUT_SANDSTONE(true),
    CYAN_STAINED_GLASS(true),
    DEEPSLATE(true),
    DEEPSLATE_BRICKS(true),
    DEEPSLATE_BRICK_WALL(true),
    DEEPSLATE_TILES(true),
    DIAMOND_BLOCK(true),
    DIRT(true),
    EMERALD_BLOCK(true),
    ENCHANTING_TABLE(true),
    END_ROD(true),
    END_STONE_BRICKS(true),
    GLASS(true),
    GLOWSTONE(true),
    GOLD_BLOCK(true),
    GRASS_BLOCK(true),
    GRAY_STAINED_GLASS_PANE(true),
    HOPPER(true),
    IRON_BLOCK(true),
    LANTERN(true),
    LAPIS_BLOCK(true),
    LIME_STAINED_GLASS(true),
    LODESTONE(true),
    MAGMA_BLOCK(true),
    NETHERITE_BLOCK(true),
    OBSIDIAN(true),
    OAK_SIGN(true),
    ORANGE_STAINED_GLASS(true),
    POLISHED_ANDESITE(true),
    POLISHED_BLACKSTONE(true),
    POLISHED_DEEPSLATE(true),
    POLISHED_DIORITE(true),
    PRISMARINE(true),
    PRISMARINE_BRICKS(true),
    PRISMARINE_WALL(true),
    PURPLE_STAINED_GLASS(true),
    PURPUR_BLOCK(true),
    PURPUR_PILLAR(true),
    QUARTZ_BLOCK(true),
    QUARTZ_PILLAR(true),
    QUARTZ_SLAB(true),
    QUARTZ_STAIRS(true),
    RAW_GOLD_BLOCK(true),
    REDSTONE_BLOCK(true),
    RED_STAINED_GLASS(true),
    SANDSTONE(true),
    SANDSTONE_SLAB(true),
    SANDSTONE_WALL(true),
    SEA_LANTERN(true),
    SMALL_AMETHYST_BUD(true),
    SMOOTH_QUARTZ(true),
    SMOOTH_SANDSTONE(true),
    SMOOTH_STONE(true),
    SOUL_LANTERN(true),
    STONE(true),
    STONE_BRICKS(true),
    STONE_BRICK_WALL(true),
    TNT(true),
    WHITE_STAINED_GLASS(true),
    WHITE_WOOL(true),
    RED_WOOL(true),
    BLUE_WOOL(true),
    LIME_WOOL(true),
    YELLOW_WOOL(true),
    ORANGE_WOOL(true),
    PURPLE_WOOL(true),
    CYAN_WOOL(true),
    YELLOW_STAINED_GLASS(true),
    ARROW(false),
    BOW(false),
    BRICK(false),
    CLOCK(false),
    COMPASS(false),
    COOKED_BEEF(false),
    COOKIE(false),
    DIAMOND_BOOTS(false),
    DIAMOND_CHESTPLATE(false),
    DIAMOND_HELMET(false),
    DIAMOND_LEGGINGS(false),
    DIAMOND_PICKAXE(false),
    DIAMOND_SWORD(false),
    ELYTRA(false),
    EMERALD(false),
    ENCHANTED_GOLDEN_APPLE(false),
    ENDER_PEARL(false),
    FEATHER(false),
    FIREWORK_ROCKET(false),
    FIRE_CHARGE(false),
    GOLDEN_APPLE(false),
    GOLD_INGOT(false),
    GOLD_NUGGET(false),
    GRAY_DYE(false),
    IRON_BOOTS(false),
    IRON_CHESTPLATE(false),
    IRON_HELMET(false),
    IRON_INGOT(false),
    IRON_LEGGINGS(false),
    IRON_SWORD(false),
    LEATHER_BOOTS(false),
    LEATHER_CHESTPLATE(false),
    LEATHER_HELMET(false),
    LEATHER_LEGGINGS(false),
    LIME_DYE(false),
    NETHER_STAR(false),
    POTION(false),
    SHEARS(false),
    SHIELD(false),
    SNOWBALL(false),
    STONE_PICKAXE(false),
    STONE_SWORD(false),
    SUGAR(false),
    VILLAGER_SPAWN_EGG(false),
    WOODEN_SWORD(false),
    WOODEN_PICKAXE(false),
    IRON_PICKAXE(false),
    GOLDEN_PICKAXE(false),
    NETHERITE_PICKAXE(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    /** @return true for a kind that can be placed as a block */
    public boolean isBlock() {
        return block;
    }

    /** @return true for a block that a player can stand on: not air, water or a sign */
    public boolean isSolid() {
        return block && this != AIR && this != WATER && this != OAK_SIGN;
    }

    /** @return the block data of this kind, as particles take it */
    public BlockData createBlockData() {
        return new BlockData(this);
    }

    /** @return true for air */
    public boolean isAir() {
        return this == AIR;
    }
}
