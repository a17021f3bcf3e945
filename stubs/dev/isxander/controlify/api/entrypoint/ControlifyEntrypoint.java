// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.api.entrypoint;

import dev.isxander.controlify.api.ControlifyApi;

/** Called by Controlify at start-up in a mod that offers controller support. */
public interface ControlifyEntrypoint {
    void onControlifyPreInit(PreInitContext context);

    void onControlifyInit(InitContext context);

    void onControllersDiscovered(ControlifyApi api);
}
