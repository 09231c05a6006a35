/*
 * Drives one side's move animation between two poses. Slot 0 of types, subtypes and params holds
 * the previous pose and slot 1 the target, with progress running to 100 between them. advance runs
 * each tick; when a move completes, it asks the GameBoard to act on checkers and gets the next
 * move array, whose indices 0 to 3 feed setState and whose index 11 sets step. trigger starts a
 * switch that, past progress 90, asks choosePlan for a plan and an opposing reply. When the target
 * param is 0 at full progress, the turn scores, finishes once and calls endTurn.
 */
package base;

public class Turn {

	public int[] types = new int[2];
	public int[] subtypes = new int[2];
	private int[] params = new int[2];
	private int scale = 0;
	private boolean pendingSwitch = false;
	private GameBoard controller;
	public boolean finished = false;
	private int side;
	public boolean active = false;
	private int cycle = 0;
	private int step = 6;
	public int progress = 0;
	private int score = 0;
	private boolean done = false;
	public int[] pending = null;
	public int[] nextParams = null;
	public boolean canStart = true;
	public boolean valid = true;

	public Turn(GameBoard controller, int side) {
		this.controller = controller;
		this.side = side;

		if (side == 0)
			setState(1, 0, -15, 100, true);
		else
			setState(2, 0, -15, 100, true);
	}

	public void advance() {
		if (done)
			return;

		// progress moves toward 100 by step per advance.
		progress = GameBoard.clampStep(progress, 100, step);

		if (!canStart && progress == 100 && pending != null) {
			// Index 8 of the pending array selects which checker calls to make, using indices 9
			// and 10 as their arguments.
			if (pending[8] == 1 || pending[8] == 10) {
				controller.highlightChecker(pending[9]);
				controller.activateChecker(pending[10]);
			} else if (pending[8] == 2 || pending[8] == 3 || pending[8] == 11)
				controller.finishChecker(pending[9]);
			else if (pending[8] == 8 || pending[8] == 9 || pending[8] == 7)
				controller.highlightChecker(pending[9]);

			// midGame is a one-shot flag: it is cleared here, and the next move then comes from
			// decideMove instead of choosePlan.
			if (controller.midGame) {
				controller.midGame = false;
				controller.highlightChecker(pending[9]);
				pending = controller.decideMove(pending, getGroup());
			} else
				pending = controller.choosePlan(pending[8], side, pending);

			// Copies slot 1 into slot 0 before setState, so the finished pose becomes the start of
			// the next one.
			saveHistory();

			if (pending != null) {
				step = pending[11];
				setState(pending[0], pending[1], pending[2], pending[3],
						false);
			}
		}

		// cycle counts 0 to 7 while the turn is active.
		if (active) {
			cycle++;

			if (cycle == 8)
				cycle = 0;
		}

		if (pendingSwitch) {
			active = true;

			// The plan request waits until the triggered move is over 90 percent done. A null plan
			// marks the turn invalid, so no score is given.
			if (progress > 90) {
				canStart = false;
				pendingSwitch = false;
				nextParams = controller.choosePlan(4, side, null);
				pending = controller.choosePlan(6, 1 - side, nextParams);

				if (nextParams != null) {
					if (side == 0)
						setState(1, 0, -60, 1, true);
					else
						setState(2, 0, -60, 1, true);

					step = nextParams[11];
					setState(nextParams[0], nextParams[1], nextParams[2],
							nextParams[3], false);
				} else
					valid = false;
			}
		}

		if (params[1] == 0 && progress == 100) {
			if (valid) {
				// Score moves by a layout value, down for group 0 and up for group 1; next then
				// picks the following side from the final type and subtype.
				if (getGroup() == 0)
					score -= GameScreen.layoutTable[49][GameScreen.screenMode];
				else
					score += GameScreen.layoutTable[49][GameScreen.screenMode];
			}

			active = false;
			controller.shownMessage = -1;
			finished = true;
			done = true;
			int next = types[1] == 0 || types[1] == 1 ? 1 : 0;

			if (subtypes[1] == 0 && valid)
				next = 1 - next;

			controller.endTurn(next);
		}
	}

	private void saveHistory() {
		types[0] = types[1];
		subtypes[0] = subtypes[1];
		params[0] = params[1];
	}

	public void setState(int type, int subtype, int param, int newScale,
			boolean instant) {
		types[1] = type;
		subtypes[1] = subtype;
		params[0] = params[1];
		// params are scaled by a layout percentage; for example, -15 with a table value of 200
		// gives -30. instant fills both slots at full progress, and otherwise progress restarts at
		// 0.
		params[1] = param * GameScreen.layoutTable[51][GameScreen.screenMode]
				/ 100;
		this.scale = newScale;

		if (instant) {
			types[0] = type;
			subtypes[0] = subtype;
			params[0] = param * GameScreen.layoutTable[51][GameScreen.screenMode]
					/ 100;
			progress = 100;
		} else
			progress = 0;
	}

	public int getGroup() {
		if (types[1] == 2 || types[1] == 3)
			return 1;

		return 0;
	}

	public int getTransition() {
		// Poses of types 2 or 3 give 1 and types 0 or 1 give 0. A move between groups gives 1 only
		// while canStart is false and the 2-or-3 pose holds the dominant half of progress.
		if (types[0] == 0 && types[1] == 1 || types[0] == 1 && types[1] == 0)
			return 0;

		if (types[0] == 2 && types[1] == 3 || types[0] == 3 && types[1] == 2)
			return 1;

		if ((types[0] == 0 || types[0] == 1)
				&& (types[1] == 2 || types[1] == 3) && progress >= 50
				&& !canStart)
			return 1;

		if ((types[0] == 2 || types[0] == 3)
				&& (types[1] == 1 || types[1] == 0) && progress < 50
				&& !canStart)
			return 1;

		if (types[0] == types[1]) {
			if (types[0] == 0 || types[0] == 1)
				return 0;

			return 1;
		}

		return 0;
	}

	public boolean isGrounded() {
		// Uses the target type once progress passes half way; only types 0 and 2 count as
		// grounded.
		int kind = types[0];

		if (types[0] != types[1] && progress > 50)
			kind = types[1];

		if (kind == 0 || kind == 2)
			return true;

		return false;
	}

	public void trigger() {
		if (side == 0)
			setState(1, 0, 0, 100, false);
		else
			setState(2, 0, 0, 100, false);

		pendingSwitch = true;
	}

	public int getCycle() {
		return cycle;
	}

	public int[] getSnapshot() {
		// loss comes from progress through GameBoard.bonusFor and is scaled by scale percent; a
		// zero scale is first raised to 1.
		if (scale == 0)
			scale = 1;

		int loss = -GameBoard.bonusFor(100, progress) * scale / 100;
		return new int[] { types[0], subtypes[0], types[1], subtypes[1],
				progress, params[0], params[1], loss, score };
	}
}
