import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one GameCanvas and runs its thread; the canvas ends
 * the MIDlet through destroyApp when the title's exit item stops the game loop.
 */
public final class Kiel extends MIDlet {

    public static Kiel instance;
    private GameCanvas canvas;

    public Kiel() {
        Kiel.instance = this;
    }

    // A later call after pauseApp shows the same canvas again, lets it go on and starts no
    // second thread.
    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            new Thread(this.canvas).start();
        }
        this.canvas.setPaused(false);
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
        this.canvas.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
