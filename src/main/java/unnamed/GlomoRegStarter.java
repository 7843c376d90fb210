package unnamed;

import GlomoReg.GlomoRegistrator;

import glomoRegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Bootstraps MIDlet registration before the main game canvas is shown. */
public class GlomoRegStarter {
	private static GlomoRegistrator registrator = null;
	private static String protectionTag = "Stolen in 60 sec, /icons/icon.png, MM";

	/** Checks the MIDlet security, creates the registrator, and launches the registration flow when needed; otherwise closes the MIDlet. */
	public static void start(MIDlet dlet)
	{
		String managerClass = protectionTag;
		MIDlet midlet = dlet;
		
				boolean allowStartup = false;
				
				// Startup continues only when the returned text is empty; any other text closes
				// the MIDlet.
				String loadError=GlomoRegistrator.CheckMidletsSecutiry(midlet,new String[]{managerClass});
				if (loadError.compareTo("")==0)
				{
					registrator = new GlomoRegistrator(midlet);
					allowStartup=true;
				}
				
				if (allowStartup)
				{
					RegThread regThread = new RegThread(dlet, registrator);
					// The registration thread starts while the demo count is below 3 or when not
					// registered; otherwise nothing is started.
					if ( (registrator.getDemoModeElapsed() < 3) || (!registrator.isRegistered()) ){
						regThread.start();
					}
															
				}
				else
				{
					try{
						// Any exception during shutdown is only printed.
						Display.getDisplay(dlet).setCurrent(null);
						dlet.notifyDestroyed();
					}
					catch(Exception e){e.printStackTrace();}
				}
				
	}

}
