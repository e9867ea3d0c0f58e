/*
 * Drives the game: one worker thread takes queued key events, advances the engine's level
 * controller with a capped frame delta while the engine is in state 10, and forces a synchronous
 * repaint about every 33 ms. Key events arrive on the UI thread. Each becomes an action plus a raw
 * key code, is remapped for the current GameUtil.orientation and waits in a fixed queue until the
 * worker hands it to the engine. Painting renders the engine into a square offscreen image, then
 * blits it through a Sprite so it can be rotated, and letterboxes non-game screens. Setting the
 * thread field to null, as pause and stopThread do, ends the loop.
 */
package canvas;

import common.GameUtil;
import common.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

   //a referencia do jogo
    private final MainMIDlet midlet;

    /**
     * Engine that owns game state, painting and key handling; for painting its states 10, 11 and
     * 22 count as in-game, but only state 10 is ticked by run.
     */
    public main.GameCanvas engine;

    //a thread do jogo
    private Thread thread;

    /**
     * Frames counted since frameCountStart; run resets both every two seconds.
     */
    private int frameCount;
    private long frameCountStart;

    /**
     * Offscreen image created on the first paint, a square with side equal to the canvas height;
     * the engine draws into it through bufferGraphics, and sprite blits it to the screen, possibly
     * rotated.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private Sprite sprite;

    private long lastPaintTime;

    /**
     * Set by pause; tells start to resume without resetting the engine state.
     */
    private boolean paused;

    // The thread inside paint; a transition started from there is not painted again.
    private Thread paintThread;



    /**
     * Holds up to 50 pending key events, each as [action, key code, mode]. Mode 1 is a press, -1 a
     * release and 0 marks a free slot.
     */
    private int[][] keyQueue = new int[50][3];


    /**
     * GameUtil.init runs before the engine is created, so screen size and random state are already
     * set when the engine constructor runs; lastPaintTime starts now so the first paint delta is
     * small.
     */
    public GameCanvas( MainMIDlet midlet ) {
        super();
        setFullScreenMode(true);

        this.midlet = midlet;
        setCommandListener( this);

        GameUtil.init(this);

        this.engine = new main.GameCanvas(this.midlet);
        this.lastPaintTime = System.currentTimeMillis();
    }


    public final void commandAction(Command c, Displayable d) { }


    //chamado quando o tamanho da tela foi alterada
    protected final void sizeChanged(int w, int h) {
        GameUtil.screenWidth = w;
        GameUtil.screenHeight = h;

        GameUtil.screenHeight = GameUtil.screenWidth;
    }

    //chamado para iniciar o jogo
    public final void start() {
        // A fresh start puts the engine into state 27; resuming after pause keeps its current
        // state.
        if( !paused ) {
            this.engine.setState( 27 );
        }

        // Each start spawns a new thread; replacing the field makes any older loop exit at its
        // next check.
        this.thread = new Thread( this );
        this.thread.start();
        this.paused = false;
    }

    //chamado para pausar o jogo
    public final void pause() {
        try {
            this.thread = null;
            this.paused = true;
        } catch( Exception e ) { }
    }

    //método execução
    public final void run() {
        try {
            Thread currentThread = Thread.currentThread();
            long savedTime = -1L;

            // Exits once pause or stopThread nulls the field, or once start installs another
            // thread.
            while( currentThread == this.thread  ) {

                //tempo corrente
                long currentTime = System.currentTimeMillis();

                //processa a queue de teclas
                processKeyQueue();

                //se está na engine ta rodando o jogo
                if( this.engine.state == 10  ) {
                    // The first tick after entering state 10 sees 0 ms; after that the delta is
                    // the time since the previous tick.
                    if( savedTime == -1L ) savedTime = System.currentTimeMillis();
                    long elapsedTime = System.currentTimeMillis() - savedTime;

                    savedTime = System.currentTimeMillis();
                    try {
                        // Caps the step at 100 ms, so a 250 ms stall reaches the controller as a
                        // single 100 ms step; exceptions from onTick are swallowed and the loop
                        // goes on.
                        if( elapsedTime > 100L ) {
                            elapsedTime = 100L;
                        }
                        this.engine.levelController.onTick( (int) elapsedTime );
                    } catch( Exception e ){ }
                } else {
                    // Leaving state 10 forgets the timestamp, so time spent outside it is not
                    // charged to the next tick.
                    savedTime = -1L;
                }

                //desenha a tela
                flushFrame();
                Thread.yield();

                // Aims at about 33 ms per frame. If this frame took 20 ms it sleeps 13. If it took
                // 28 ms or more it still sleeps the 5 ms minimum, so other threads get time.
                int sobra = (int) ( 33L - ( System.currentTimeMillis() - currentTime ));
                if(sobra > 5){
                    Thread.sleep( sobra );
                }else{
                    Thread.sleep( 5 );
                }

                //reinicia a contagem de quadros a cada 2 segundos
                if(System.currentTimeMillis() - frameCountStart > 2000L){
                    frameCountStart = System.currentTimeMillis();
                    frameCount = 0;
                }
                frameCount++;
            }

        } catch( Throwable e ) {
          //nao faz nada
        }
    }

    //coloca o render na tela
    public final void flushFrame() {
        // repaint plus serviceRepaints makes paint run before this returns; a call made from
        // inside paint (through engine.paint) returns at once instead of nesting.
        if (paintThread == Thread.currentThread()) return;
        repaint();
        serviceRepaints();
    }

    //render do jogo
    public final void paint(Graphics g){
        // Recorded so flushFrame can recognize calls made during this paint; it is cleared at the
        // end, also after a swallowed exception.
        paintThread = Thread.currentThread();
        try {
            long millis = System.currentTimeMillis();
            // States 10, 11 and 22 use the orientation-dependent logical screen; every other state
            // gets a square logical screen as wide as the canvas.
            boolean inGame = engine.state == 10 ||
                    engine.state == 11 ||
                    engine.state == 22;


            // Saved so that an orientation change made inside engine.paint can be detected; that
            // frame is then not blitted through the sprite.
            int orientationBefore = GameUtil.orientation;

            if (buffer == null) {
                // A square of side getHeight holds the logical screen in either orientation on a
                // canvas taller than it is wide.
                this.buffer = Image.createImage(this.getHeight(), this.getHeight());
                this.sprite = new Sprite(this.buffer);
                this.bufferGraphics = buffer.getGraphics();

            }

            Graphics mg = bufferGraphics;

            if (inGame) {
                // Orientation 0 draws at canvas size. The others swap width and height so the
                // engine lays out in rotated coordinates: a 240x320 canvas becomes a 320x240
                // logical screen.
                if (GameUtil.orientation == 0) {
                    GameUtil.screenWidth = getWidth();
                    GameUtil.screenHeight = getHeight();
                } else {
                    GameUtil.screenWidth = getHeight();
                    GameUtil.screenHeight = getWidth();

                }
            } else {
                GameUtil.screenWidth = getWidth();
                // Outside the game the logical screen is a square of the canvas width, e.g.
                // 240x240 on a 240x320 canvas.
                GameUtil.screenHeight = GameUtil.screenWidth;
            }

            mg.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

            int dx, dy;

            // Undoes any translation the previous frame left on the buffer's Graphics, so the
            // engine starts drawing at the origin.
            dx = -mg.getTranslateX();
            dy = -mg.getTranslateY();
            mg.translate(dx,dy);

            // The engine receives the milliseconds elapsed since the previous paint.
            this.engine.paint( mg , (int)(millis-lastPaintTime));

            lastPaintTime = millis;

            if (orientationBefore == GameUtil.orientation) {
                // v is the canvas height the logical screen leaves unused. Outside the game the
                // image moves down by v/2 to center it vertically: 320 - 240 gives v = 80 and a 40
                // px offset.
                int v = getHeight() - GameUtil.screenHeight;
                if (GameUtil.orientation == 2) {
                    // Orientation 2 rotates the buffer 90 degrees and shifts it left by v; any
                    // other nonzero orientation rotates it 270 degrees.
                    sprite.setTransform(Sprite.TRANS_ROT90);
                    sprite.setPosition(-v, inGame ? 0 : v >> 1);
                } else if (GameUtil.orientation == 0) {
                    sprite.setTransform(Sprite.TRANS_NONE);
                    sprite.setPosition(0, inGame ? 0 : v >> 1);
                } else {
                    sprite.setTransform(Sprite.TRANS_ROT270);
                    sprite.setPosition(0, inGame ? 0 : (v >> 1) - v);
                }

                sprite.paint(g);

                // Letterbox: after resetting the clip and translation to the full canvas, black
                // bars of height v/2 cover the strips above and below the centered square, e.g.
                // two 40 px bars on 240x320.
                if (!inGame) {
                    g.setClip(0, 0, this.getWidth(), this.getHeight());

                    dx = -g.getTranslateX();
                    dy = -g.getTranslateY();
                    g.translate(dx,dy);

                    g.setColor(0x000000);
                    g.fillRect(0,0,getWidth(),v>>1);
                    g.fillRect(0,getHeight()-(v>>1),getWidth(),v>>1);
                }
            } else {
                // On a frame where the orientation changed, nothing goes through the sprite; the
                // raw buffer is drawn only when the platform does not double-buffer.
                if (!isDoubleBuffered()) g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }




        } catch( Throwable e ) {
        }
        paintThread = null;
    }

    /**
     * Hiding the canvas pauses the engine; showNotify resumes it.
     */
    public final void hideNotify() {
        super.hideNotify();
        engine.pauseGame();
    }

    public final void showNotify() {
        super.showNotify();
        engine.resumeGame();
    }

    /**
     * Rotates the four corner digit keys to match the screen rotation. Orientation 1 maps 1 to 3,
     * 3 to 9, 9 to 7 and 7 to 1, and orientation 2 does the reverse. Star, pound, every other key
     * and orientation 0 pass through unchanged.
     */
    final int remapForOrientation(int key) {
        if (key == Canvas.KEY_STAR || key ==Canvas.KEY_POUND || GameUtil.orientation == 0) {
            return key;
        }
        if (GameUtil.orientation == 1 ) {
            switch(key){
                case KEY_NUM1: return KEY_NUM3;
                case KEY_NUM3: return KEY_NUM9;
                case KEY_NUM7: return KEY_NUM1;
                case KEY_NUM9: return KEY_NUM7;
            }
        } else if (GameUtil.orientation == 2) {
            switch(key){
                case KEY_NUM1: return KEY_NUM7;
                case KEY_NUM3: return KEY_NUM1;
                case KEY_NUM7: return KEY_NUM9;
                case KEY_NUM9: return KEY_NUM3;
            }
        }
        return key;
    }

    //remapeia as acoes conforme a orientacao da tela
    final int remapGameAction(int action, int key) {
        // Star and pound keep their action in every orientation.
        if (key == KEY_STAR || key ==KEY_POUND ) {
            return action;
        }
        // Orientation 0 only folds -14 and -13 into FIRE. Orientations 1 and 2 also rotate the
        // four directions in opposite senses (LEFT becomes UP in 1 and DOWN in 2) and map -11 to
        // -14 onto each other or FIRE as listed.
        if (GameUtil.orientation == 0) {

            switch(action){
                case -14: return Canvas.FIRE;
                case -13: return Canvas.FIRE;
            }

        } else if (GameUtil.orientation == 1 ) {
            switch(action){
                case -14: return -12;
                case -13: return Canvas.FIRE;
                case -12: return -11;
                case -11: return Canvas.FIRE;
                case Canvas.LEFT: return Canvas.UP;
                case Canvas.RIGHT:return Canvas.DOWN;
                case Canvas.UP:   return Canvas.RIGHT;
                case Canvas.DOWN: return Canvas.LEFT;
            }
        } else if (GameUtil.orientation == 2) {
            switch(action){
                case -14: return Canvas.FIRE;
                case -13: return -11;
                case -12: return Canvas.FIRE;
                case -11: return -12;
                case Canvas.LEFT: return Canvas.DOWN;
                case Canvas.RIGHT:return Canvas.UP;
                case Canvas.UP:   return Canvas.LEFT;
                case Canvas.DOWN: return Canvas.RIGHT;
            }
        }
        return action;
    }

    final int specialKeyAction(int keyCode) {
        return 0;
    }

    /**
     * Builds the action in two passes. -14 and -13 keep their own value, -11, -7 and pound give
     * -12, -6 and star give -11, and other keys ask getGameAction. If that yields 0, digits 2, 4,
     * 5, 6 and 8 act as UP, LEFT, FIRE, RIGHT and DOWN. Example: in orientation 1, NUM4 with no
     * device game action becomes LEFT, then UP after remapping.
     */
    protected final void keyPressed(int key) {
        int action = specialKeyAction(key);
        if (action == 0) {
            switch(key)  {
                case -14:
                case -13:
                    action = key;

                    break;

                case -11:
                case -7:
                case KEY_POUND:
                    action = -12;
                    break;
                case -6:
                case KEY_STAR:
                    action = -11;
                    break;

                default:
                    action = this.getGameAction(key);

            }
        }
        if (action == 0) {
            switch(key)  {
                case KEY_NUM0:
                    action = 0;
                    break;
                case KEY_NUM2:
                    action = Canvas.UP;
                    break;
                case KEY_NUM4:
                    action = Canvas.LEFT;
                    break;
                case KEY_NUM5:
                    action = Canvas.FIRE;
                    break;
                case KEY_NUM6:
                    action = Canvas.RIGHT;
                    break;
                case KEY_NUM8:
                    action = Canvas.DOWN;
                    break;
            }
        }

        // Both the action and the raw key are remapped before queuing; the engine receives them
        // later on the worker thread, not here.
        enqueueKey(remapGameAction(action, key),
                remapForOrientation(key), 1);
    }

    protected final void keyReleased(int key) {
        int action = specialKeyAction(key);
        // A release carries the action that keyPressed gives the same key.
        if (action == 0) {
            if (key == -6 || key == KEY_STAR)  {
                action = -11;
            } else if (key == -7 || key == -11 || key == KEY_POUND)  {
                action = -12;

            } else if (key == -14 || key == -13) {
                action = key;
            } else {
                action = this.getGameAction(key);
            }
        }
        if (action == 0) {
            switch(key)  {
                case KEY_NUM2: action = Canvas.UP; break;
                case KEY_NUM4: action = Canvas.LEFT; break;
                case KEY_NUM5: action = Canvas.FIRE; break;
                case KEY_NUM6: action = Canvas.RIGHT; break;
                case KEY_NUM8: action = Canvas.DOWN; break;
            }
        }

        // Queued as a release (mode -1) so processKeyQueue calls handleKeyUp instead of handleKey.
        enqueueKey(remapGameAction(action, key),
                remapForOrientation(key), -1);
    }




    /**
     * Stores the event in the first free slot; when all 50 slots are taken the event is silently
     * lost.
     */
    final void enqueueKey(int key, int realKey, int mode) {
        for (int i = 0; i < keyQueue.length; i++) {
            if (keyQueue[i][2] == 0) {
                keyQueue[i][0] = key;
                keyQueue[i][1] = realKey;
                keyQueue[i][2] = mode;
                return;
            }
        }
    }

    /**
     * Runs on the worker thread once per frame. It delivers events in slot order, stops at the
     * first free slot and clears each slot it handles. Entries whose action and key are both 0 are
     * cleared without being delivered.
     */
    final void processKeyQueue() {
        for (int i = 0; i < keyQueue.length; i++) {
            switch(keyQueue[i][2]) {
                case 1:
                    if (keyQueue[i][0] != 0 || keyQueue[i][1] != 0) {
                        engine.handleKey(keyQueue[i][0], keyQueue[i][1]);
                    }
                    break;
                case -1:
                    if (keyQueue[i][0] != 0 || keyQueue[i][1] != 0) {
                        engine.handleKeyUp(keyQueue[i][0], keyQueue[i][1]);
                    }
                    break;
                case 0:
                    return;
            }
            keyQueue[i][0] = 0;
            keyQueue[i][1] = 0;
            keyQueue[i][2] = 0;
        }
    }

    //pára o a thread do jogo
    public final void stopThread() {
        try {
            // Ends the run loop after its current frame; unlike pause it leaves the paused flag
            // unchanged.
            this.thread = null ;
        } catch( Exception e ) { }
    }


}
