package kd.fi.bcm.business.scheme;

/**
 * A dimension of a model.
 */
public class Dimension {
	private final String name;

	public Dimension(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
