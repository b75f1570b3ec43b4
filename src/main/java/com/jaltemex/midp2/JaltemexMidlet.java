/*
 * MIDlet entry point that reads JAD properties into static fields, builds and starts the
 * MainCanvas, and shows screens through one Display. A static instance lets quit shut the app down
 * from anywhere, and destroyApp disconnects the canvas session and stops the task queue.
 */
package com.jaltemex.midp2;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class JaltemexMidlet extends MIDlet {

	private static JaltemexMidlet instance;
	
	protected Display display = null;
	
	private MainCanvas mainCanvas = null;

	protected Image image = null;

   public boolean isAlert = false;
   
   public static String AppProperty_UA = null;
   public static String AppProperty_Accept = null;
   public static String AppProperty_LoginUrl = null;
	

   
   /**
    * timeout is in seconds, and 0 keeps the alert until dismissed; isAlert is set here and never
    * cleared in this class.
    */
   public void showAlert(String title, String message , int timeout){
	   
	   isAlert = true;
	   
	   Alert alert = new Alert(title ,message, null, AlertType.INFO);
		
	  if(timeout ==0)
		alert.setTimeout(Alert.FOREVER);
	  else 
		alert.setTimeout(timeout * 1000);	 
		
	  setDisplayable(alert);
	   
	  
   }
	
	public void setDisplayable(Displayable cur) {
		System.out.println("setDisplayable:"+cur);
		display.setCurrent(cur);
	}

	/**
	 * The display is fetched only once, while each call to startProgram builds a new canvas.
	 */
	public void startApp() {
		instance = this;
		if (display == null)
			display = Display.getDisplay(this);

		try {
			startProgram();
		} catch (Exception e) {
			quit();
		}

	}

	
	public void startProgram() {
		 try {
           AppProperty_UA = getAppProperty("Jaltemex-Dev-UA");
           AppProperty_Accept = getAppProperty("Jaltemex-Dev-Accept");
           AppProperty_LoginUrl = getAppProperty("Jaltemex-Login-URL");
				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			mainCanvas = null;
			System.gc();
			mainCanvas = new MainCanvas(this);			
			mainCanvas.initialize();
			mainCanvas.startThread();
		} catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
		} catch (Throwable t) {
			// Errors that are not Exceptions are wrapped as a RuntimeException, which startApp
			// catches and turns into quit.
			throw new RuntimeException(t.toString());
		}
	}
	
	public void returnToProgram() {
		if (mainCanvas != null) {
			setDisplayable(mainCanvas);
		}
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		if (mainCanvas != null) {
			MainCanvas.disconnectAndWait();
		}

		TaskQueue.stop();
	}

	/**
	 * Requires that startApp has run, since it uses the static instance and then clears it.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void Command_EXIT() {
		destroyApp(false);
		notifyDestroyed();
	}
	
}
