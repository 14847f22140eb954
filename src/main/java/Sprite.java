/**
 * Base of the animated units: the animation state and the ticks spent on the current frame
 * (-1 once a one-shot animation has ended).
 */
public class Sprite {
	protected int state;
	protected int ticks;
}
