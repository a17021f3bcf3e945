/*
 * Follows one racer through a course, one position sample at a time. advance checks each move for
 * a jump or a time earlier than the start. It then tests the move against the next gate. Gates are
 * taken in order, with one gate at most per call.
 */
package dev.warfare.drone;

import java.util.Locale;

/** Tick-continuous race progression for one racer. */
public final class RaceProgress {
    private final RaceCourse course; private final long started; private double x,y,z; private int checkpoint; private long finished=-1; private boolean dnf;
    /**
     * The course must be published, and the first sample must lie inside the start gate.
     */
    public RaceProgress(RaceCourse course,long started,double x,double y,double z){if(!course.published()||!course.start().contains(x,y,z))throw new IllegalArgumentException("Racer must start inside the start gate."); this.course=course;this.started=started;this.x=x;this.y=y;this.z=z;}
    /**
     * A move longer than 4 blocks (16 squared), a non-finite move or a time before the start
     * disqualifies the racer. Once every checkpoint is passed, crossing the finish records the
     * finish time.
     */
    public void advance(long time,double nx,double ny,double nz){ if(done())return; double distance=(nx-x)*(nx-x)+(ny-y)*(ny-y)+(nz-z)*(nz-z); if(!Double.isFinite(distance)|distance>16||time<started){disqualify(time);return;} if(nextGate().crossed(x,y,z,nx,ny,nz)) if(checkpoint<course.checkpoints().size())checkpoint++;else finished=time; x=nx;y=ny;z=nz;}
    public RaceCourse.Gate nextGate(){return checkpoint<course.checkpoints().size()?course.checkpoints().get(checkpoint):course.finish();}
    /**
     * time splits ticks into minutes of 1200 ticks and seconds at 20 ticks per second. For
     * example, 1530 gives "1:16.50". disqualify sets the finish time no earlier than the start, so
     * elapsed stays at zero or above.
     */
    public int checkpoints(){return checkpoint;} public boolean done(){return dnf||finished>=0;} public boolean dnf(){return dnf;} public long elapsed(long time){return Math.max(0,(finished>=0?finished:time)-started);} public void disqualify(long time){if(!done()){dnf=true;finished=Math.max(started,time);}} public static String time(long ticks){return String.format(Locale.ROOT,"%d:%05.2f",ticks/1200,(ticks%1200)/20.0);}
}
