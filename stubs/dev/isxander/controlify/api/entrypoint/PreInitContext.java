// Stand-in for Controlify: only the members this mod calls.
package dev.isxander.controlify.api.entrypoint;

public interface PreInitContext {
}
