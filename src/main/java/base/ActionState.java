/*
 * Holds the movement and animation state of one piece on a GameBoard. It tracks a speed that eases
 * toward a target set by setLevel, a recovery sequence, short air and hold timers, and landing or
 * fall flags. update runs once per tick: it first applies deferred land or fall requests, then
 * either advances recovery or steps speed toward its target. checkSignal turns a finished boosted
 * move into a pending result of 1 or -1, which takeResult hands out once. getSpriteIndex and
 * getFrameIndex map the state to drawing indices.
 */
package base;

public class ActionState {

	public int type;
	private int delay = 0;
	private boolean ranged;
	public int speed = 0;
	private int targetSpeed = 0;
	public boolean changed = false;
	public boolean recovering = false;
	public boolean jumped = false;
	private int frame = 0;
	private int baseRate = 6;
	public int boost = 0;
	private int level = 0;
	public boolean landing = false;
	public boolean landed = false;
	private boolean pendingLand = false;
	private boolean pendingFall = false;
	public boolean pendingCheck = false;
	public int phase = 0;
	private int recoverTimer = 0;
	private int recoverOffset = 0;
	private int airTimer = 0;
	private int holdTimer = 0;
	private int tick = 0;
	private GameBoard owner;
	public int pendingResult = 0;

	public ActionState(GameBoard owner, int type, int level) {
		this.owner = owner;
		this.type = type;
		ranged = type == 1 || type == 2;
		this.level = level;

		// The level maps to a speed: 2 gives 0, 1 gives 20 and anything else gives 100. The target
		// starts equal to it, so no easing happens at first.
		if (this.level == 2)
			speed = 0;
		else if (this.level == 1)
			speed = 20;
		else
			speed = 100;

		targetSpeed = speed;
	}

	public void update() {
		// Land and fall requests from setLevel wait here until recovery ends, so they never cut
		// into the recovery sequence.
		if (!recovering && pendingLand) {
			pendingLand = false;
			landing = true;
		}

		if (!recovering && pendingFall) {
			pendingFall = false;
			landed = true;
		}

		// tick cycles 0 to 3, and getFrameIndex uses tick / 2 to alternate two landing frames.
		tick++;

		if (tick == 4)
			tick = 0;

		// While landing or landed, the timers, recovery and speed all stay frozen until reset
		// clears the flags.
		if (landing || landed)
			return;

		if (airTimer > 0) {
			airTimer--;

			if (airTimer == 0)
				frame = 0;
		}

		if (holdTimer > 0) {
			holdTimer--;

			if (holdTimer == 0)
				frame = 0;
		}

		if (recovering) {
			// Recovery advances only while no boost is active, and it pauses at 70 or above while
			// a check is pending. Phase 1 is shown while the timer is in 71 to 80.
			if (boost == 0 && !(pendingCheck && recoverTimer >= 70)) {
				recoverTimer = GameBoard.clampStep(recoverTimer, 100, 10);
				recoverOffset = -GameBoard.bonusFor(30, recoverTimer);

				if (recoverTimer > 70 && recoverTimer <= 80)
					phase = 1;
				else
					phase = 0;
			}

			if (recoverTimer == 100) {
				recovering = false;
				recoverOffset = 0;
				recoverTimer = 0;
				frame = 0;
				phase = 0;

				// A piece that recovers from a full stop is sent toward speed 20.
				if (speed == 0)
					setLevel(1, false);
			}

			return;
		}

		// The step allowed per tick is baseRate plus boost, so a boost speeds up the change.
		speed = GameBoard.clampStep(speed, targetSpeed, baseRate + boost);

		if (targetSpeed == speed) {
			changed = false;
			speed = targetSpeed;

			// Reaching the target after a boosted move starts recovery and arms checkSignal.
			if (boost != 0) {
				boost = 0;
				recovering = true;
				pendingCheck = true;
			}
		}
	}

	public int takeResult() {
		if (pendingResult != 0) {
			int result = pendingResult;
			pendingResult = 0;
			return result;
		}

		return 0;
	}

	public void checkSignal() {
		// Only a boosted move that has just ended yields a result: speed 100 gives 1, and anything
		// else gives -1. The flag is cleared either way, which also lets a paused recovery
		// continue past 70.
		if (pendingCheck) {
			if (speed == 100)
				pendingResult = 1;
			else
				pendingResult = -1;

			boost = 0;
		}

		pendingCheck = false;
	}

	public void reset() {
		landing = false;
		landed = false;
		airTimer = 0;
		frame = 0;
	}

	public void setLevel(int level, boolean instant) {
		setLevel(level, instant, -1);
	}

	/**
	 * Levels 0 to 2 change the speed, and unless instant, a request equal to the current speed is
	 * ignored. Level 9 sets an arbitrary target, 7 and 8 queue landing and falling, 4 sets phase 1
	 * only during recovery, and 10 marks a jump and stops.
	 */
	public void setLevel(int level, boolean instant, int target) {
		int nextSpeed = -1;

		if (level == 2)
			nextSpeed = 0;
		else if (level == 1)
			nextSpeed = 20;
		else if (level == 0)
			nextSpeed = 100;

		if (nextSpeed != -1) {
			if (instant) {
				targetSpeed = nextSpeed;
				speed = nextSpeed;
			} else if (nextSpeed != speed) {
				targetSpeed = nextSpeed;
				changed = true;
			}
		}

		if (level == 9) {
			targetSpeed = target;
			changed = true;
		}

		if (level == 7)
			pendingLand = true;

		if (level == 8)
			pendingFall = true;

		if (level == 4) {
			if (!recovering)
				return;

			phase = 1;
		}

		if (level == 10) {
			System.out.println("\u041f\u0440\u044b\u0433\u0430\u044e");
			jumped = true;
			return;
		}

		// The level is recorded, and 3, 5 or 6 started, only when no speed change, recovery or air
		// timer is running; the 5 and 6 timers last two updates.
		if (!(changed || recovering || airTimer != 0)) {
			this.level = level;

			if (this.level == 3)
				recovering = true;
			else if (this.level == 5)
				airTimer = 2;
			else if (level == 6)
				holdTimer = 2;
		}
	}

	public int[] getState() {
		return new int[] { type, speed, recoverOffset };
	}

	public int getSpriteIndex() {
		// Returns -1 for speed 0 or an unknown type; types 2 and 3 list their faster index first.
		if (type == 0 && speed == 20)
			return 2;
		if (type == 0 && speed == 100)
			return 3;
		if (type == 1 && speed == 20)
			return 4;
		if (type == 1 && speed == 100)
			return 5;
		if (type == 2 && speed == 20)
			return 7;
		if (type == 2 && speed == 100)
			return 6;
		if (type == 3 && speed == 20)
			return 9;
		if (type == 3 && speed == 100)
			return 8;

		return -1;
	}

	public int getFrameIndex() {
		// Types 2 and 3 use a second bank 12 frames on. While changing, frame cycles 0, 1, 2;
		// recovery or a jump shows 4 or 5 by phase; landing shows 7 or 8 and landed shows 9 or 10
		// from tick. For example, type 2 landing at tick 3 gives 12+8+1=21.
		int offset = 0;

		if (type == 2 || type == 3)
			offset = 12;

		if (holdTimer != 0)
			frame = 6;
		else if (changed) {
			frame++;

			if (frame == 3)
				frame = 0;
		} else if (recovering || jumped)
			frame = 4 + phase;
		else if (airTimer != 0)
			frame = 3;

		if (landing)
			frame = 7 + tick / 2;
		else if (landed)
			frame = 9 + tick / 2;

		return offset + frame + 1;
	}
}
