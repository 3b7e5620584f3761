/*
 * One action of a definition being played: which entry of it is shown and for how long. On its
 * own it is a short effect on the map (bullet hole on the lens, hit burst, dust) that switches
 * itself off when its action ends, so GameCanvas can reuse its slot; a Sprite keeps one as its
 * anim to play its current action.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {
	/** Kind set by the spawner: 11 bullet hole, 12 dust, 13 hit burst. */
	public int type;
	/** Position on the map (the point the frame is placed from). 0 for a sprite's anim. */
	public int x, y;
	/** Offset from the player when it was spawned. */
	public int offsetX, offsetY;
	/** Cleared when an action that plays once has ended. */
	public boolean active;
	/** Set once an action that plays once has shown its last entry for all its ticks. */
	public boolean finished;
	/** Entry of the action being shown, from 0. */
	public int frame;

	Enemy def;
	int action;
	/** Ticks the current entry has been shown. */
	int tick;

	/**
	 * Starts action `action` of def at its first entry.
	 */
	public Effect(Enemy def, int action) {
		this.def = def;
		start(action);
	}

	/**
	 * Restarts at the first entry of action a.
	 */
	void start(int a) {
		action = a;
		frame = 0;
		tick = 0;
		finished = false;
		active = true;
	}

	/**
	 * Advances one tick. After the last entry a looping action starts over; any other action
	 * stays on its last entry, finished and no longer active.
	 */
	public void update() {
		if (finished) {
			return;
		}
		tick++;
		int[] ticks = def.actionTicks[action];
		if (tick < ticks[frame]) {
			return;
		}
		tick = 0;
		if (frame + 1 < ticks.length) {
			frame++;
		} else if (def.loops[action]) {
			frame = 0;
		} else {
			finished = true;
			active = false;
		}
	}

	/**
	 * Draws the current entry's frame at (x + offX, y + offY).
	 */
	public void draw(Graphics g, int offX, int offY) {
		def.drawFrame(g, def.actionFrames[action][frame], x + offX, y + offY);
	}
}
