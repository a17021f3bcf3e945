package dev.warfare;

/** Practice target variants, in the order the renderer draws them; items are warfare:target_<id>. */
final class PracticeTargetPolicy {
    /**
     * Order matters: the saved and synced variant is an index into this array.
     */
    static final String[] IDS = {"paper", "silhouette", "gong", "dummy"};

    private PracticeTargetPolicy() {
    }
}
