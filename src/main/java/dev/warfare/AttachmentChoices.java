package dev.warfare;

import java.util.stream.IntStream;

/** Which rows of an attachment table the loadout menu offers for a gun, and its paging. */
public final class AttachmentChoices {
    private AttachmentChoices() {
    }

    /** Indices into the table that fit the weapon; row 0 (factory) is always first. */
    public static int[] compatible(int weapon, String[] table) {
        return IntStream.range(0, table.length).filter(index -> LoadoutCatalog.supports(weapon, table[index])).toArray();
    }

    /** Keeps a page inside 0..pages-1; an empty list still has one page. */
    public static int clampPage(int page, int count, int perPage) {
        // This is a ceiling division: 10 entries at 4 per page give 3 pages, and 0 entries still
        // give 1.
        int pages = Math.max(1, (count + perPage - 1) / perPage);
        return Math.max(0, Math.min(page, pages - 1));
    }
}
