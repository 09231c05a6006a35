/*
 * Counter record whose tick moves limit back up toward 11, first by 6 and then by 5 per tick,
 * while adding the same steps to elapsed. It also applies any queued action, where 2 subtracts
 * amount from value and 3 adds it, and then resets action to -1.
 */
package base;

public class Cooldown {

	public int startValue;
	public int value;
	public int limit = 11;
	public int wait = 0;
	public boolean ready = false;
	public int action = -1;
	public int amount;
	public int duration = 0;
	public int elapsed = 0;
	public int repeats = 0;
	public int offset = 0;
	public int count = 3;
	private int[] steps = { 6, 5 };
	private int stepIndex = 0;
	public int flag = 0;
	public int mode = 0;

	public Cooldown(int startValue, int value, int duration) {
		this.startValue = startValue;
		this.value = value;
		this.duration = duration;
	}

	public void tick() {
		if (repeats > 1)
			repeats--;

		if (limit < 11) {
			limit += steps[stepIndex];
			elapsed += steps[stepIndex];
			stepIndex = 1;
		} else
			elapsed = 0;

		if (action != -1) {
			// ready is true only when the queued amount is zero.
			ready = amount == 0;

			if (ready)
				wait = 0;

			if (action == 2)
				value -= amount;
			else if (action == 3)
				value += amount;

			action = -1;
		}
	}

	public int[] getPending() {
		return new int[] { action, amount };
	}
}
