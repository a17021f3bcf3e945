// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block plus its property values; immutable, compared by value. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = new LinkedHashMap<>(values);
    }

    public Block m_60734_() {return block;}
    public Map<Property<?>, Comparable<?>> values() {return java.util.Collections.unmodifiableMap(values);}

    public boolean m_60713_(Block other) {return block == other;}
    public boolean m_204336_(TagKey<Block> tag) {return false;}

    public boolean m_60795_() {return block.air();}

    public boolean m_280296_() {return !block.air() && !block.liquid();}

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    /** Air and fluids have no collision; every other block is a full cube. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.air() || block.liquid() || !block.collides() ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    private boolean solid() {return !m_60812_(null, null).m_83281_();}

    /** isFaceSturdy: every colliding block is a full cube here. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {return solid();}
    /** isSolidRender */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {return solid();}
    /** isCollisionShapeFullBlock */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {return solid();}
    /** getDestroySpeed (hardness) */
    public float m_60800_(BlockGetter level, BlockPos pos) {return block.destroyTime();}

    public FluidState m_60819_() {
        boolean water = block.liquid() || values.get(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61362_) == Boolean.TRUE;
        return water ? FluidState.WATER : FluidState.EMPTY;
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {return block.mapColor();}

    @Override public boolean equals(Object o) {
        return o instanceof BlockState other && other.block == block && other.values.equals(values);
    }
    @Override public int hashCode() {return Objects.hash(System.identityHashCode(block), values);}
    @Override public String toString() {return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());}
}
