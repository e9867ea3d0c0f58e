/*
 * Plays whole levels of the running game through GameCanvas and its level controller. Each test
 * starts at the main menu with slot 2 reached and an unrotated screen, play sets
 * GameUtil.savedSlot and jumps straight into that level, and tick drives the controller by hand in
 * 33 ms steps. Tests place sprites by writing fixedX and fixedY, which hold pixels shifted left by
 * 9, so (14 << 9) is 14 pixels. Between them the tests cover walking, jumping, tile forces,
 * punching, the ray, pickups, the ship, hints, pausing, saving, winning, losing, event cutscenes
 * and the rotated screen.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import canvas.InEmulator;
import canvas.Play;
import common.GameUtil;
import common.Items;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class LevelTest {

    private GameCanvas engine;

    @Before
    public void mainMenu() throws Exception {
        // Both fields are static and survive earlier tests, so they are fixed here to give every
        // test the same menu and unrotated keys.
        GameUtil.lastSavedSlot = 2;
        GameUtil.orientation = 0;
        engine = Play.mainMenu();
    }

    /** Starts level slot as the level ids of the menu do, straight into the game. */
    private Level play(int slot) {
        GameUtil.savedSlot = slot;
        // The transition reads the level from GameUtil.savedSlot, so the slot must be written
        // before it; state 10 is the running level.
        engine.transitionTo(0x038E, 10);
        assertEquals(10, engine.state);
        return engine.levelController.level;
    }

    private void tick(int times) {
        // Each call advances the level by 33 ms, so 30 ticks are about one second of play.
        for (int i = 0; i < times; ++i) engine.levelController.onTick(33);
    }

    private static Sprite2 find(Level level, int role) {
        // Sprite 0 is never returned; the first active sprite with the role wins, and null means
        // none is left.
        for (int i = 1; i < level.sprites.length; ++i) {
            if (level.sprites[i].isActive() && level.sprites[i].get(Sprite2.ROLE) == role) return level.sprites[i];
        }
        return null;
    }

    private static void moveTo(Sprite2 s, Sprite2 target) {
        // Only the position is copied, so both sprites cover the same box and the next tick sees
        // the contact; velocity is left as it was.
        s.fixedX = target.fixedX;
        s.fixedY = target.fixedY;
    }

    @Test
    public void everyLevelLoadsOnFootOrInTheShip() {
        for (int slot = 1; slot <= 8; ++slot) {
            Level level = play(slot);
            // Slots 3, 4, 6 and 7 start the player as type 1, the ship; the others start her as
            // type 0, on foot.
            boolean ship = slot == 3 || slot == 4 || slot == 6 || slot == 7;
            Sprite2 player = level.sprites[Level.playerIndex];
            assertEquals("level" + slot, ship ? 1 : 0, player.getType());
            assertNotNull("level" + slot + " has a goal", find(level, Sprite2.GOAL));
            int y = player.getY();
            tick(30);
            // Over 30 ticks, about 990 ms, the ship keeps its y while the figure on foot falls and
            // lands, so her y changes.
            assertEquals("level" + slot + ": the ship floats, Betty lands", ship, player.getY() == y);
            // Back to the main menu before the next slot is loaded.
            engine.setState(1);
        }
    }

    @Test
    public void onFootWalkJumpRideAndFall() {
        Level level = play(1);
        Sprite2 p = level.sprites[Level.playerIndex];
        // Twenty ticks let her settle on the ground before its height is read.
        tick(20);
        int ground = p.getY();
        engine.handleKey(Canvas.UP, 0);
        tick(8);
        // After 8 ticks, 264 ms, she must be more than 20 pixels above the ground.
        assertTrue("UP jumps", p.getY() < ground - 20);
        engine.handleKeyUp(Canvas.UP, 0);
        tick(40);
        assertEquals("and lands", ground, p.getY());

        // The updraft column (tiles 33..48) lifts her without a key
        p.fixedX = 15 * 16 << 9;
        tick(20);
        assertTrue(p.getY() < ground - 32);
        // The push floor (tiles 17..32) carries her right
        p.fixedX = 19 * 16 << 9;
        p.fixedY = ground << 9;
        p.velocityX = p.velocityY = 0;
        tick(10);
        assertTrue(p.getX() > 19 * 16 + 8);
        // Falling through a gap loses the level a second later
        p.fixedX = 10 * 16 + 2 << 9;
        tick(30);
        // After 30 ticks the level is in its lost state 1; 30 ticks more pass the one second delay
        // and the engine is in state 23, the lose cutscene.
        assertEquals(1, level.state);
        tick(30);
        assertEquals(23, engine.state);
    }

    @Test
    public void punchRayAndHealthPack() {
        Level level = play(1);
        Sprite2 p = level.sprites[Level.playerIndex];
        Sprite2 walker = find(level, Sprite2.ENEMY);
        tick(20);
        // The walker is put 14 pixels to her right at her height; a 1 ms tick then handles the
        // fire key, and one punch leaves it 1 health.
        walker.fixedX = p.fixedX + (14 << 9);
        walker.fixedY = p.fixedY;
        engine.handleKey(Canvas.FIRE, 0);
        engine.levelController.onTick(1);
        assertEquals(1, walker.health);
        engine.handleKey(Canvas.FIRE, 0);
        engine.levelController.onTick(1);
        assertFalse("two punches destroy a walker", walker.isActive());

        // With the walker inactive, find now returns the next active enemy.
        Sprite2 shooter = find(level, Sprite2.ENEMY);
        shooter.fixedX = p.fixedX + (60 << 9);
        shooter.fixedY = p.fixedY;
        // DOWN fires the watch ray, which reaches the enemy 60 pixels away within one tick and
        // leaves rayTime running.
        engine.handleKey(Canvas.DOWN, 0);
        engine.levelController.onTick(1);
        assertFalse("the watch ray reaches it", shooter.isActive());
        assertTrue(level.rayTime > 0);

        // At health 1 the pack raises her to 2, and no active item is left afterwards.
        p.health = 1;
        moveTo(p, find(level, Sprite2.ITEM));
        engine.levelController.onTick(1);
        assertEquals(2, p.health);
        assertTrue(find(level, Sprite2.ITEM) == null);
    }

    @Test
    public void releasingFireKeepsTheWalk() {
        Sprite2 p = play(1).sprites[Level.playerIndex];
        tick(20);
        // Only pressed: RIGHT stays held while fire is pressed and released below.
        Play.press(Play.RIGHT);
        tick(3);
        Play.key(Play.FIRE);
        // 5 is fire on the number pad, and its release is fire too
        Play.key(Canvas.KEY_NUM5);
        tick(15);
        int x = p.getX();
        tick(5);
        assertTrue("RIGHT is still held", p.getX() > x);
    }

    @Test
    public void shipFliesShootsAndMeetsWaves() {
        Level level = play(3);
        Sprite2 p = level.sprites[Level.playerIndex];
        int x = p.getX(), y = p.getY();
        // 9 is a diagonal: right and down
        Play.press(Canvas.KEY_NUM9);
        tick(5);
        assertTrue(p.getX() > x && p.getY() > y);
        // Five ticks after the release x does not change, so the ship stops with the key.
        Play.release(Canvas.KEY_NUM9);
        x = p.getX();
        tick(5);
        assertEquals(x, p.getX());

        Sprite2 enemy = find(level, Sprite2.ENEMY);
        // The enemy is put 40 pixels ahead; the shot exists after one tick and hits within ten
        // more.
        enemy.fixedX = p.fixedX + (40 << 9);
        enemy.fixedY = p.fixedY;
        Play.key(Play.FIRE);
        tick(1);
        assertNotNull(find(level, Sprite2.PLAYER_SHOT));
        tick(10);
        assertFalse("a shot destroys it", enemy.isActive());

        // The first wave comes in from the edges after 2.5 s and the spawn delays
        Sprite2 wave = null;
        // The loop waits at most 900 ticks, about 30 s, for an active sprite of type 12, and
        // writes level.hurtTime to 1000 before each tick.
        for (int i = 0; i < 900 && wave == null; ++i) {
            level.hurtTime = 1000;
            engine.levelController.onTick(33);
            for (int j = 0; j < level.sprites.length; ++j) {
                if (level.sprites[j].isActive() && level.sprites[j].getType() == 12) wave = level.sprites[j];
            }
        }
        assertNotNull("a flying shooter of the first wave", wave);
    }

    @Test
    public void hintPagesAndReturns() {
        play(1);
        // SOFT_LEFT opens the hint screen, state 30.
        Play.key(Play.SOFT_LEFT);
        assertEquals(30, engine.state);
        int pages = engine.gameScreen.messagePageCount;
        assertTrue(pages >= 1);
        // One press more than pages: the extra UP shows the screen stays on its last page instead
        // of leaving.
        Play.keys(Play.UP, pages + 1);
        assertEquals(pages - 1, engine.gameScreen.messagePage);
        assertEquals("UP stops on the last page", 30, engine.state);
        // FIRE leaves the hint and returns to the running level.
        Play.key(Play.FIRE);
        assertEquals(10, engine.state);
        Play.key(Play.SOFT_LEFT);
        Play.key(Canvas.KEY_NUM0);
        assertEquals("any other key returns", 10, engine.state);
    }

    @Test
    public void pauseMenuResumesAndSavesOnTheWayOut() {
        play(3);
        // SOFT_RIGHT opens the pause menu, state 25, with the three items 43, 37 and 1.
        Play.key(Play.SOFT_RIGHT);
        assertEquals(25, engine.state);
        assertEquals("43,37,1", Items.of(engine.menuRenderer));
        Play.key(Play.FIRE);
        assertEquals(10, engine.state);
        // hideNotify is what the host calls when the MIDlet is hidden; it must bring up the pause
        // menu.
        Play.midlet().gameCanvas.hideNotify();
        assertEquals("hiding the MIDlet pauses", 25, engine.state);
        // Two DOWNs reach item 1, which leaves to the main menu and saves slot 3 as the one
        // reached.
        Play.keys(Play.DOWN, 2);
        Play.key(Play.FIRE);
        assertEquals(1, engine.state);
        assertEquals(3, GameUtil.lastSavedSlot);
        // Clearing the field and loading again proves the 3 came from the record store.
        GameUtil.lastSavedSlot = 0;
        GameUtil.loadSettings();
        assertEquals(3, GameUtil.lastSavedSlot);
    }

    @Test
    public void winningSavesThenPlaysTheOutroAndTheNextLevel() {
        Level level = play(5);
        // Placing the player on the goal and ticking once wins level 5 and opens its cutscene for
        // event 63.
        moveTo(level.sprites[Level.playerIndex], find(level, Sprite2.GOAL));
        tick(1);
        assertEquals("the cutscene after level 5", 37, engine.state);
        assertEquals(63, level.eventId);
        // Up to ten FIREs page through the cutscene; the loop stops as soon as the state changes.
        for (int i = 0; i < 10 && engine.state == 37; ++i) Play.key(Play.FIRE);
        assertEquals(26, engine.state);
        // When state 26 comes up, slot 6 is already saved as both current and reached.
        assertEquals(6, GameUtil.savedSlot);
        assertEquals(6, GameUtil.lastSavedSlot);
        for (int i = 0; i < 10 && engine.state == 26; ++i) Play.key(Play.FIRE);
        assertEquals("level 6 opens with its intro", 16, engine.state);
        assertEquals(6, GameUtil.savedSlot);
        // Continue starts the saved level
        GameUtil.savedSlot = 1;
        engine.setState(1);
        // FIRE on the first main menu item sets savedSlot back to 6, the slot reached, replacing
        // the 1 written above.
        Play.key(Play.FIRE);
        assertEquals(16, engine.state);
        assertEquals(6, GameUtil.savedSlot);

        // The first win of level 2 leads to its bonus level
        engine.levelController.levelPlayed[2] = false;
        level = play(2);
        moveTo(level.sprites[Level.playerIndex], find(level, Sprite2.GOAL));
        tick(1);
        assertEquals(26, engine.state);
        for (int i = 0; i < 10 && engine.state == 26; ++i) Play.key(Play.FIRE);
        // After a first win of level 2 the end screen leads straight into state 10 with a bonus
        // level, not into an intro.
        assertEquals(10, engine.state);
        assertTrue(engine.levelController.level.bonus);
    }

    @Test
    public void losingShowsTheCutsceneThenOffersARetry() {
        Level level = play(1);
        // Health 0 loses the level; 40 ticks, 1320 ms, pass the one second wait before the lose
        // cutscene, state 23, for event 61.
        level.sprites[Level.playerIndex].health = 0;
        tick(40);
        assertEquals(23, engine.state);
        assertEquals(61, level.eventId);
        assertTrue(level.finished);
        for (int i = 0; i < 10 && engine.state == 23; ++i) Play.key(Play.FIRE);
        assertEquals(16, engine.state);
        // SOFT_RIGHT on the screen after the cutscene offers items 128 and 129; FIRE on the first
        // replays slot 1 with finished cleared.
        Play.key(Play.SOFT_RIGHT);
        assertEquals("128,129", Items.of(engine.menuRenderer));
        Play.key(Play.FIRE);
        assertEquals(10, engine.state);
        assertEquals(1, GameUtil.savedSlot);
        assertFalse(engine.levelController.level.finished);
    }

    @Test
    public void theLevelEntersItsCutsceneOnce() {
        // Level 8 holds an event marker; touching it opens state 22 for event 64 at page 0.
        Level level = play(8);
        Sprite2 p = level.sprites[Level.playerIndex];
        Sprite2 marker = find(level, Sprite2.EVENT);
        moveTo(p, marker);
        engine.levelController.onTick(1);
        assertEquals(22, engine.state);
        assertEquals(64, level.eventId);
        assertEquals(0, engine.cutscenePage);
        // cutsceneLastPage + 1 presses go through every page and one past it, which returns to the
        // level with eventState 1.
        Play.keys(Play.FIRE, engine.cutsceneLastPage + 1);
        assertEquals(10, engine.state);
        assertEquals(1, level.eventState);
        // A second touch of the marker leaves the state at 10, so the cutscene plays only once.
        moveTo(p, marker);
        engine.levelController.onTick(1);
        assertEquals(10, engine.state);
    }

    @Test
    public void rotatedScreenTurnsTheViewAndTheKeys() {
        Level level = play(3);
        Sprite2 p = level.sprites[Level.playerIndex];
        canvas.GameCanvas canvas = Play.midlet().gameCanvas;
        // The new orientation takes effect when the canvas paints, and the paint swaps
        // GameUtil.screenWidth and screenHeight against the canvas size.
        GameUtil.orientation = 1;
        Play.paint();
        assertEquals(canvas.getHeight(), GameUtil.screenWidth);
        assertEquals(canvas.getWidth(), GameUtil.screenHeight);
        Play.press(Play.RIGHT);
        tick(3);
        // In orientation 1 RIGHT becomes downward flight; in orientation 2 it becomes upward
        // flight.
        assertTrue("RIGHT flies down", p.velocityY > 0);
        Play.release(Play.RIGHT);
        GameUtil.orientation = 2;
        Play.press(Play.RIGHT);
        tick(3);
        assertTrue("and up the other way", p.velocityY < 0);
        // The orientation is static, so it goes back to 0 for later tests.
        GameUtil.orientation = 0;
    }
}
