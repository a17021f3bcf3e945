// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;

public class Block extends BlockBehaviour implements ItemLike {
    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    /** Registry id of a vanilla block ("minecraft:stone"); null for a mod block. */
    String id;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        stateDefinition = builder.build();
        defaultState = stateDefinition.m_61090_();
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void m_49959_(BlockState state) {defaultState = state;}

    public final BlockState m_49966_() {return defaultState;}

    public StateDefinition<Block, BlockState> m_49965_() {return stateDefinition;}

    /** getStateForPlacement: the default state unless a block overrides it. */
    public BlockState m_5573_(BlockPlaceContext context) {return defaultState;}

    public Item m_5456_() {return Item.m_41439_(this);}

    /** Stand-in helpers read by BlockState. */
    public boolean air() {return properties.isAir();}
    public boolean liquid() {return properties.isLiquid();}
    public boolean collides() {return properties.collides();}
    public MapColor mapColor() {return properties.color();}
    public float destroyTime() {return properties.destroyTime();}

    /**
     * Mod blocks show their class name here; Minecraft shows the registry id for every registered
     * block.
     */
    @Override public String toString() {return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";}
}
