/*
 * Pairs a remote item with one drone and opens a control session when it is used. bind writes the
 * drone id's text under the "Drone" key. boundDrone returns null if m_150930_ rejects the stack
 * against DroneCraft.REMOTE or the stored text is not a UUID.
 */
package dev.warfare.drone;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The server branch handles three cases: no valid binding sends the unpaired message, a
 * DroneEntity found by m_8791_ starts the session, and anything else sends the unavailable
 * message.
 */
public final class RemoteItem extends Item { public RemoteItem(Properties p){super(p);} public static UUID parseUuid(String v){try{return UUID.fromString(v);}catch(IllegalArgumentException e){return null;}} public static void bind(ItemStack s,UUID id){s.m_41784_().m_128359_("Drone",id.toString());} public static UUID boundDrone(ItemStack s){if(!s.m_150930_(DroneCraft.REMOTE))return null;return parseUuid(s.m_41784_().m_128461_("Drone"));} @Override public InteractionResultHolder<ItemStack> m_7203_(Level l,Player p,InteractionHand h){if(p instanceof ServerPlayer s){ItemStack remote=p.m_21120_(h);UUID id=boundDrone(remote);if(id==null)DroneCraft.message(p,"message.warfare.unpaired");else if(s.m_284548_().m_8791_(id) instanceof DroneEntity d)DroneSessions.start(s,d,p.m_21120_(h));else DroneCraft.message(p,"message.warfare.unavailable");}return InteractionResultHolder.m_19092_(p.m_21120_(h),l.m_5776_());} }
