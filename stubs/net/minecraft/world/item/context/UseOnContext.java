// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A player using an item on a block face. */
public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final Level level;
    private final ItemStack itemStack;

    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
        this.level = level;
        this.itemStack = itemStack;
    }

    protected final BlockHitResult m_43718_() {return hitResult;}
    public BlockPos m_8083_() {return hitResult.m_82425_();}
    public Direction m_43719_() {return hitResult.m_82434_();}
    public ItemStack m_43722_() {return itemStack;}
    public Player m_43723_() {return player;}
    public InteractionHand m_43724_() {return hand;}
    public Level m_43725_() {return level;}

    /** The horizontal direction the player faces (north when there is no player). */
    public Direction m_8125_() {
        if (player == null) return Direction.NORTH;
        float yaw = player.m_146908_();
        int quarter = Math.floorMod(Math.round(yaw / 90.0F), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }
}
