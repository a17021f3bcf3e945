/*
 * Builds a two-column screen: left cards start EquipmentControls.medical for the three firstaid
 * supplies, right cards select hotbar slots 2 to 4, and the bottom cards swap weapons or close.
 * m_7856_ and m_88315_ recompute the same layout numbers from the screen size, so the backdrop and
 * cards stay aligned; a change to one must be copied to the other. Card labels and counts are read
 * from the inventory when m_7856_ runs.
 */
package dev.warfare.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Menu for medical supplies, equipment slots and swapping weapons. */
final class EquipmentMenu extends Screen {
    EquipmentMenu() { super(Component.m_237113_("Field equipment")); }

    /**
     * Capped at 440 but shrinks to leave an 8px margin on each side of narrow screens.
     */
    private int panelWidth() { return Math.min(440, f_96543_ - 16); }

    @Override
    protected void m_7856_() {
        int panel = panelWidth();
        int left = (f_96543_ - panel) / 2;
        // Centres a block 210px tall vertically, never placing it above y = 8.
        int top = Math.max(8, (f_96544_ - 210) / 2);
        int half = panel / 2 - 3;
        String[] medical = {"bandage", "plaster", "morphine"};
        String[] labels = {"Bandage", "Plaster", "Morphine"};
        for (int i = 0; i < medical.length; i++) {
            String type = medical[i];
            int slot = EquipmentControls.slot(type);
            int amount = EquipmentControls.count(type);
            ItemStack item = slot < 0 ? ItemStack.f_41583_ : f_96541_.f_91074_.m_150109_().m_8020_(slot);
            m_142416_(new Ui.Card(left, top + 29 + i * 47, half, 44, labels[i] + " ×" + amount,
                    i == 2 ? "Suppress injury penalties" : "Choose a body part", item, false, amount > 0, () -> {
                        f_96541_.m_91152_(null);
                        EquipmentControls.medical(type);
                    }));
            // Row i maps to hotbar slot i + 2, so the rows pick slots 2, 3 and 4; the labels
            // number them from 1.
            int gear = i + 2;
            ItemStack equipment = f_96541_.f_91074_.m_150109_().m_8020_(gear);
            m_142416_(new Ui.Card(left + panel / 2 + 3, top + 29 + i * 47, half, 44,
                    equipment.m_41619_() ? "Empty slot" : equipment.m_41786_().getString() + " ×" + equipment.m_41613_(),
                    i == 0 ? "Melee / hotbar 3" : "Equipment / hotbar " + (gear + 1), equipment, false,
                    !equipment.m_41619_(), () -> {
                        // Cancelling first stops a pending medical restore from switching away
                        // from the chosen gear slot.
                        EquipmentControls.cancel();
                        EquipmentControls.select(gear);
                        f_96541_.m_91152_(null);
                    }));
        }
        m_142416_(new Ui.Card(left, top + 176, half, 27, "Swap weapons", "", ItemStack.f_41583_, false, true, () -> {
            f_96541_.m_91152_(null);
            EquipmentControls.swap();
        }));
        m_142416_(new Ui.Card(left + panel / 2 + 3, top + 176, half, 27, "Close", "", ItemStack.f_41583_, false, true, this::m_7379_));
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int panel = panelWidth();
        int left = (f_96543_ - panel) / 2;
        int top = Math.max(8, (f_96544_ - 210) / 2);
        gfx.m_280509_(left - 6, top - 6, left + panel + 6, top + 210, 0xd00b151e);
        Ui.text(gfx, "FIELD EQUIPMENT", left, top, 0xffeeeede);
        Ui.text(gfx, "Medical / equipment / melee", left, top + 13, 0xff9da395);
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_7043_() { return false; }
}
