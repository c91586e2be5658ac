package kd.fi.bcm.business.scheme;

// A dimension of a model.
public class Dimension {
	private final String number;
	private final String name;

	public Dimension(String number, String name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}
