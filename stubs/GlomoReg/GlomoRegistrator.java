/*
 * Stand-in for the GlomoReg SMS registration SDK (a billing service that cannot be had here).
 * It checks the MIDlet's own JAD entries for real and always answers "not registered" (unpaid).
 */
package GlomoReg;

import javax.microedition.midlet.MIDlet;

public class GlomoRegistrator {
	public GlomoRegistrator(MIDlet midlet) {
	}

	/** Returns "" when the MIDlet-1 .. MIDlet-n properties are exactly the tags, else why not. */
	public static String CheckMidletsSecutiry(MIDlet midlet, String[] tags) {
		int n = 0;
		for (String value; (value = midlet.getAppProperty("MIDlet-" + (n + 1))) != null; n++) {
			if (n >= tags.length) {
				return "unexpected MIDlet-" + (n + 1);
			}
			if (!tags[n].equals(value.trim())) {
				return "MIDlet-" + (n + 1) + " does not match";
			}
		}
		return n == tags.length ? "" : "MIDlet-" + (n + 1) + " missing";
	}

	/** No purchase can be made through this stand-in. */
	public boolean isRegistered() {
		return false;
	}

	/** Days of demo use; the stand-in keeps no demo clock. */
	public int getDemoModeElapsed() {
		return 0;
	}

}
