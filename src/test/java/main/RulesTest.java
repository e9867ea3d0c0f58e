/*
 * Checks the level rules on hand-built sprites and levels: types come from the game's "leveldata"
 * table and animations from "sprites", each sprite is spawned straight from its type row, and each
 * Level holds just the sprite array the rule under test needs. The tests cover tile forces and
 * collision handling in TileCollider, enemy behaviour timing, spawn tables and waves from the
 * screen edges, and three cases that run whole levels through the engine: a lost level, long
 * frames and the bonus level.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import canvas.InEmulator;
import canvas.Play;
import common.Animation;
import common.GameUtil;
import common.TileMap;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class RulesTest {

    private final short[][] types = GameUtil.loadShortTable("leveldata");
    private final Animation[] animations = GameUtil.loadAnimations("sprites");

    private Sprite2 sprite(int type, int x, int y) {
        Sprite2 s = new Sprite2();
        // spawn takes the type row and the animation named by its ANIM column; x and y in pixels
        // become x << 9.
        s.spawn(type, types[type], animations[types[type][Sprite2.ANIM]], x, y);
        return s;
    }

    private Level level(Sprite2[] sprites) {
        Level level = new Level(types, null);
        level.sprites = sprites;
        return level;
    }

    @Test
    public void emptyTilesPullAndFourRangesPush() {
        Sprite2[] s = new Sprite2[5];
        // Five type 0 sprites 16 pixels apart, one over each tile of the one-row map.
        for (int i = 0; i < s.length; ++i) s[i] = sprite(0, i * 16, 0);
        TileMap map = new TileMap(new short[][] {{0, 5, 20, 40, 52}});
        // With arguments 3 and update(10), the empty tile gives 30 downward, matching 3 times 10
        // ms; tiles 5, 20, 40 and 52 fall in four push ranges and push left 50, right 40, up 80
        // and down 40.
        new TileCollider(map, level(s), 3, 64).update(10);
        int[][] expected = {{0, 30}, {-50, 0}, {40, 0}, {0, -80}, {0, 40}};
        for (int i = 0; i < s.length; ++i) {
            assertEquals("tile " + i, expected[i][0], s[i].velocityX);
            assertEquals("tile " + i, expected[i][1], s[i].velocityY);
        }
    }

    @Test
    public void collisionFlagsStopAndPushOut() {
        Sprite2 ground = sprite(0, 0, 0), sliding = sprite(0, 0, 0), ceiling = sprite(0, 0, 0);
        Sprite2 right = sprite(0, 0, 0), left = sprite(0, 0, 0), shot = sprite(8, 0, 0);
        ground.velocityX = 40;
        ground.velocityY = 8;
        // 512 position units is one pixel of ground overlap, so the collider moves the sprite up
        // to fixedY -512 and stops its fall.
        ground.groundOverlap = 512;
        sliding.velocityX = 2;
        sliding.velocityY = 40;
        ceiling.velocityY = -30;
        ceiling.groundOverlap = -256;
        right.velocityX = 20;
        right.wallOverlap = 100;
        left.velocityX = -20;
        left.wallOverlap = -100;
        ground.setCollisionFlags(16);
        sliding.setCollisionFlags(16);
        ceiling.setCollisionFlags(8);
        right.setCollisionFlags(4);
        left.setCollisionFlags(2);
        shot.setCollisionFlags(16);
        TileCollider collider = new TileCollider(new TileMap(new short[][] {{0}}), 
                level(new Sprite2[] {ground, sliding, ceiling, right, left, shot}), 0, 64);
        // With friction 2 and 1 ms, velocityX drops from 40 to 36, an amount the assertion ties to
        // the landing speed of 8.
        collider.setFriction(2);
        collider.update(1);
        assertEquals("friction from the landing speed", 36, ground.velocityX);
        assertEquals(0, ground.velocityY);
        assertEquals(-512, ground.fixedY);
        // The slide speed of 2 is less than friction takes, so it ends at 0 and does not turn
        // negative.
        assertEquals("friction stops, never reverses", 0, sliding.velocityX);
        assertEquals(0, ceiling.velocityY);
        // The ceiling overlap of -256, half a pixel, pushes it down to 256; the walls push by the
        // negated overlap, -100 and 100.
        assertEquals(256, ceiling.fixedY);
        assertEquals(0, right.velocityX);
        assertEquals(-100, right.fixedX);
        assertEquals(0, left.velocityX);
        assertEquals(100, left.fixedX);
        assertEquals("flags are forgotten", 0, ground.getCollisionFlags());
        // After update the flags of every sprite read 0, and a type 8 shot never gets any.
        assertEquals("a shot is not collidable", 0, shot.getCollisionFlags());
    }

    @Test
    public void enemiesReactByTypeOncePerPeriod() {
        GameUtil.screenWidth = 176;
        Sprite2 player = sprite(0, 100, 100);
        Sprite2 shooter = sprite(2, 150, 100), blind = sprite(2, 150, 200), bobber = sprite(3, 50, 100);
        Sprite2 turret = sprite(14, 300, 500), field = sprite(15, 0, 0);
        Level level = level(new Sprite2[] {player, shooter, blind, bobber, turret, field});
        level.heights = new TileMap(new short[][] {{2, 2, 2, 2, 2, 2}});
        SpriteBehavior behavior = new SpriteBehavior(level);
        // The baseline is saved before the first update.
        behavior.saveBaseline(level.sprites);

        // At 300 ms only the bobber, type 3, has acted: right, fire and down; the shooters and the
        // turret wait for longer periods.
        behavior.update(300);
        assertEquals("toward the player, fires when level, bobs down", 2 | 16 | 8, bobber.actions);
        assertEquals("the field fires on frame 20 only", 0, field.actions);
        assertEquals(0, shooter.actions);
        // An animTime of 1000 puts the field on the frame it fires on by the 600 ms update.
        field.animTime = 1000;
        behavior.update(600);
        // The shooter at x 150 is right of the player at x 100 and level with him, so it heads
        // left and fires; the one 100 pixels lower only walks left.
        assertEquals("in sight: turns left and fires", 1 | 16, shooter.actions);
        assertEquals(2, shooter.heading);
        assertEquals("out of sight", 1, blind.actions);
        assertEquals(16, field.actions);
        assertEquals(0, turret.actions);
        // The turret first acts here, after 1500 ms in all.
        behavior.update(600);
        assertEquals(1 | 16, turret.actions);
        // Type 0 has period 0, so getPeriod gives Integer.MAX_VALUE and the player never gets an
        // update.
        assertEquals("the player has no behaviour", 0, player.actions);
    }

    @Test
    public void spawnTableAndWavesFromTheEdges() {
        // From level3.spn with 4 rows, row 0 holds three points and row 1 none; point 1 reads x
        // -3, y 4, next 2, previous 0, delay 4000 and group 12.
        SpawnPoint[][] table = SpawnPoint.loadSpawnTable("/level3.spn", 4);
        assertEquals(3, table[0].length);
        assertNull(table[1]);
        SpawnPoint p = table[0][1];
        int[] fields = {p.x, p.y, p.nextIndex, p.prevIndex, p.delay, p.group};
        assertEquals("[-3, 4, 2, 0, 4000, 12]", java.util.Arrays.toString(fields));
        // A file with no points and a missing file both give null.
        assertNull("an empty table", SpawnPoint.loadSpawnTable("/level1.spn", 4));
        assertNull(SpawnPoint.loadSpawnTable("/none.spn", 4));

        GameUtil.screenWidth = 100;
        GameUtil.screenHeight = 80;
        // Twenty rounds, because the checks bound ranges rather than single values: from edge 4
        // fewer than 5 points, each at y 100, x 50 to 99, delay 1000 to 1999.
        for (int round = 0; round < 20; ++round) {
            SpawnPoint[] below = SpawnPoint.spawnGroup(12, 4, 5);
            assertTrue(below.length < 5);
            for (int i = 0; i < below.length; ++i) {
                assertEquals(100, below[i].y);
                assertTrue(below[i].x >= 50 && below[i].x < 100);
                assertTrue(below[i].delay >= 1000 && below[i].delay < 2000);
                assertEquals(12, below[i].group);
            }
            SpawnPoint[] left = SpawnPoint.spawnGroup(12, 0, 5);
            for (int i = 0; i < left.length; ++i) {
                assertEquals(0, left[i].x);
                assertTrue(left[i].y >= 40 && left[i].y < 80);
            }
            SpawnPoint[] topRight = SpawnPoint.spawnGroup(12, 3, 5);
            for (int i = 0; i < topRight.length; ++i) {
                assertTrue(topRight[i].y == 0 || topRight[i].x == 150 || topRight[i].x == 125);
            }
        }
    }

    @Test
    public void aLostLevelTakesNoInputAndEndsASecondLater() throws Exception {
        GameCanvas engine = Play.mainMenu();
        GameUtil.savedSlot = 5;
        engine.transitionTo(0x038E, 10);
        Level level = engine.levelController.level;
        Sprite2 p = level.sprites[Level.playerIndex];
        p.health = 0;
        // A lost level returns 0 and ignores keys; after 1000 ms more, one further millisecond
        // returns 3.
        assertEquals(0, level.update(33));
        assertEquals(1, level.state);
        engine.levelController.keyPressed(Canvas.RIGHT, 0);
        assertEquals(0, p.actions);
        assertEquals(0, level.update(1000));
        assertEquals(3, level.update(1));
    }

    @Test
    public void longFramesOfTheFirstTwoLevelsRunAsTwoHalfSteps() throws Exception {
        GameCanvas engine = Play.mainMenu();
        // Slots 1 and 5: one 90 ms tick moves the player down in slot 1 only, because slot 1
        // splits it into two half steps.
        for (int slot = 1; slot <= 5; slot += 4) {
            GameUtil.savedSlot = slot;
            engine.transitionTo(0x038E, 10);
            Sprite2 p = engine.levelController.level.sprites[Level.playerIndex];
            p.fixedY = 64 << 9;
            p.velocityY = 0;
            engine.levelController.onTick(90);
            // One step only gathers speed; the second half step already moves
            assertEquals("level " + slot, slot == 1, p.fixedY > 64 << 9);
        }
    }

    @Test
    public void theBonusFlagLoadsTheBonusLevelOnce() throws Exception {
        GameCanvas engine = Play.mainMenu();
        // With the flag set, slot 2 loads the 30-column bonus map, marks levelPlayed[2] and clears
        // the flag.
        engine.levelController.bonusLevel = true;
        GameUtil.savedSlot = 2;
        engine.transitionTo(0x038E, 10);
        Level level = engine.levelController.level;
        assertTrue(level.bonus);
        assertEquals(30, level.map.getCols());
        assertTrue(engine.levelController.levelPlayed[2]);
        assertFalse(engine.levelController.bonusLevel);
        // The second load reuses the same Level object, so the old reference now shows the plain
        // 44-column map and bonus false.
        engine.transitionTo(0x038E, 10);
        assertFalse(level.bonus);
        assertEquals(44, level.map.getCols());
    }
}
