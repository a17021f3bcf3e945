/*
 * Computes swarm formation targets and applies bounded velocity steps.
 */
package dev.warfare.drone;

public final class SwarmMath { public static final double MAX_SPEED=1.04,MAX_ACCELERATION=.065; private static final double ORBIT_RATE=.008; private SwarmMath(){}
 /**
  * Drone i of n sits on a circle of radius 3.8 at an angle that advances 0.008 per tick, and its
  * height bobs 1.2 ± 0.3.
  */
 public static double[] offset(int i,int n,long t){if(n<=0)return new double[3];double a=t*ORBIT_RATE+Math.PI*2*i/n;return new double[]{3.8*Math.cos(a),1.2+.3*Math.sin(a*2),3.8*Math.sin(a)};}
 /**
  * Returns the time derivative of offset, so drones following it keep to the moving circle.
  */
 public static double[] orbitVelocity(int i,int n,long t){if(n<=0)return new double[3];double a=t*ORBIT_RATE+Math.PI*2*i/n;return new double[]{-3.8*Math.sin(a)*ORBIT_RATE,.6*Math.cos(a*2)*ORBIT_RATE,3.8*Math.cos(a)*ORBIT_RATE};}
 /**
  * The blended target and the result are capped at 1.04 and each change at 0.065, and any
  * non-finite input gives zero velocity.
  */
 public static double[] step(double[]v,double[]c,double[]sep,double[]pull,double[]breeze){for(double[]r:new double[][]{v,c,sep,pull,breeze})for(double d:r)if(!Double.isFinite(d))return new double[3];double[] s=new double[3];for(int i=0;i<3;i++)s[i]=sep[i]+pull[i]+c[i]*.16+breeze[i];cap(s,MAX_SPEED);double[] a=new double[3];for(int i=0;i<3;i++)a[i]=(s[i]-v[i])*.28;cap(a,MAX_ACCELERATION);double[] next=new double[3];for(int i=0;i<3;i++)next[i]=v[i]+a[i];cap(next,MAX_SPEED);return next;}
 private static void cap(double[] v,double s){double n=Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);if(n>s)for(int i=0;i<3;i++)v[i]*=s/n;}
}
