// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();
    /** Every vanilla block constant below, by registry id ("minecraft:stone"). */
    public static final Map<String, Block> ALL = Collections.unmodifiableMap(BY_ID);

    /** air */
    public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.m_284310_().air()));
    /** stone */
    public static final Block f_50069_ = register("stone", new Block(props(MapColor.STONE)));
    /** water */
    public static final Block f_49990_ = register("water", new Block(props(MapColor.WATER).liquid()));
    /** stone slab (waterloggable) */
    public static final Block f_50411_ = register("stone_slab", new SlabBlock(props(MapColor.STONE)));
    /** fence rail */
    public static final Block f_50609_ = register("oak_fence", new Block(props(MapColor.WOOD)));
    /** obstacle block */
    public static final Block f_50222_ = register("cobblestone", new Block(props(MapColor.STONE)));
    /** magma block */
    public static final Block f_50450_ = register("magma_block", new Block(props(MapColor.FIRE)));
    /** powder snow */
    public static final Block f_50683_ = register("powder_snow", new Block(props(MapColor.SNOW).m_60910_()));
    /** breakable blocker cleared by swimming bots */
    public static final Block f_50196_ = register("lily_pad", new Block(props(MapColor.WOOD)));
    /** lobby pad floor */
    public static final Block f_50470_ = register("smooth_stone", new Block(props(MapColor.STONE)));
    /** lobby pad rim */
    public static final Block f_50375_ = register("stone_brick_wall", new Block(props(MapColor.STONE)));
    /** lobby pad marker */
    public static final Block f_50386_ = register("polished_andesite", new Block(props(MapColor.STONE)));

    private static BlockBehaviour.Properties props(MapColor color) {
        // Every block gets destroy time 1.5; vanilla times differ, e.g. a lily pad breaks
        // instantly.
        return BlockBehaviour.Properties.m_284310_().m_284180_(color).m_60978_(1.5F);
    }

    private static Block register(String name, Block block) {
        block.id = "minecraft:" + name;
        BY_ID.put(block.id, block);
        return block;
    }

    /** The vanilla block with this id ("minecraft:stone" or "stone"), or null. */
    public static Block byId(String id) {
        return BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
    }
}
