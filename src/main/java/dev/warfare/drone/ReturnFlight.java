/*
 * Guides a drone back to a controller position in phases. First it climbs straight up at its own x
 * and z. Then it cruises at that height over the controller, and finally it descends onto it. It
 * must hover there for 40 ticks before the return is complete. A return that takes more than 2400
 * calls to target fails.
 */
package dev.warfare.drone;

/** Finite-state return navigation: climb, cruise over the target, descend and hover until settled. */
public final class ReturnFlight {
    public static final int HOVER_TICKS=40, TIMEOUT_TICKS=2_400;
    public enum Phase { CLIMB, CRUISE, DESCEND, HOVER, COMPLETE, FAILED }
    private Phase phase=Phase.CLIMB; private double altitude; private final double ceiling; private int age; private int settled;
    /**
     * The starting cruise altitude is the current height, capped at the ceiling.
     */
    public ReturnFlight(double current,double maximum){ceiling=maximum;altitude=Math.min(current,maximum);} public Phase phase(){return phase;}
    /**
     * An obstacle can only raise the altitude, and a cruise goes back to climbing to reach it.
     */
    public void rise(double obstacle){ altitude=Math.min(ceiling,Math.max(altitude,obstacle)); if(phase==Phase.CRUISE)phase=Phase.CLIMB;}
    public double[] target(double cx,double cy,double cz,double[] controller,double speed){
        if(phase==Phase.COMPLETE||phase==Phase.FAILED)return controller.clone();
        // Every call to target counts as one tick of age.
        if(++age>TIMEOUT_TICKS){phase=Phase.FAILED;return controller.clone();}
        // Keeps the cruise at least 8 blocks over the controller. For example, a controller at y
        // 60 with a ceiling of 100 gives altitude 68.
        altitude=Math.min(ceiling,Math.max(altitude,controller[1]+8));
        double horizontal=Math.hypot(controller[0]-cx,controller[2]-cz);
        // These checks run in order, so a drone that is already close can move from climb through
        // cruise to descend in a single call.
        if(phase==Phase.CLIMB&&Math.abs(altitude-cy)<.75)phase=Phase.CRUISE;
        if(phase==Phase.CRUISE&&horizontal<.8)phase=Phase.DESCEND;
        // Drifting more than 8 blocks sideways starts the return over and resets the settle count.
        if((phase==Phase.DESCEND||phase==Phase.HOVER)&&horizontal>8){phase=Phase.CLIMB;settled=0;}
        double d=Math.sqrt((controller[0]-cx)*(controller[0]-cx)+(controller[1]-cy)*(controller[1]-cy)+(controller[2]-cz)*(controller[2]-cz));
        // The drone must stay within 0.55 of the target and move slower than 0.08 for 40 calls in
        // a row; any miss drops it back to descending.
        if(phase==Phase.DESCEND||phase==Phase.HOVER){if(d<.55&&speed<.08){phase=Phase.HOVER;if(++settled>=HOVER_TICKS)phase=Phase.COMPLETE;}else{settled=0;phase=Phase.DESCEND;}}
        return switch(phase){case CLIMB->new double[]{cx,altitude,cz};case CRUISE->new double[]{controller[0],altitude,controller[2]};default->controller.clone();};
    }
    /** Moves the current velocity toward a scaled desired velocity, with speed and acceleration capped. */
    public static double[] steer(double[] actual,double[] desired){double[] next=new double[3];for(int i=0;i<3;i++){if(!Double.isFinite(actual[i])||!Double.isFinite(desired[i]))return new double[3];next[i]=desired[i]*.16;}cap(next,.55);double[] accel=new double[3];for(int i=0;i<3;i++)accel[i]=(next[i]-actual[i])*.28;cap(accel,.045);double[] result=new double[3];for(int i=0;i<3;i++)result[i]=actual[i]+accel[i];return result;}
    private static void cap(double[] v,double limit){double n=Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);if(n>limit)for(int i=0;i<3;i++)v[i]*=limit/n;}
}
