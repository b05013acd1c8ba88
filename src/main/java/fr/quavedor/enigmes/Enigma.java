/*
 * Holds one puzzle; equals compares ids only, so list searches match any object sharing that id.
 */
package fr.quavedor.enigmes;

public class Enigma {
	long id;
	public String title;
	public String enigma;
	public String solution;
	public String difficulty;

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o != null && o instanceof Enigma) {
			isEqual = id == ((Enigma) o).id;
		}
		return isEqual;
	}
}
