/*
 * Models a race course and checks its geometry. Each Gate checks its own centre and radius. The
 * record then checks the id, dimension and checkpoint count. Only a published course must also
 * pass complete. Gate.crossed is the hit test RaceProgress runs on each move.
 */
package dev.warfare.drone;

import java.util.ArrayList;
import java.util.List;

/** Race geometry: a start gate, ordered checkpoints and a finish gate in one dimension. */
public record RaceCourse(String id, String dimension, Gate start, List<Gate> checkpoints, Gate finish, boolean published) {
    public static final int MAX_CHECKPOINTS = 64;
    public record Gate(double x, double y, double z, double radius) {
        /**
         * Each axis must be finite and within 3.0e7 of zero, and the radius must be between 1 and
         * 16 inclusive.
         */
        public Gate{if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(radius) || Math.abs(x) > 3.0e7 || Math.abs(z) > 3.0e7 || Math.abs(y) > 3.0e7 || radius < 1.0 || radius > 16.0) throw new IllegalArgumentException("Gate radius must be 1–16 blocks, with finite world coordinates.");}
        public double distanceSquared(double px,double py,double pz){return (px-x)*(px-x)+(py-y)*(py-y)+(pz-z)*(pz-z);}  
        public boolean contains(double px,double py,double pz){return distanceSquared(px,py,pz)<=radius*radius;} 
        /** Tests the closest point on a tick's linear motion segment, not merely its two samples. */
        public boolean crossed(double fromX,double fromY,double fromZ,double toX,double toY,double toZ){
            double dx=toX-fromX,dy=toY-fromY,dz=toZ-fromZ, lengthSq=dx*dx+dy*dy+dz*dz;
            // Projects the gate centre onto the move and clamps the result to 0..1; a zero-length
            // move tests only the start point. Example: a move from (0,0,0) to (10,0,0) and a
            // radius-4 gate at (5,3,0) give alpha 0.5 and a closest point 9 away squared, so it
            // hits, though both ends are 34 away squared.
            double alpha=lengthSq==0?0:CompatMath.clamp(((x-fromX)*dx+(y-fromY)*dy+(z-fromZ)*dz)/lengthSq,0,1);
            return contains(fromX+alpha*dx,fromY+alpha*dy,fromZ+alpha*dz);
        }
    }
    /**
     * List.copyOf freezes the checkpoints, so later changes to the caller's list cannot alter the
     * course. Unpublished courses may have no start, no finish or no checkpoints.
     */
    public RaceCourse{if(id==null||!id.matches("[a-z0-9_-]{1,32}")||dimension==null||dimension.length()>128||!dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))throw new IllegalArgumentException("Use a course name with 1–32 lowercase letters, digits, _ or -."); checkpoints=List.copyOf(checkpoints); if(checkpoints.size()>MAX_CHECKPOINTS)throw new IllegalArgumentException("Maximum 64 checkpoints."); if(published&&!complete(start,checkpoints,finish))throw new IllegalArgumentException("Place a start, at least one checkpoint and a finish. Gates must not overlap.");}
    /**
     * Every pair of gates, start and finish included, must be farther apart than their radii plus
     * 0.5. Radii 2 and 3 with centres 5.4 apart fail, because 29.16 ≤ 5.5² = 30.25.
     */
    private static boolean complete(Gate start,List<Gate> checkpoints,Gate finish){if(start==null||finish==null||checkpoints.isEmpty())return false;List<Gate> v=new ArrayList<>(checkpoints.size()+2);v.add(start);v.addAll(checkpoints);v.add(finish);for(int i=0;i<v.size();i++)for(int j=i+1;j<v.size();j++)if(v.get(i).distanceSquared(v.get(j).x(),v.get(j).y(),v.get(j).z())<=Math.pow(v.get(i).radius()+v.get(j).radius()+.5,2))return false;return true;}
}
