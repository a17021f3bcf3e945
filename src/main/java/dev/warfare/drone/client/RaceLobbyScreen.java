/*
 * Race lobby menu built from one RacePackets.Menu snapshot held for the screen's lifetime. Every
 * button sends a "dronerace" chat command through the client connection. Two text columns show
 * published courses and either the lobby list or, once in a lobby, that lobby's details; both
 * share one scroll offset. Clicking a line in the courses column, or in the lobby list when not in
 * a lobby, copies its first space-separated word into the matching edit box. The Ready and Reset
 * buttons' labels and enabled state are fixed from the snapshot when init runs.
 */
package dev.warfare.drone.client;

import dev.warfare.drone.CompatMath;
import dev.warfare.drone.RacePackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RaceLobbyScreen extends Screen {
	private final RacePackets.Menu state;
	private EditBox lobby;
	private EditBox course;
	private int scroll;
	public RaceLobbyScreen(RacePackets.Menu state) {
		super(Component.m_237113_("Drone racing"));
		this.state = state;
	}
	@Override
	public boolean m_7043_() {
		return false;
	}
	private void command(String arguments) {
		// Does nothing without a connection. Empty arguments send the bare "dronerace" command,
		// which is what Refresh uses.
		if (f_96541_.m_91403_() != null) {
			f_96541_.m_91403_().m_246623_(
				"dronerace" + (arguments.isEmpty() ? "" : " " + arguments));
		}
	}
	private void button(String label, int x, int y, int width, Runnable action) {
		m_142416_(Button.m_253074_(Component.m_237113_(label), pressed -> action.run())
			.m_252987_(x, y, width, 20)
			.m_253136_());
	}
	@Override
	protected void m_7856_() {
		// The layout is 348 pixels wide, centred, and anchored 112 pixels above the bottom; a
		// 400-wide screen gives left 26.
		int left = f_96543_ / 2 - 174;
		int top = f_96544_ - 112;
		lobby = m_142416_(new EditBox(f_96547_, left, top, 170, 20,
			Component.m_237113_("Lobby name")));
		lobby.m_94199_(32);
		// Falls back to "race" when the player is not in a lobby.
		lobby.m_94144_(state.current().isEmpty() ? "race" : state.current());
		course = m_142416_(new EditBox(f_96547_, left + 178, top, 170, 20,
			Component.m_237113_("Course name")));
		course.m_94199_(32);
		if (!state.courses().isEmpty()) {
			course.m_94144_(state.courses().split(" ")[0]);
		}
		button("Create lobby", left, top + 25, 113,
			() -> command("create " + lobby.m_94155_() + " " + course.m_94155_()));
		button("Join lobby", left + 117, top + 25, 113, () -> command("join " + lobby.m_94155_()));
		button("Refresh", left + 234, top + 25, 114, () -> command(""));
		Button ready = Button.m_253074_(Component.m_237113_(state.ready() ? "Unready" : "Ready"),
			pressed -> command(state.ready() ? "unready" : "ready"))
			.m_252987_(left, top + 50, 113, 20)
			.m_253136_();
		// Ready is clickable only inside a lobby, and Reset only for the host.
		ready.f_93623_ = !state.current().isEmpty();
		m_142416_(ready);
		Button reset = Button.m_253074_(Component.m_237113_("Reset race"), pressed -> command("reset"))
			.m_252987_(left + 117, top + 50, 113, 20)
			.m_253136_();
		reset.f_93623_ = state.host();
		m_142416_(reset);
		button("Leave lobby", left + 234, top + 50, 114, () -> command("leave"));
		button("Close & fly", left, top + 75, 348, this::m_7379_);
	}
	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		int left = f_96543_ / 2 - 174;
		int row = 57;
		if (button == 0 && mouseY >= row && mouseY < f_96544_ - 137) {
			// Rows start at y 57 and are 11 pixels tall, offset by the shared scroll; at scroll 0,
			// y 80 gives (80-57)/11 = 2, the third line.
			int index = scroll + (int) ((mouseY - row) / 11.0);
			if (mouseX >= left && mouseX < left + 168 && !state.courses().isEmpty()) {
				String[] lines = state.courses().split("\n");
				if (index < lines.length) {
					course.m_94144_(lines[index].split(" ")[0]);
					return true;
				}
			}
			// The lobby list is clickable only outside a lobby; details shown while inside a lobby
			// ignore clicks.
			if (mouseX >= left + 178 && mouseX < left + 346 && state.current().isEmpty()
					&& !state.lobbies().isEmpty()) {
				String[] lines = state.lobbies().split("\n");
				if (index < lines.length) {
					lobby.m_94144_(lines[index].split(" ")[0]);
					return true;
				}
			}
		}
		return super.m_6375_(mouseX, mouseY, button);
	}
	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// One offset scrolls both columns, so the limit comes from the longer column.
		int totalLines = Math.max(
			state.courses().split("\n").length,
			(state.current().isEmpty() ? state.lobbies() : state.details()).split("\n").length);
		int visible = Math.max(1, (f_96544_ - 184) / 11);
		// Each wheel notch moves three lines, upward for positive delta. With height 300,
		// (300-184)/11 = 10 visible lines, so 25 lines give a maximum offset of 15.
		scroll = CompatMath.clamp(scroll - (int) Math.signum(delta) * 3, 0, Math.max(0, totalLines - visible));
		return true;
	}
	private void lines(GuiGraphics graphics, String text, int x, int y, int bottom) {
		// Empty text shows "None yet". Lines are drawn from the scroll offset until the bottom
		// bound, each trimmed by the font to 168 pixels.
		String[] lines = text.isEmpty() ? new String[] {"None yet"} : text.split("\n");
		for (int index = scroll; index < lines.length && y < bottom; index++, y += 11) {
			graphics.m_280488_(f_96547_, f_96547_.m_92834_(lines[index], 168), x, y, 0xFFBCD6E0);
		}
	}
	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float tick) {
		m_280273_(graphics);
		int left = f_96543_ / 2 - 174;
		graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFFFF);
		graphics.m_280137_(f_96547_,
			"Ready up, fly into START. J: ready   K: host starts   L: leave",
			f_96543_ / 2, 25, 0xFFFFCF74);
		graphics.m_280488_(f_96547_, "Published courses", left, 43, 0xFF65CFFF);
		graphics.m_280488_(f_96547_,
			state.current().isEmpty() ? "Lobbies (scroll)" : state.current() + " (scroll)",
			left + 178, 43, 0xFF56E891);
		lines(graphics, state.courses(), left, 57, f_96544_ - 137);
		lines(graphics, state.current().isEmpty() ? state.lobbies() : state.details(),
			left + 178, 57, f_96544_ - 137);
		graphics.m_280488_(f_96547_, "Lobby name", left, f_96544_ - 124, 0xFFBCD6E0);
		graphics.m_280488_(f_96547_, "Course name", left + 178, f_96544_ - 124, 0xFFBCD6E0);
		// The widgets draw last, on top of the text.
		super.m_88315_(graphics, mouseX, mouseY, tick);
	}
}
