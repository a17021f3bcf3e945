// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** Placing a block: it goes into the clicked block if that is air, otherwise next to the clicked face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
        BlockPos clicked = context.m_8083_();
        // Air only; the game asks the state's canBeReplaced.
        this.replaceClicked = context.m_43725_().m_8055_(clicked).m_60795_();
        this.relativePos = replaceClicked ? clicked : clicked.m_121945_(context.m_43719_());
    }

    @Override public BlockPos m_8083_() {return relativePos;}

    public boolean m_7059_() {return m_43725_().m_8055_(relativePos).m_60795_();}
}
