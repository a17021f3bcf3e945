// Stand-in for MCSP: only the members this mod calls.
package tech.mcsp.mcsp.entity;

public class Tos1aEntity {
}
