/*
 * Picks the next usable drone in a squad.
 */
package dev.warfare.drone;

import java.util.UUID;
import java.util.function.Predicate;

/**
 * Wraps around the list, skips c and unavailable drones, and returns null if none qualifies.
 */
public final class SwarmSelection { private SwarmSelection(){} public static UUID next(SquadLinks s,UUID c,int direction,Predicate<UUID> available){int n=s.drones().size(),i=s.drones().indexOf(c),d=direction<0?-1:1;if(i<0)i=d>0?-1:0;for(int k=1;k<=n;k++){UUID candidate=s.drones().get(Math.floorMod(i+d*k,n));if(!candidate.equals(c)&&available.test(candidate))return candidate;}return null;} }
