/*
 * Declares the four race payloads exchanged over DroneNetwork. Each has a versioned type id and a
 * codec. Every codec reads fields in exactly the order it writes them, so a field added on one
 * side must be added at the same spot on the other. For each string field, the number passed on
 * write matches the one passed on read.
 */
package dev.warfare.drone;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Only holds the nested records, so the private constructor blocks instances.
 */
public final class RacePackets { private RacePackets(){}
    /**
     * Carries a bare int action code encoded as four bytes, with no range check in the codec.
     */
    public record Action(int action) implements DroneNetwork.Packet { public static final DroneNetwork.Type<Action> TYPE=new DroneNetwork.Type<>(DroneCraft.id("race_action_v1"),Action.class); public static final StreamCodec<FriendlyByteBuf,Action> CODEC=StreamCodec.of((b,p)->b.writeInt(p.action),b->new Action(b.readInt())); @Override public DroneNetwork.Type<Action> type(){return TYPE;}}
    /**
     * Writes the course name, then the summary, then the radius. The radius is a plain int and is
     * not limited here.
     */
    public record Editor(String course,String summary,int radius) implements DroneNetwork.Packet { public static final DroneNetwork.Type<Editor> TYPE=new DroneNetwork.Type<>(DroneCraft.id("course_editor_v1"),Editor.class); public static final StreamCodec<FriendlyByteBuf,Editor> CODEC=StreamCodec.of((b,p)->{b.m_130072_(p.course,32);b.m_130072_(p.summary,4096);b.writeInt(p.radius);},b->new Editor(b.m_130136_(32),b.m_130136_(4096),b.readInt())); @Override public DroneNetwork.Type<Editor> type(){return TYPE;}}
    /**
     * Sends the strings courses, lobbies, current and details in that order, followed by the host
     * flag and then the ready flag.
     */
    public record Menu(String courses,String lobbies,String current,String details,boolean host,boolean ready) implements DroneNetwork.Packet { public static final DroneNetwork.Type<Menu> TYPE=new DroneNetwork.Type<>(DroneCraft.id("race_menu_v1"),Menu.class); public static final StreamCodec<FriendlyByteBuf,Menu> CODEC=StreamCodec.of((b,p)->{b.m_130072_(p.courses,16384);b.m_130072_(p.lobbies,8192);b.m_130072_(p.current,32);b.m_130072_(p.details,4096);b.writeBoolean(p.host);b.writeBoolean(p.ready);},b->new Menu(b.m_130136_(16384),b.m_130136_(8192),b.m_130136_(32),b.m_130136_(4096),b.readBoolean(),b.readBoolean())); @Override public DroneNetwork.Type<Menu> type(){return TYPE;}}
    /**
     * Sends the lobby and phase strings first, then ticks as a long. Next come passed, total and
     * place as ints, then the gate flag, and finally x, y and z as doubles.
     */
    public record Status(String lobby,String phase,long ticks,int passed,int total,int place,boolean gate,double x,double y,double z) implements DroneNetwork.Packet { public static final DroneNetwork.Type<Status> TYPE=new DroneNetwork.Type<>(DroneCraft.id("race_status_v1"),Status.class); public static final StreamCodec<FriendlyByteBuf,Status> CODEC=StreamCodec.of((b,p)->{b.m_130072_(p.lobby,32);b.m_130072_(p.phase,32);b.writeLong(p.ticks);b.writeInt(p.passed);b.writeInt(p.total);b.writeInt(p.place);b.writeBoolean(p.gate);b.writeDouble(p.x);b.writeDouble(p.y);b.writeDouble(p.z);},b->new Status(b.m_130136_(32),b.m_130136_(32),b.readLong(),b.readInt(),b.readInt(),b.readInt(),b.readBoolean(),b.readDouble(),b.readDouble(),b.readDouble())); @Override public DroneNetwork.Type<Status> type(){return TYPE;}}
}
