/*
 * A block item that lets only Support-class server players place its block, and writes the
 * placer's combat team into the placed state's TEAM property. When the placing player is absent or
 * not a server player, neither the role check nor the team stamp applies, and normal block item
 * placement runs.
 */
package dev.warfare;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

class AmmoPileItem extends BlockItem {
    AmmoPileItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Only Support may place this item; players with no class get -1 and are refused.
        if (context.m_43723_() instanceof ServerPlayer player
                && ClassEquipment.role(player) != ClassRules.SUPPORT) {
            return InteractionResult.FAIL;
        }
        return super.m_6225_(context);
    }

    @Override
    protected BlockState m_5965_(BlockPlaceContext context) {
        var state = super.m_5965_(context);
        // A null state means the block cannot go here, so it is returned untouched.
        return state == null || !(context.m_43723_() instanceof ServerPlayer player)
                ? state : state.m_61124_(ClassEquipment.TEAM, Warfare.INSTANCE.combatTeam(player));
    }
}
