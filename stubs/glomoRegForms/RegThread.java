/*
 * Stand-in for the GlomoReg registration form thread (billing service). The real one offers
 * an SMS purchase; this one offers nothing, so the game stays unregistered.
 */
package glomoRegForms;

import GlomoReg.GlomoRegistrator;

import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread {
	private final GlomoRegistrator registrator;

	public RegThread(MIDlet midlet, GlomoRegistrator registrator) {
		this.registrator = registrator;
	}

	public void run() {
		registrator.isRegistered();
	}
}
