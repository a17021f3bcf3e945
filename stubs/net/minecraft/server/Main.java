// Stand-in for Minecraft 1.20.1's dedicated server start: loads the mod as Forge would and runs the server from standard input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.RecordComponent;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.maxhenkel.voicechat.Voicechat;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * {@code Main [serverDir]} (default {@code run}): constructs the {@code @Mod} classes (the mod's and other mods' stand-ins), starts a
 * server with the overworld and the data packs' dimensions, ticks it 20 times a second and reads standard input:
 * {@code <command>}, {@code @<name> <command>}, {@code @<name> send <Message> <json>}, {@code @<name> logout},
 * {@code @<name> respawn} (the respawn request a dead player's client sends), {@code @<name> voice [whisper]} (a microphone
 * packet of that player's voice chat), {@code @<name> <action>} (see {@link PlayerActions}), {@code op <name>}, {@code stop} (or end of input).
 * {@code Main dir client} also runs the client in this process (see net.minecraft.client.main.Main), as single-player does.
 */
public final class Main {
    private static final String MOD_PACKAGE = "dev/warfare";
    private static final Pattern DIMENSION = Pattern.compile("data/([a-z0-9_.-]+)/dimension/([a-z0-9_./-]+)\\.json");
    private static final Pattern MOD_INFO = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"\\s*version\\s*=\\s*\"([^\"]+)\"");

    private final MinecraftServer server;
    private final Map<String, ServerPlayer> players = new HashMap<>();

    private Main(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Takes only a folder and an optional client flag, while the game's server Main parses options
     * such as --nogui and --world and requires an accepted eula.txt.
     */
    public static void main(String[] args) {
        try {
            if (args.length > 1 && args[1].equals("client")) net.minecraft.client.main.Main.prepare();
            run(Path.of(args.length > 0 ? args[0] : "run"), System.in);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** Runs a server in the folder until "stop" or the end of the input; the log goes to stdout and logs/latest.log. */
    public static void run(Path dir, InputStream input) throws Exception {
        Files.createDirectories(dir.resolve("logs"));
        PrintStream out = System.out, err = System.err;
        try (var log = new FileOutputStream(dir.resolve("logs/latest.log").toFile())) {
            System.setOut(new PrintStream(new Tee(out, log), true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(new Tee(err, log), true, StandardCharsets.UTF_8));
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT] [%4$s] %3$s: %5$s%6$s%n");
            Logger root = Logger.getLogger("");
            for (Handler handler : root.getHandlers()) root.removeHandler(handler);
            root.addHandler(new Handler() {
                private final SimpleFormatter format = new SimpleFormatter();
                @Override public void publish(LogRecord record) {if (isLoggable(record)) System.out.print(format.format(record));}
                @Override public void flush() {}
                @Override public void close() {}
            });
            start(dir).loop(input);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    // ---- loading and start

    private static Main start(Path dir) throws Exception {
        log("Starting minecraft server in " + dir.toAbsolutePath().normalize());
        FMLPaths.gameDir = dir;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> names = files(loader);
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names)
            if (name.endsWith(".class") && !name.endsWith("-info.class") && !name.startsWith("META-INF/"))
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
        // Other mods' stand-ins first: the mod depends on them.
        classes.sort(Comparator.comparing(type -> type.getName().startsWith(MOD_PACKAGE.replace('/', '.') + ".")));
        ModList.get().scanned(classes);
        String modId = null;
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null) continue;
            modId = mod.value();
            ModList.get().add(mod.value(), version(loader, mod.value()), codeSource(type));
            log("Constructing mod " + mod.value() + " (" + type.getName() + ")");
            ModLoadingContext.get().activeModId = mod.value();
            type.getDeclaredConstructor().newInstance();
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist))
                subscriber.bus().bus().get().register(type);
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) modBus.post(new RegisterEvent(registry.getRegistryKey()));
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) net.minecraft.client.main.Main.setup(modBus, modId);

        MinecraftServer server = new DedicatedServer(dir);
        // The calling thread runs every tick itself, while the game starts a separate server
        // thread for its loop.
        server.setServerThread(Thread.currentThread());
        Registry<LevelStem> stems = server.m_206579_().m_175515_(Registries.f_256862_);
        for (String name : names) {
            Matcher matcher = DIMENSION.matcher(name);
            if (!matcher.matches()) continue;
            JsonObject json;
            try (var in = new InputStreamReader(loader.getResourceAsStream(name), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            }
            String generator = json.getAsJsonObject("generator").get("type").getAsString();
            Registry.m_122965_(stems, new ResourceLocation(matcher.group(1), matcher.group(2)),
                    new LevelStem(DimensionType.OVERWORLD, new ChunkGenerator(generator)));
        }
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        server.addLevel(new ServerLevel(server, Level.f_46428_));
        // The overworld's chunk folder, as a saved world has it (its chunks stay empty here).
        Files.createDirectories(server.m_129843_(LevelResource.f_78182_).resolve("region"));
        for (ResourceLocation id : List.copyOf(stems.m_6566_())) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            if (server.m_129880_(key) != null) continue;
            log("Preparing level " + id);
            server.addLevel(new ServerLevel(server, null, null, null, key, stems.m_7745_(id), null, false, 0L, List.of(), false, null));
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        log("Done! Type a command, @<name> <command>, @<name> send <Message> <json>, @<name> logout, op <name> or stop");
        return new Main(server);
    }

    /** The version in the mod's META-INF/mods.toml, as Forge reads it; "0.0.0" when absent. */
    private static String version(ClassLoader loader, String modId) throws IOException {
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            try (InputStream in = url.openStream()) {
                Matcher matcher = MOD_INFO.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) if (matcher.group(1).equals(modId)) return matcher.group(2);
            }
        }
        return "0.0.0";
    }

    private static Path codeSource(Class<?> type) throws URISyntaxException {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** Every file in the class path folders or jars that hold the mod's package and this start (the stand-ins), each name once. */
    private static List<String> files(ClassLoader loader) throws IOException, URISyntaxException {
        Set<Path> roots = new LinkedHashSet<>(List.of(codeSource(Main.class)));
        for (URL url : Collections.list(loader.getResources(MOD_PACKAGE)))
            roots.add(url.getProtocol().equals("jar") ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                    : Path.of(url.toURI()).getParent().getParent());
        List<String> names = new ArrayList<>();
        for (Path root : roots) {
            try (FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
                 Stream<Path> files = Files.walk(jar == null ? root : jar.getPath("/"))) {
                Path base = jar == null ? root : jar.getPath("/");
                files.filter(Files::isRegularFile).forEach(file -> names.add(base.relativize(file).toString().replace('\\', '/')));
            }
        }
        return List.copyOf(new LinkedHashSet<>(names));
    }

    // ---- running

    private void loop(InputStream input) throws InterruptedException {
        net.minecraft.client.main.Main.attach(server, this::player);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        try {
            long next = System.nanoTime();
            running:
            while (server.m_130010_()) {
                for (String line; (line = lines.poll()) != null; ) if (!handle(line.strip())) break running;
                Runnable tick = () -> {
                    SimpleChannel.receive(Dist.DEDICATED_SERVER);
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
                    server.tickServer();
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
                };
                if (FMLEnvironment.dist == Dist.CLIENT) net.minecraft.client.main.Main.tick(tick);
                else tick.run();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                // When more than two seconds behind, the schedule silently restarts from now,
                // while the game logs a "Can't keep up!" warning.
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                else if (wait < -2_000_000_000L) next = System.nanoTime();
            }
        } finally {
            log("Stopping server");
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) server.m_6846_().m_11286_(player);
            server.m_195514_(true, true, true);
            server.m_7570_(false);
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            log("Server stopped");
        }
    }

    /** Runs one input line on the server thread; false for "stop". */
    private boolean handle(String line) {
        try {
            if (line.isEmpty()) return true;
            // Stop is matched as plain text here, while the game runs it through the command
            // dispatcher as its stop command.
            if (line.equals("stop")) return false;
            if (line.startsWith("op ")) {
                String name = line.substring(3).strip();
                ServerPlayer known = players.get(name.toLowerCase());
                server.m_6846_().op(known != null ? known.m_20148_() : uuid(name), 4);
                log("Made " + name + " a server operator");
            } else if (line.startsWith("@")) {
                int space = line.indexOf(' ');
                String name = space < 0 ? line.substring(1) : line.substring(1, space);
                String rest = space < 0 ? "" : line.substring(space + 1).strip();
                if (rest.equals("logout")) {
                    ServerPlayer player = server.m_6846_().m_11255_(name);
                    if (player == null) log(name + " is not online");
                    else {
                        server.m_6846_().m_11286_(player);
                        log(name + " left the game");
                    }
                } else if (rest.equals("respawn")) {
                    ServerPlayer player = player(name);
                    if (player.m_21224_()) server.m_6846_().m_11236_(player, false);
                    else log(name + " is not dead");
                } else if (FMLEnvironment.dist == Dist.CLIENT && net.minecraft.client.main.Main.handle(name, rest)) return true;
                else if (rest.startsWith("send ")) send(player(name), rest.substring(5).strip());
                else if (rest.equals("voice") || rest.equals("voice whisper")) Voicechat.microphone(player(name), rest.endsWith("whisper"));
                else if (PlayerActions.NAMES.contains(rest.split("\\s+")[0])) PlayerActions.run(server, player(name), rest);
                else if (!rest.isEmpty()) server.m_129892_().m_230957_(player(name).m_20203_(), rest);
                else player(name);
            } else server.m_129892_().m_230957_(server.m_129893_(), line);
        } catch (RuntimeException e) {
            System.err.println("Error running \"" + line + "\":");
            e.printStackTrace();
        }
        return true;
    }

    /** The online player of that name; on first use a player logs in (and again after logging out). */
    private ServerPlayer player(String name) {
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) return online;
        ServerPlayer player = players.computeIfAbsent(name.toLowerCase(),
                key -> new ServerPlayer(server, server.m_129783_(), uuid(name), name));
        log(name + " joined the game");
        server.m_6846_().placeNewPlayer(player);
        return player;
    }

    /** The C2S message {@code <SimpleName> <json>} (or {@code <Outer>.<SimpleName>}) as the player's client would send it. */
    private void send(ServerPlayer player, String text) {
        int space = text.indexOf(' ');
        String type = space < 0 ? text : text.substring(0, space);
        String json = space < 0 ? "{}" : text.substring(space + 1);
        for (SimpleChannel channel : SimpleChannel.channels()) {
            for (Class<?> message : channel.messageTypes()) {
                if (!(type.contains(".") ? message.getName().replace('$', '.').endsWith("." + type) : message.getSimpleName().equals(type))) continue;
                ServerPlayer earlier = SimpleChannel.clientPlayer;
                SimpleChannel.clientPlayer = player;
                try {
                    channel.sendToServer(new Gson().fromJson(complete(JsonParser.parseString(json).getAsJsonObject(), message), message));
                } finally {
                    SimpleChannel.clientPlayer = earlier;
                }
                return;
            }
        }
        throw new IllegalArgumentException("No message " + type + " on any channel");
    }

    /** A record's missing fields take their empty value ({} for a record, [] for a list, "" for a string), not null. */
    private static JsonObject complete(JsonObject json, Class<?> type) {
        if (!type.isRecord()) return json;
        for (RecordComponent component : type.getRecordComponents()) {
            String name = component.getName();
            JsonElement value = json.get(name);
            if (component.getType().isRecord())
                json.add(name, complete(value instanceof JsonObject object ? object : new JsonObject(), component.getType()));
            else if (value == null && Collection.class.isAssignableFrom(component.getType())) json.add(name, new JsonArray());
            else if (value == null && component.getType() == String.class) json.addProperty(name, "");
        }
        return json;
    }

    /** The offline-mode UUID of a name. */
    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void log(String text) {
        System.out.printf("[%tT] [Server thread/INFO] %s%n", System.currentTimeMillis(), text);
    }

    /** Writes to the console and the log file. */
    private static final class Tee extends OutputStream {
        private final OutputStream console, file;

        Tee(OutputStream console, OutputStream file) {
            this.console = console;
            this.file = file;
        }

        @Override public synchronized void write(int b) throws IOException {
            console.write(b);
            file.write(b);
        }

        @Override public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
            console.write(bytes, offset, length);
            file.write(bytes, offset, length);
        }

        @Override public synchronized void flush() throws IOException {
            console.flush();
            file.flush();
        }
    }
}
