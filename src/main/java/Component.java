/**
 * Abstract base whose public enabled flag starts true for every instance.
 */
public abstract class Component {
	public boolean enabled = true;
}
