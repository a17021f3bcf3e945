// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;

/**
 * The server: levels by dimension, players, tick count, commands, rules, world folder.
 * Start: {@code var server = new MinecraftServer(Path.of("run")); server.addLevel(new ServerLevel(server, Level.f_46428_));}
 * then call {@link #tickServer()} 20 times a second from one thread (that thread becomes the server thread).
 */
public class MinecraftServer implements CommandSource, Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Path serverDirectory;
    private Path worldDirectory;
    private WorldData worldData = new WorldData("world", 0L);
    private RegistryAccess registryAccess = new RegistryAccess();
    private Commands commands;
    private String motd = "A Minecraft Server";
    private long tickCount;
    private volatile boolean running = true;
    private volatile Thread serverThread;

    /** executor (read by reflection) */
    private final Executor f_129738_ = Runnable::run;
    /** storageSource (read by reflection) */
    private LevelStorageSource.LevelStorageAccess f_129744_;
    /** commandStorage (replaced by reflection) */
    private CommandStorage f_129732_ = new CommandStorage(new DimensionDataStorage());

    /** A server in this folder; the world lives in {@code <serverDir>/world}. */
    public MinecraftServer(Path serverDirectory) {
        setServerDirectory(serverDirectory);
    }

    public MinecraftServer() {
        this(Path.of("run"));
    }

    public void setServerDirectory(Path directory) {
        this.serverDirectory = directory;
        this.worldDirectory = directory.resolve("world");
        this.f_129744_ = new LevelStorageSource.LevelStorageAccess(worldDirectory);
    }

    /** Adds (or replaces) the level of its dimension. */
    public void addLevel(ServerLevel level) {levels.put(level.m_46472_(), level);}

    // ---- ticking and threads

    /** One server tick: queued tasks run, the tick count grows and every level ticks. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        runQueuedTasks();
        tickCount++;
        for (ServerLevel level : List.copyOf(levels.values())) level.tick();
        runQueuedTasks();
    }

    public void runQueuedTasks() {
        serverThread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.getLogger("MinecraftServer").log(System.Logger.Level.ERROR, "Error executing task", e);
            }
        }
    }

    public void setServerThread(Thread thread) {serverThread = thread;}
    public boolean isSameThread() {return serverThread == null || Thread.currentThread() == serverThread;}

    /** Runs the task now when on the server thread, otherwise at the next tick. */
    @Override public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Tick count; long because a caller stores it in a Map<ServerPlayer, Long>. */
    public long m_129921_() {return tickCount;}

    public boolean m_130010_() {return running;}
    /**
     * waitForShutdown is ignored and only the running flag is cleared. Minecraft's server, when it
     * is true, also waits for the server thread to finish.
     */
    public void m_7570_(boolean waitForShutdown) {running = false;}

    // ---- levels

    public ServerLevel m_129783_() {return levels.get(Level.f_46428_);}
    public ServerLevel m_129880_(ResourceKey<Level> key) {return levels.get(key);}
    public Iterable<ServerLevel> m_129785_() {return List.copyOf(levels.values());}
    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {return levels;}
    public void markWorldsDirty() {}

    public PlayerList m_6846_() {return playerList;}

    public GameRules m_129900_() {return gameRules;}
    public ServerScoreboard m_129896_() {return scoreboard;}
    public WorldData m_129910_() {return worldData;}
    public RegistryAccess m_206579_() {return registryAccess;}

    // ---- folders

    public Path m_129843_(LevelResource resource) {return f_129744_.m_78283_(resource);}
    public File m_6237_() {return serverDirectory.toFile();}

    // ---- status

    public boolean m_6982_() {return false;}
    public String m_129916_() {return motd;}
    public void m_129989_(String motd) {this.motd = motd;}
    public void m_129929_() {}

    /** Saves players and levels (their saved data and set blocks; entities stay in memory). */
    public boolean m_195514_(boolean suppressLog, boolean flush, boolean force) {
        playerList.m_11302_();
        for (ServerLevel level : levels.values()) level.m_8643_(null, flush, false);
        return true;
    }
    public void m_129897_() {}

    // ---- commands

    public Commands m_129892_() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    /** The console's source: permission level 4, at the overworld spawn. */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        Vec3 position = overworld == null ? new Vec3(0, 0, 0) : Vec3.m_82539_(overworld.m_220360_());
        return new CommandSourceStack(this, position, overworld, 4, "Server", Component.m_237113_("Server"), this, null);
    }

    /** The console prints what commands tell it. */
    @Override public void m_213846_(Component message) {System.out.println(message.getString());}
    @Override public boolean m_6999_() {return true;}
    @Override public boolean m_7028_() {return true;}
    @Override public boolean m_6102_() {return true;}
}
