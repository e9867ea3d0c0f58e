package common;

import canvas.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry point; the canvas is built with the MIDlet and creates the engine and loop
 * thread.
 */
public class MainMIDlet extends MIDlet {

	//canvas do jogo
    public final GameCanvas gameCanvas = new GameCanvas(this);

    public final void startApp() throws MIDletStateChangeException {
        // The canvas is made current before the loop thread starts.
        showScreen( this.gameCanvas );
        this.gameCanvas.start();
    }

    //avisa qual descritor vai aparecer na tela
    public final void showScreen( Displayable d ) {
        Display.getDisplay( this ).setCurrent( d );
    }

    //chamado quando o app for pausado
    public final void pauseApp() {
        this.gameCanvas.pause();
        // The MIDlet reports itself paused after stopping the loop thread.
        notifyPaused();
    }

    //chamado quando o aplicativo vai ser desligado
    public final void destroyApp( boolean condition ) {
        this.gameCanvas.stopThread();
    }

    //chamado para terminar o jogo
    public final void exit() {
    	destroyApp( false );
    	notifyDestroyed();
    }
}
