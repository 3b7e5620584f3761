/*
 * An actor of the battlefield or the scope view: the player's crosshair or lens, soldiers,
 * hostages, the escort, props, the sandbag cover and the place markers. It holds its kind, its
 * position, the AI state GameCanvas keeps on it and the action it plays (anim, from its Enemy
 * definition). (x, y) is the point its frames and hit zones are placed from (a figure's feet) and
 * the centre of its width x height collision box.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	// Action numbers: indices into the actions of the definition the sprite was made from. Every
	// action but 0 of a file has a name here.

	/** e0.sprite and e1.sprite (rifleman, types 5 and 6). Looping: stand or walk. */
	public static final int IDLE = 0;
	/** Looping walk. */
	public static final int WALK = 1;
	/** Looping walk the other way (direction 3). */
	public static final int WALK_BACK = 2;
	/** Shot from the patrol, once. */
	public static final int SHOOT = 3;
	/** Hurt, once; then back to patrol or on to DIE. */
	public static final int HURT = 4;
	/** Death, once; the sprite is then switched off. */
	public static final int DIE = 5;
	/** Hurt, once, in the cycle that ends in FALL. */
	public static final int HIT = 6;
	/** Death, once, after HIT. */
	public static final int FALL = 7;
	/** Looping aim, standing. */
	public static final int AIM = 8;
	/** Shot from AIM or AIM_WALK, once. */
	public static final int FIRE = 9;
	/** Looping walk with the rifle up. */
	public static final int AIM_WALK = 10;
	/** Looping aim, kneeling. */
	public static final int CROUCH_AIM = 11;
	/** Shot from CROUCH_AIM, once. */
	public static final int CROUCH_FIRE = 12;
	/** Looping rest, sitting. */
	public static final int REST = 13;
	/** Looping look-out. */
	public static final int LOOK = 14;
	/** Looping stand, facing the player. */
	public static final int STAND = 15;
	/** Looping alert stand. */
	public static final int ALERT = 16;
	/** Looping duck behind cover. */
	public static final int DUCK = 17;
	/** Looping stand once back at the spawn point. */
	public static final int ARRIVE = 18;
	/** Looping ready stance after SHOOT. */
	public static final int READY = 19;

	/** tzb1.sprite (type 22): 0 walk (looping); hurt, death and shot play once. */
	public static final int ANIM_MINION_HURT = 1;
	public static final int ANIM_MINION_DIE = 2;
	public static final int ANIM_MINION_ATTACK = 3;

	/** dz.sprite (type 23): 0 stand and 1 walk loop; attack (two entries), hurt, death and stun
	 * play once, and the death pose is held. */
	public static final int ANIM_CHIEF_WALK = 1, ANIM_CHIEF_ATTACK = 2, ANIM_CHIEF_HURT = 3,
			ANIM_CHIEF_DIE = 4, ANIM_CHIEF_STUN = 5;

	/** tzbs.sprite (type 21): 0 stand (looping), 1 shot (once). */
	public static final int ANIM_TURRET_FIRE = 1;

	/** e0s.sprite (type 3) and e1s.sprite (type 4, which has 0 and ANIM_SHOOT only): 0 stand;
	 * the shot plays once, the others loop. */
	public static final int ANIM_SHOOT = 1, ANIM_LOOK = 2, ANIM_PACE_RIGHT = 3, ANIM_PACE_LEFT = 4;
	/** Starting action of type 3; its AI replaces it on its first tick. */
	public static final int STATE_GUARD = 0;

	/** qrz.sprite (type 7, the escort): 0 walk right; all loop. */
	public static final int ANIM_ESCORT_HIDE = 1, ANIM_ESCORT_RUN = 2, ANIM_ESCORT_HIDE_BACK = 3,
			ANIM_ESCORT_RUN_BACK = 4, ANIM_ESCORT_WALK = 5;

	/**
	 * Set to 3 by each player step on the battlefield and counted down without input; nothing here
	 * reads it.
	 */
	public static int moveDelay = 0;

	/** Kind, the index of the definition slot it was made from; 28 for a marker. */
	public int type;
	public int x, y;
	/** The player's position on the screen, kept in step with x, y by movePlayer. */
	public int screenX, screenY;
	/** Collision box, centred on (x, y). */
	public int width, height;
	/** Pixels per step. */
	public int speedX, speedY;
	/** 0 up, 1 down, 2 left, 3 right. */
	public int direction;
	/** Spawn serial; isSpaceFree skips the sprite with the mover's index. */
	public int index;
	/** Updated, drawn and hit only while set. */
	public boolean active = true;
	/** Spawn point. */
	public int originX, originY;
	public int hp, maxHealth;
	/** AI state kept by GameCanvas: hit by a shot, shot in progress, behaviour roll. */
	public boolean hit, firing;
	public int mood;
	/** The action being played; change it with setAction. */
	public int action;
	/** Plays the current action. */
	public Effect anim;
	/** 1 draws overlay in place of the player. */
	public byte mode;
	/** The player's skin, set from GameCanvas when the player is built. */
	public byte skin;
	/** Drawn in place of the player when mode is 1; it is the sprite's own anim. */
	public Effect overlay;

	/**
	 * A sprite of kind type made from def: its box, hp and speed, playing action 0.
	 */
	public Sprite(int type, Enemy def) {
		this.type = type;
		width = def.width;
		height = def.height;
		hp = def.hp;
		maxHealth = def.hp;
		speedX = def.speedX;
		speedY = def.speedY;
		anim = new Effect(def, 0);
		overlay = anim;
	}

	/**
	 * A place marker: no definition, so it draws nothing, has an empty box and is never hit.
	 * spawnMarker sets its kind to 28 afterwards.
	 */
	public Sprite(int id) {
		type = id;
	}

	/**
	 * Plays action a from its first entry, unless it is already the current action.
	 */
	public void setAction(int a) {
		if (a == action) {
			return;
		}
		action = a;
		if (anim != null) {
			anim.start(a);
		}
	}

	/**
	 * Shows entry f of the current action, timed from now.
	 */
	public void setFrame(int f) {
		if (anim != null) {
			anim.start(action);
			anim.frame = f;
		}
	}

	public void face(byte d) {
		direction = d;
	}

	/**
	 * Advances the current action one tick.
	 */
	public void update() {
		if (anim != null) {
			anim.update();
		}
	}

	/**
	 * Draws the current frame with the sprite's point at (x + offX, y + offY).
	 */
	public void draw(Graphics g, int offX, int offY) {
		if (anim != null) {
			anim.draw(g, x + offX, y + offY);
		}
	}

	/**
	 * Draws the current frame with the sprite's point at the screen point (sx, sy).
	 */
	public void drawAim(Graphics g, int sx, int sy) {
		if (anim != null) {
			anim.draw(g, sx, sy);
		}
	}

	/**
	 * Whether (px, py) lies in the collision box.
	 */
	public boolean contains(int px, int py) {
		int left = x - (width >> 1);
		int top = y - (height >> 1);
		return px >= left && px < left + width && py >= top && py < top + height;
	}

	/**
	 * Whether the map point (px, py) lies in hit zone `zone` (0 critical, 1 body) of the frame
	 * shown now. Never while the sprite is off.
	 */
	public boolean hits(int px, int py, int zone) {
		if (!active || anim == null) {
			return false;
		}
		return anim.def.inZone(anim.def.actionFrames[action][anim.frame], zone, px - x, py - y);
	}

	/**
	 * One step of speedX or speedY in direction d.
	 */
	public void move(int d) {
		shift(d, speedX, speedY);
	}

	/**
	 * One step of speedX or speedY in direction d, moving the screen position with the map one
	 * but keeping it inside the screen rectangle (l, t)-(r, b): a step that would leave it is
	 * shortened to end at the edge.
	 */
	public void moveInBounds(int d, int l, int t, int r, int b) {
		int oldX = x;
		int oldY = y;
		move(d);
		int sx = clamp(screenX + x - oldX, l, r - 1);
		int sy = clamp(screenY + y - oldY, t, b - 1);
		x = oldX + sx - screenX;
		y = oldY + sy - screenY;
		screenX = sx;
		screenY = sy;
	}

	/**
	 * One step in the current direction.
	 */
	public void moveForward() {
		move(direction);
	}

	/**
	 * One 1-px step: pacing on the spot or idle drifting.
	 */
	public void pace(int d) {
		shift(d, 1, 1);
	}

	/**
	 * Two steps at once.
	 */
	public void run(int d) {
		shift(d, speedX << 1, speedY << 1);
	}

	private void shift(int d, int dx, int dy) {
		switch (d) {
		case 0:
			y -= dy;
			break;
		case 1:
			y += dy;
			break;
		case 2:
			x -= dx;
			break;
		case 3:
			x += dx;
			break;
		}
	}

	private static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}
}
