// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client;

import java.io.File;
import com.mojang.blaze3d.platform.Window;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/** The client: no window and no rendering; it holds the screen, player, level and the client services and prints each screen it opens. */
public class Minecraft implements Executor {
    /**
     * This stub builds the client on the first call; the game's getter only returns the instance
     * its constructor stored.
     */
    private static Minecraft instance;

    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;
    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final MouseHandler f_91067_ = new MouseHandler(this);
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final File f_91069_ = new File(".");
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final ToastComponent toasts = new ToastComponent();
    private final TextureManager textures = new TextureManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ModelManager models = new ModelManager();
    private final EntityRenderDispatcher dispatcher = new EntityRenderDispatcher();
    private final RenderBuffers buffers = new RenderBuffers();
    private final ResourceManager resources = new ResourceManager() {};
    private Entity cameraEntity;

    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * Opens a screen: with none given, the title screen when no level is loaded or the death screen when the
     * player is dead. Forge's opening event may replace or cancel it; the old screen is closed, the new one initialised.
     */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        else if (screen == null && f_91074_ != null && f_91074_.m_21224_()) screen = new DeathScreen(null, false);
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (old != null && old != screen) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        // Printing each opened screen with its labels is an addition of this stub that the game
        // does not make.
        if (screen != null && f_91080_ == screen) net.minecraft.client.main.Main.print("screen " + screen.getClass().getSimpleName() + " " + screen.labels());
    }

    public Window m_91268_() { return window; }
    public SoundManager m_91106_() { return soundManager; }
    public MusicManager m_91397_() { return musicManager; }
    public ToastComponent m_91300_() { return toasts; }
    public TextureManager m_91097_() { return textures; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public ModelManager m_91304_() { return models; }
    public EntityRenderDispatcher m_91290_() { return dispatcher; }
    public RenderBuffers m_91269_() { return buffers; }
    public ResourceManager m_91098_() { return resources; }
    public ClientPacketListener m_91403_() { return f_91074_ == null ? null : f_91074_.f_108617_; }

    public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }
    public void m_91118_(Entity entity) { cameraEntity = entity; }

    /**
     * These return fixed values and m_91395_ does nothing, whatever the client's state.
     */
    public boolean m_91302_() { return true; }
    public boolean m_91104_() { return false; }
    public float m_91296_() { return 0.0F; }
    public void m_91395_() {}

    /** Runs the task at once; an error it throws is printed and the caller goes on. */
    @Override public void execute(Runnable task) {
        // Runs on the caller's thread at once and prints errors instead of rethrowing, where the
        // game queues the task for its own thread.
        try {
            task.run();
        } catch (RuntimeException | LinkageError e) {
            StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
            net.minecraft.client.main.Main.print("error " + e + (at == null ? "" : " at " + at));
        }
    }
}
