// Stand-in for First Aid: only the members this mod calls.
package ichttt.mods.firstaid;

public class FirstAidConfig {
    public static class Server {
    }
}
