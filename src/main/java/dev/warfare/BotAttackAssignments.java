/*
 * Assigns each bot an index of a zone to attack, or -1, in four passes that share one per-zone
 * count capped at six. First, bots take their nearest capture-keeper zone. Next, committed
 * attackers keep their current zone. Then squads of three to six free bots sharing a current zone
 * and role move together. Last, the remaining bots fill the least threatened zones, first to three
 * and then to six. Zone indices and zone count are read from the first bot and applied to all, so
 * every Soldier is expected to list the same zones in the same order. support() takes the attack
 * result and sends non-defending bots left without a zone, in groups of up to six, to open zones
 * that already have attackers.
 */
package dev.warfare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class BotAttackAssignments {
    /**
     * Each bot carries its own zone list, so distanceSquared is read per bot. current may be -1 or
     * out of range, and every use checks it against the zone count first.
     */
    record Soldier(
        int current, List<BotObjectivePolicy.Zone> zones, boolean support,
        boolean committed) {
        /**
         * Leaves committed false.
         */
        Soldier(int current, List<BotObjectivePolicy.Zone> zones, boolean support) {
            this(current, zones, support, false);
        }

        /**
         * Leaves both support and committed false.
         */
        Soldier(int current, List<BotObjectivePolicy.Zone> zones) {
            this(current, zones, false);
        }
    }

    /**
     * The result runs parallel to bots, and -1 means no attack zone. An empty list gives an empty
     * array.
     */
    static int[] assign(List<Soldier> bots, int team) {
        int[] assignments = new int[bots.size()];
        Arrays.fill(assignments, -1);
        if (bots.isEmpty()) return assignments;
        int zones = bots.get(0).zones().size();
        int[] counts = new int[zones];
        // capture keepers first take the nearest open zone that still has
        // room for another bot (at most six per zone).
        for (int i = 0; i < bots.size(); i++) {
            int best = -1;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (int zone = 0; zone < zones; zone++) {
                BotObjectivePolicy.Zone candidate = bots.get(i).zones().get(zone);
                // This pass checks neither role nor defending, so any bot that sees an open
                // capture-keeper zone with room is placed here.
                if (!open(candidate, team) || !candidate.captureKeeper()
                    || counts[zone] >= 6) continue;
                // A strict comparison keeps the lower zone index on equal distances.
                if (candidate.distanceSquared() < bestDistance) {
                    best = zone;
                    bestDistance = candidate.distanceSquared();
                }
            }
            if (best >= 0) {
                assignments[i] = best;
                counts[best]++;
            }
        }
        // a committed attacker keeps its current zone while that zone is
        // still open, meaningful and not full.
        for (int i = 0; i < bots.size(); i++) {
            Soldier soldier = bots.get(i);
            int current = soldier.current();
            // A committed attacker keeps its current zone only when it is still unplaced, not a
            // support bot, and its current index is valid. The zone must also be open, meaningful
            // and below six, so a full zone of 6 pushes the bot to the later passes.
            if (assignments[i] >= 0 || !soldier.committed() || soldier.support()
                || current < 0 || current >= zones
                || !open(soldier.zones().get(current), team)
                || !BotObjectivePolicy.meaningful(
                    soldier.zones().get(current), team, true, false)
                || counts[current] >= 6) continue;
            assignments[i] = current;
            counts[current]++;
        }
        // squads advance: free bots that share a zone and role are split
        // into squads of up to six and sent to one zone together.
        ArrayList<List<Integer>> groups = new ArrayList<>();
        for (int zone = 0; zone < zones; zone++) {
            for (boolean support : new boolean[] { false, true }) {
                ArrayList<Integer> group = new ArrayList<>();
                for (int i = 0; i < bots.size(); i++) {
                    // Only unplaced, available bots whose current equals this zone join, so bots
                    // with current -1 never form squads.
                    if (assignments[i] < 0 && available(bots.get(i), team)
                        && bots.get(i).current() == zone
                        && bots.get(i).support() == support) group.add(i);
                }
                // For example, 8 matching bots give a chunk of 6, which is kept, and a chunk of 2,
                // which is dropped.
                for (int start = 0; start < group.size();
                    start += 6) {
                    var chunk = new ArrayList<>(group.subList(start,
                        Math.min(start + 6, group.size())));
                    // a chunk of fewer than three is left for single picks.
                    if (chunk.size() >= 3) groups.add(chunk);
                }
            }
        }
        // Groups are ordered by their closest member's squared distance to any open zone, so
        // nearer squads choose first. A group with no open zone sorts last, with key infinity.
        groups.sort(Comparator.comparingDouble(group -> {
            double best = Double.POSITIVE_INFINITY;
            for (int zone = 0; zone < zones; zone++) {
                if (open(bots.get(group.get(0)).zones().get(zone), team)) {
                    best = Math.min(best, groupDistance(bots, group, zone));
                }
            }
            return best;
        }));
        for (List<Integer> group : groups) {
            int current = bots.get(group.get(0)).current();
            int choice = -1;
            double score = Double.POSITIVE_INFINITY;
            int choiceThreats = Integer.MAX_VALUE;
            int choiceCurrent = 0;
            int choiceNear = 0;
            for (int zone = 0; zone < zones; zone++) {
                var candidate = bots.get(group.get(0)).zones().get(zone);
                // The whole squad must fit: 2 already counted plus a squad of 5 makes 7, so that
                // zone is skipped.
                if (!open(candidate, team)
                    || counts[zone] + group.size() > 6) continue;
                int threats = candidate.threats(team);
                int here = zone == current ? 1 : 0;
                double distance = meanDistance(bots, group, zone);
                // near is 1 when some member is within 24 blocks (576 squared) of the zone while
                // no member is within 24 of the squad's current zone.
                int near = groupDistance(bots, group, zone) <= 24.0 * 24.0
                    && groupDistance(bots, group, current) > 24.0 * 24.0 ? 1 : 0;
                // Ranking is fewer threats, then near, then the current zone, then a lower mean
                // squared distance. The first open candidate is always taken, so a later zone must
                // beat it on that order.
                if (choice < 0 || threats < choiceThreats
                    || (threats == choiceThreats
                        && (near != 0 && choiceNear == 0
                            || near == choiceNear
                                && (here != 0 && choiceCurrent == 0
                                    || here == choiceCurrent && distance < score)))) {
                    choice = zone;
                    score = distance;
                    choiceThreats = threats;
                    choiceCurrent = here;
                    choiceNear = near;
                }
            }
            // A squad with no fitting zone stays unplaced and is handled by the fill pass below.
            if (choice >= 0) {
                for (int i : group) assignments[i] = choice;
                counts[choice] += group.size();
            }
        }
        // remaining bots fill open zones, least threatened first: each zone
        // of a threat tier is first brought up to three, then up to six.
        ArrayList<Integer> selected = new ArrayList<>();
        for (int zone = 0; zone < zones; zone++) {
            // Openness is judged from the first bot's zone view.
            if (open(bots.get(0).zones().get(zone), team)) selected.add(zone);
        }
        // Ties in threats go to the zone whose nearest bot is closest.
        selected.sort(Comparator.comparingInt((Integer zone) ->
                bots.get(0).zones().get(zone).threats(team))
            .thenComparingDouble(zone -> nearestDistance(bots, zone)));
        // Each pass of this loop handles one tier of zones with equal threats, and start jumps to
        // end when the tier is done.
        for (int start = 0; start < selected.size();) {
            int threat = bots.get(0).zones().get(selected.get(start)).threats(team);
            int end = start + 1;
            while (end < selected.size()
                && bots.get(0).zones().get(selected.get(end)).threats(team)
                    == threat) end++;
            for (int i = start; i < end; i++) {
                int zone = selected.get(i);
                // The loop stops early when choose finds no free bot.
                while (counts[zone] < 3) {
                    int pick = choose(bots, assignments, zone, team);
                    if (pick < 0) break;
                    assignments[pick] = zone;
                    counts[zone]++;
                }
            }
            // Each round gives every zone in the tier at most one more bot. For example, with two
            // zones at 3 and three spare bots, limit 4 gives one to each, and limit 5 gives the
            // last one to the first zone.
            for (int limit = 4;
                limit <= 6; limit++) {
                for (int i = start; i < end; i++) {
                    int zone = selected.get(i);
                    if (counts[zone] >= limit) continue;
                    int pick = choose(bots, assignments, zone, team);
                    if (pick >= 0) {
                        assignments[pick] = zone;
                        counts[zone]++;
                    }
                }
            }
            start = end;
        }
        return assignments;
    }

    // bots without an attack target that are not defending back up open
    // zones that already have attackers, in groups of up to six.
    static int[] support(List<Soldier> bots, int[] attackers, int team) {
        // The result runs parallel to bots, with -1 for no support zone. attackers is expected to
        // be assign's result for the same list, since its length drives the loop below.
        int[] assignments = new int[bots.size()];
        Arrays.fill(assignments, -1);
        if (bots.isEmpty()) return assignments;
        int zones = bots.get(0).zones().size();
        int[] counts = new int[zones];
        ArrayList<Integer> walkers = new ArrayList<>();
        // counts starts from the attack placements, so only zones with attackers can receive
        // support.
        for (int i = 0; i < attackers.length; i++) {
            if (attackers[i] >= 0) {
                counts[attackers[i]]++;
            } else if (!defending(bots.get(i), team)) {
                walkers.add(i);
            }
        }
        // a committed support bot keeps its current zone while that zone
        // is open and still has attackers.
        for (Iterator<Integer> walker = walkers.iterator(); walker.hasNext(); ) {
            int index = walker.next();
            Soldier soldier = bots.get(index);
            int current = soldier.current();
            if (soldier.support() && soldier.committed()
                && current >= 0 && current < zones && counts[current] > 0
                && open(soldier.zones().get(current), team)) {
                assignments[index] = current;
                counts[current]++;
                // Removing through the iterator keeps the bot out of the groups formed below.
                walker.remove();
            }
        }
        // Walkers are chunked in list order, with no minimum size and no per-zone cap, unlike the
        // squads in assign.
        for (int start = 0; start < walkers.size();
            start += 6) {
            var group = walkers.subList(start,
                Math.min(start + 6, walkers.size()));
            int rush = -1;
            int rushThreats = Integer.MAX_VALUE;
            double score = Double.POSITIVE_INFINITY;
            for (int zone = 0; zone < zones; zone++) {
                var candidate = bots.get(group.get(0)).zones().get(zone);
                // A zone qualifies only if it is open and already has at least one attacker or
                // supporter counted.
                if (!open(candidate, team) || counts[zone] == 0) continue;
                int threats = candidate.threats(team);
                double distance = meanDistance(bots, group, zone);
                // Ranking is fewer threats, then fewer bots already there, then a lower mean
                // squared distance.
                if (rush < 0 || threats < rushThreats
                    || (threats == rushThreats
                        && (counts[zone] < counts[rush]
                            || counts[zone] == counts[rush] && distance < score))) {
                    rush = zone;
                    rushThreats = threats;
                    score = distance;
                }
            }
            if (rush >= 0) {
                for (int i : group) assignments[i] = rush;
                // Raising the count steers later groups at the same threat level toward zones with
                // less backing.
                counts[rush] += group.size();
            }
        }
        return assignments;
    }

    private static boolean defending(Soldier soldier, int team) {
        // A bot counts as defending only when it is committed and its current zone index is valid
        // and needs defense.
        return soldier.committed() && soldier.current() >= 0
            && soldier.current() < soldier.zones().size()
            && BotObjectivePolicy.needsDefense(
                soldier.zones().get(soldier.current()), team);
    }

    private static boolean available(Soldier soldier, int team) {
        // A bot is available when it is not defending and is not a committed support bot.
        return !defending(soldier, team)
            && (!soldier.committed() || !soldier.support());
    }

    private static double groupDistance(
        List<Soldier> bots, List<Integer> group, int zone) {
        // Returns the smallest squared distance of any member to the zone.
        double best = Double.POSITIVE_INFINITY;
        for (int i : group) {
            best = Math.min(best, bots.get(i).zones().get(zone).distanceSquared());
        }
        return best;
    }

    private static double meanDistance(List<Soldier> bots, List<Integer> group, int zone) {
        // Averages the members' squared distances to the zone.
        double total = 0.0;
        for (int i : group) total += bots.get(i).zones().get(zone).distanceSquared();
        return total / group.size();
    }

    private static boolean open(BotObjectivePolicy.Zone zone, int team) {
        // A zone is open when it is reachable, not owned by the team, not covered by a player, and
        // not needing defense.
        return !zone.unreachable() && zone.owner() != team && !zone.playerCovered()
            && !BotObjectivePolicy.needsDefense(zone, team);
    }

    private static double nearestDistance(List<Soldier> bots, int zone) {
        // Returns the smallest squared distance from any bot to the zone.
        double best = Double.POSITIVE_INFINITY;
        for (Soldier soldier : bots) best = Math.min(best, soldier.zones().get(zone).distanceSquared());
        return best;
    }

    private static int choose(
        List<Soldier> bots, int[] assignments, int zone, int team) {
        // Picks an unplaced, available bot, preferring one already in the zone and then the
        // closest. Ties keep the lower index, and -1 means none is left.
        int choice = -1;
        double score = Double.POSITIVE_INFINITY;
        boolean choiceInZone = false;
        for (int i = 0; i < bots.size(); i++) {
            if (assignments[i] >= 0 || !available(bots.get(i), team)) continue;
            boolean inZone = bots.get(i).current() == zone;
            double distance = bots.get(i).zones().get(zone).distanceSquared();
            if (choice < 0 || (inZone && !choiceInZone) || (inZone == choiceInZone && distance < score)) {
                choice = i;
                score = distance;
                choiceInZone = inZone;
            }
        }
        return choice;
    }

    private BotAttackAssignments() {}
}
