/*
 * Keeps one HUD marker per victim UUID from incoming scout packets and draws each as a hollow
 * square labelled "TAG" above that position while the local client is deployed. receive and render
 * share the static map: receive stores a position and an expiry tick, render prunes expired
 * entries and projects the rest through the camera, and reset empties it.
 */
package dev.warfare.client;

import dev.warfare.Navigation;
import dev.warfare.Network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

public final class ScoutMarkers {
    private record Mark(Vec3 position, long expires) {}
    /**
     * Keyed by victim, so a newer mark for the same UUID replaces the older one.
     */
    private static final Map<UUID, Mark> marks = new HashMap<>();
    public static void receive(Network.ScoutMark mark) {
        Minecraft app=Minecraft.m_91087_();
        if(app.f_91073_==null||ClientState.state==null||!ClientState.state.deployed())return;
        // At 128 entries the whole map is dropped at once rather than evicting a single mark.
        if(marks.size()>=128)marks.clear();
        // Expiry is the current m_46467_ reading plus the packet's ticks; render compares against
        // the same counter.
        marks.put(mark.victim(), new Mark(new Vec3(mark.x(), mark.y(), mark.z()), app.f_91073_.m_46467_()+mark.ticks()));
    }
    public static void reset(){marks.clear();}
    static void render(GuiGraphics g, int sw, int sh){
        Minecraft app=Minecraft.m_91087_();
        if(app.f_91073_==null||app.f_91074_==null||ClientState.state==null||!ClientState.state.deployed())return;
        marks.values().removeIf(m->app.f_91073_.m_46467_()>=m.expires());
        Camera c=app.f_91063_.m_109153_(); Vec3 eye=c.m_90583_();
        Navigation.Projector p=new Navigation.Projector(c.m_90590_(),c.m_90589_(),Hud.cameraFov,sw,sh);
        // The point is raised 2 on y before being made camera-relative, and marks the projector
        // reports as not visible are skipped.
        for(Mark m:marks.values()){Vec3 rel=m.position().m_82520_(0.0,2.0,0.0).m_82546_(eye);Navigation.Marker s=p.project(rel.f_82479_,rel.f_82480_,rel.f_82481_);if(!s.visible())continue;int x=(int)s.x(),y=(int)s.y();
            // Four 2-pixel bars form a 10×10 outline from x-5 to x+5, leaving the centre from x-3
            // to x+3 empty.
            g.m_280509_(x-5,y-5,x+5,y-3,0xFFFF704B);g.m_280509_(x-5,y+3,x+5,y+5,0xFFFF704B);g.m_280509_(x-5,y-3,x-3,y+3,0xFFFF704B);g.m_280509_(x+3,y-3,x+5,y+3,0xFFFF704B);
            g.m_280056_(app.f_91062_,"TAG",x-9,y+7,0xFFFF704B,true);}
    }
    private ScoutMarkers(){}
}
