package main;

import common.Animation;
import common.GameUtil;
import common.TileMap;
import common.TileSize;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * One level in play: its tile map, its sprites and the rules between them.
 *
 * The file name.lvl is a short table (GameUtil.loadShortTable): row 0 holds tile width, tile
 * height, the pull of empty tiles, the number of force tile values, the friction, the sprite count
 * and 1 for a ship level; then one row per sprite (type, column, row, sight range in tiles); then
 * the map rows. A tile value above the force tile values is solid. name.spn is the spawn table.
 */
public final class Level {

    public static int playerIndex = 0;

    // Free sprite slots for shots and spawned enemies
    private static final int FREE_SLOTS = 24;
    private static final int SPAWN_GROUPS = 4;
    // Sight range of spawned sprites, in tiles
    private static final short SPAWN_SIGHT = 2;
    /**
     * All in milliseconds.
     */
    private static final int HURT_TIME = 1000, RAY_TIME = 1000, END_TIME = 1000;

    public Sprite2[] sprites;

    /**
     * Sight range of each sprite slot, in tiles.
     */
    public TileMap heights;

    /**
     * 1 while the level takes no input.
     */
    public int state;
    public boolean finished;
    public boolean bonus;
    public int eventId;
    public int eventState;
    public long lastKeyTime;

    // Top left corner of the view, in pixels
    int viewX, viewY;
    // Time left before the player can be hurt again and before the watch ray is ready
    int hurtTime, rayTime;
    // Where the last watch ray ended, in pixels
    int rayEnd;
    TileMap map;
    int partCount;

    private final short[][] types;
    private final GameCanvas canvas;
    private TileCollider collider;
    private SpriteBehavior behavior;
    private Animation[] animations;
    private SpawnPoint[][] spawnTable;
    private int[] spawnNext = new int[SPAWN_GROUPS], spawnTimer = new int[SPAWN_GROUPS];
    private final Vector pending = new Vector();
    private boolean ship, onGround, inUpdraft;
    private int endTime;

    public Level(short[][] types, GameCanvas canvas) {
        this.types = types;
        this.canvas = canvas;
    }

    public final void load(String name) {
        short[][] data = GameUtil.loadShortTable(name + ".lvl");
        short[] head = data[0];
        // These are static, so each load changes tile size for every class that reads TileSize.
        TileSize.width = head[0];
        TileSize.height = head[1];
        // Values 1 to partCount are force tiles; anything higher is solid.
        partCount = head[3];
        int count = head[5];
        ship = head[6] != 0;

        // The map is what follows the head row and the sprite rows: 10 rows with 3 sprites leave 6
        // map rows.
        short[][] rows = new short[data.length - 1 - count][];
        System.arraycopy(data, 1 + count, rows, 0, rows.length);
        map = new TileMap(rows);
        collider = new TileCollider(map, this, head[2], partCount);
        collider.setFriction(head[4]);
        animations = GameUtil.loadAnimations("sprites");

        // Slots from count on are left for spawn to fill with shots and spawned enemies.
        sprites = new Sprite2[count + FREE_SLOTS];
        short[] sight = new short[sprites.length];
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = new Sprite2();
            // Free slots have no level row, so they get SPAWN_SIGHT.
            sight[i] = SPAWN_SIGHT;
            if (i < count) {
                short[] s = data[1 + i];
                place(sprites[i], s[0], s[1] * TileSize.width, s[2] * TileSize.height);
                sight[i] = s[3];
            }
        }
        // One row indexed by slot; getHeightAt turns a sight of 2 with 16-pixel tiles into 32
        // pixels.
        heights = new TileMap(new short[][] {sight});

        spawnTable = SpawnPoint.loadSpawnTable("/" + name + ".spn", SPAWN_GROUPS);
        for (int g = 0; g < SPAWN_GROUPS; ++g) {
            spawnNext[g] = 0;
            spawnTimer[g] = 0;
        }
        pending.removeAllElements();

        behavior = new SpriteBehavior(this);
        // Taken only after every level sprite is placed.
        behavior.saveBaseline(sprites);

        state = 0;
        finished = false;
        eventId = 0;
        eventState = 0;
        hurtTime = rayTime = endTime = 0;
        // Centres the view before the first update.
        updateView();
    }

    public final void release() {
        sprites = null;
        map = null;
        heights = null;
        collider = null;
        behavior = null;
        animations = null;
        spawnTable = null;
        pending.removeAllElements();
    }

    private final void place(Sprite2 s, int type, int x, int y) {
        short[] props = types[type];
        s.spawn(type, props, animations[props[Sprite2.ANIM]], x, y);
    }

    /**
     * Puts a sprite of the given type in the first free slot; returns null when none is free.
     */
    private final Sprite2 spawn(int type, int x, int y) {
        for (int i = 0; i < sprites.length; ++i) {
            if (!sprites[i].isActive()) {
                place(sprites[i], type, x, y);
                return sprites[i];
            }
        }
        return null;
    }

    /**
     * A key went down in the game: action is the game action, key the key code.
     */
    public final void keyPressed(int action, int key) {
        Sprite2 player = sprites[playerIndex];
        int flags = toFlags(action, key);
        // The first argument sets flags, the second clears them.
        player.addFlags(flags, 0);
        // Bits 1 to 8 are the four directions; the sound plays only in ship levels.
        if (ship && (flags & 15) != 0) {
            SoundManager.playSound(9, false);
        }
    }

    /**
     * A key went up; a key with no flag of its own (the diagonals) releases every direction.
     * Fire releases none and stays until the next update takes it.
     */
    public final void keyReleased(int action) {
        int flags = toFlags(action, 0);
        // Fire gives 16, and 16 & 15 is 0, so releasing fire clears nothing.
        sprites[playerIndex].addFlags(0, flags == 0 ? 15 : flags & 15);
    }

    private static final int toFlags(int action, int key) {
        // Keys 1, 3, 7 and 9 are checked first and give two directions whatever their game action.
        switch (key) {
            case Canvas.KEY_NUM1: return 1 | 4;
            case Canvas.KEY_NUM3: return 2 | 4;
            case Canvas.KEY_NUM7: return 1 | 8;
            case Canvas.KEY_NUM9: return 2 | 8;
        }
        switch (action) {
            case Canvas.LEFT: return 1;
            case Canvas.RIGHT: return 2;
            case Canvas.UP: return 4;
            case Canvas.DOWN: return 8;
            case Canvas.FIRE: return 16;
        }
        return 0;
    }

    /**
     * Advances the level by ms milliseconds. Returns 1 when the player reaches the goal, 3 once
     * the player has had no health left for a second, else 0.
     */
    public final int update(int ms) {
        if (finished) return 0;
        Sprite2 player = sprites[playerIndex];
        // Once the level has ended, only the timer runs; after END_TIME it returns 3.
        if (state == 1) {
            endTime += ms;
            return endTime > END_TIME ? 3 : 0;
        }
        // Timers may go below 0; every check uses <= 0 or > 0.
        if (hurtTime > 0) hurtTime -= ms;
        if (rayTime > 0) rayTime -= ms;

        // The player moves before SpriteBehavior sets the enemies' flags; act then applies those
        // flags to each enemy.
        movePlayer(player);
        behavior.update(ms);

        for (int i = 0; i < sprites.length; ++i) {
            Sprite2 s = sprites[i];
            if (!s.isActive()) continue;
            if (i != playerIndex) act(s);
            s.animTime += ms;
            // collide needs the position from before the move.
            int x0 = s.fixedX, y0 = s.fixedY;
            s.pushBy(s.velocityX * ms, s.velocityY * ms);
            // Only other sprites are removed here; the player falling out ends the level below.
            if (i != playerIndex && s.getY() > map.getRows() * TileSize.height) {
                // fell out of the map
                s.remove();
            } else if (s.isCollidable()) {
                collide(s, x0, y0);
            } else if (s.get(Sprite2.ROLE) >= Sprite2.PLAYER_SHOT && (solidAt(s) || outOfView(s))) {
                s.remove();
            }
        }
        // Runs after every sprite has its collision flags for this update.
        collider.update(ms);

        // Sound of a jumper when the player enters its column
        int tile = map.getTile(cell(player.fixedY, TileSize.height), cell(player.fixedX, TileSize.width));
        // The third quarter of force values; with partCount 8 that is 5 and 6.
        boolean updraft = tile > partCount / 4 * 2 && tile <= partCount / 4 * 3;
        if (updraft && !inUpdraft) SoundManager.playSound(3, false);
        // The sound plays only on entering, not on every update inside.
        inUpdraft = updraft;
        // Taken after collision, so the next movePlayer allows a jump only when standing.
        onGround = solidBelow(player);

        int result = settleHits(player);
        spawnWaves(ms);
        updateView();

        // A player below the map ends the level like one with no health.
        if (player.health <= 0 || player.getY() > map.getRows() * TileSize.height) {
            state = 1;
            endTime = 0;
        }
        return result;
    }

    /**
     * Turns the player's action flags into movement, a jump, a punch, the watch ray or a shot.
     */
    private final void movePlayer(Sprite2 p) {
        int a = p.actions;
        int speed = p.get(Sprite2.SPEED);
        // Left wins when left and right are both held.
        if ((a & 1) != 0) {
            p.velocityX = -speed;
            p.heading = 2;
        } else if ((a & 2) != 0) {
            p.velocityX = speed;
            p.heading = 1;
        } else if (ship) {
            p.velocityX = 0;
        }
        if (ship) {
            p.velocityY = (a & 4) != 0 ? -speed : (a & 8) != 0 ? speed : 0;
            if ((a & 16) != 0) fire(p, Sprite2.PLAYER_SHOT);
        } else {
            // onGround is cleared so the same update cannot jump twice.
            if ((a & 4) != 0 && onGround) {
                p.velocityY = -p.get(Sprite2.JUMP);
                onGround = false;
            }
            if ((a & 16) != 0) punch(p);
            if ((a & 8) != 0 && rayTime <= 0) watchRay(p);
        }
        // Fire takes one press
        p.addFlags(0, 16);
    }

    /**
     * Turns an enemy's action flags, set by SpriteBehavior, into movement and a shot.
     */
    private final void act(Sprite2 s) {
        int a = s.actions;
        // With no flags, an enemy keeps its velocity.
        if (a == 0) return;
        int speed = s.get(Sprite2.SPEED);
        if ((a & 1) != 0) s.velocityX = -speed;
        if ((a & 2) != 0) s.velocityX = speed;
        if ((a & 4) != 0) s.velocityY = -speed;
        if ((a & 8) != 0) s.velocityY = speed;
        if ((a & 16) != 0) fire(s, Sprite2.ENEMY_SHOT);
        // Flags are used once; SpriteBehavior must set them again.
        s.actions = 0;
    }

    /**
     * A shot of the given role leaves the sprite's centre in its heading.
     */
    private final void fire(Sprite2 s, int role) {
        // Type rows 8 and 9 are the player's and the enemies' shots.
        int type = role == Sprite2.PLAYER_SHOT ? 8 : 9;
        // Centred: a 4-wide shot from a 16-wide sprite starts 6 pixels in.
        Sprite2 shot = spawn(type, s.getX() + (s.getWidth() - types[type][Sprite2.WIDTH]) / 2,
                s.getY() + (s.getHeight() - types[type][Sprite2.HEIGHT]) / 2);
        // With every slot taken, no shot is fired.
        if (shot == null) return;
        int speed = shot.get(Sprite2.SPEED);
        shot.heading = s.heading;
        shot.velocityX = s.heading == 1 ? speed : s.heading == 2 ? -speed : 0;
        // Heading 4 gives positive velocityY, heading 8 negative; other headings leave that axis
        // at 0.
        shot.velocityY = s.heading == 4 ? speed : s.heading == 8 ? -speed : 0;
    }

    private final void punch(Sprite2 p) {
        int reach = p.getWidth();
        // The box is one player width just ahead: a 16-wide player at 100 facing right strikes
        // from 116 to 132.
        int x = p.heading == 2 ? p.getX() - reach : p.getX() + reach;
        boolean landed = false;
        for (int i = 0; i < sprites.length; ++i) {
            Sprite2 s = sprites[i];
            if (s.isActive() && s.get(Sprite2.ROLE) == Sprite2.ENEMY
                    && s.getX() < x + reach && x < s.getX() + s.getWidth()
                    && s.getY() < p.getY() + p.getHeight() && p.getY() < s.getY() + s.getHeight()) {
                landed = true;
                // One punch hits every enemy in the box; sound 5 for a hit that leaves it alive,
                // damage plays its own on a kill.
                if (!damage(s)) SoundManager.playSound(5, false);
            }
        }
        if (!landed) SoundManager.playSound(4, false);
    }

    /**
     * The ray hits the nearest enemy in the heading, at the player's height, within half a screen.
     */
    private final void watchRay(Sprite2 p) {
        rayTime = RAY_TIME;
        int dir = p.heading == 2 ? -1 : 1;
        int from = p.getX() + (dir > 0 ? p.getWidth() : 0);
        int range = GameUtil.screenWidth >> 1;
        Sprite2 target = null;
        for (int i = 0; i < sprites.length; ++i) {
            Sprite2 s = sprites[i];
            if (!s.isActive() || s.get(Sprite2.ROLE) != Sprite2.ENEMY) continue;
            if (s.getY() >= p.getY() + p.getHeight() || p.getY() >= s.getY() + s.getHeight()) continue;
            int d = dir > 0 ? s.getX() - from : from - (s.getX() + s.getWidth());
            // Enemies up to a player width behind the start still count; each hit narrows range to
            // the nearest. A 240-pixel screen starts at 120.
            if (d >= -p.getWidth() && d < range) {
                range = d;
                target = s;
            }
        }
        // Without a target the ray ends at full range.
        rayEnd = from + dir * range;
        SoundManager.playSound(11, false);
        if (target != null) damage(target);
    }

    /**
     * Takes one health from an enemy; returns true when that destroys it.
     */
    private final boolean damage(Sprite2 s) {
        // Health is taken before the test, so 1 means one hit destroys.
        if (--s.health > 0) return false;
        s.remove();
        SoundManager.playSound(6, false);
        return true;
    }

    private final int settleHits(Sprite2 player) {
        for (int i = 0; i < sprites.length; ++i) {
            Sprite2 s = sprites[i];
            if (i == playerIndex || !s.isActive()) continue;
            int role = s.get(Sprite2.ROLE);
            if (role == Sprite2.PLAYER_SHOT) {
                // A player shot hits at most one enemy, then is gone.
                for (int j = 0; j < sprites.length; ++j) {
                    Sprite2 e = sprites[j];
                    if (e.isActive() && e.get(Sprite2.ROLE) == Sprite2.ENEMY && s.overlaps(e)) {
                        s.remove();
                        damage(e);
                        break;
                    }
                }
                // Player shots never reach the player checks below.
                continue;
            }
            if (!s.overlaps(player)) continue;
            switch (role) {
                case Sprite2.ENEMY_SHOT:
                    s.remove();
                    // fall through
                case Sprite2.ENEMY:
                    // A hit gives HURT_TIME of no damage, so touching an enemy costs one health
                    // per second at most.
                    if (hurtTime <= 0) {
                        player.health--;
                        hurtTime = HURT_TIME;
                    }
                    break;
                case Sprite2.ITEM:
                    s.remove();
                    // Capped at the type's HEALTH column.
                    if (player.health < player.get(Sprite2.HEALTH)) player.health++;
                    SoundManager.playSound(8, false);
                    break;
                case Sprite2.GOAL:
                    // Returns at once; later slots are not checked this update.
                    return 1;
                case Sprite2.EVENT:
                    // The in-game cutscene shows once; GameCanvas sets eventState when it closes
                    if (eventState == 0 && eventId != 64) {
                        eventId = 64;
                        canvas.cutscenePage = 0;
                        // String id 64 + 53, that is 117.
                        canvas.cutsceneLastPage = canvas.gameScreen.layoutCutscene(eventId + 53);
                        canvas.setState(22);
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * Each group of the spawn table is a chain: a point fires delay ms after the one before it,
     * then hands on to its nextIndex (-1 ends the chain). A point puts one sprite of type group at
     * its column and row; a negative column instead sends a wave from the screen edges
     * (SpawnPoint.spawnGroup with the placement -column and at most row - 1 sprites).
     */
    private final void spawnWaves(int ms) {
        if (spawnTable != null) {
            for (int g = 0; g < SPAWN_GROUPS; ++g) {
                // A missing group or a nextIndex of -1 stops that chain.
                if (spawnTable[g] == null || spawnNext[g] < 0) continue;
                SpawnPoint p = spawnTable[g][spawnNext[g]];
                spawnTimer[g] += ms;
                if (spawnTimer[g] < p.delay) continue;
                // The timer restarts on each firing, so delay counts from the point before.
                spawnTimer[g] = 0;
                spawnNext[g] = p.nextIndex;
                if (p.x >= 0) {
                    spawn(p.group, p.x * TileSize.width, p.y * TileSize.height);
                } else {
                    SpawnPoint[] wave = SpawnPoint.spawnGroup(p.group, -p.x, p.y);
                    for (int i = 0; i < wave.length; ++i) {
                        // Wave positions are relative to the view, taken when the wave starts.
                        wave[i].x += viewX;
                        wave[i].y += viewY;
                        pending.addElement(wave[i]);
                    }
                }
            }
        }
        // Walks backwards so removing an element does not skip the next.
        for (int i = pending.size() - 1; i >= 0; --i) {
            SpawnPoint p = (SpawnPoint) pending.elementAt(i);
            p.delay -= ms;
            // The point is dropped before spawning, so with no free slot it is lost.
            if (p.delay <= 0) {
                pending.removeElementAt(i);
                spawn(p.group, p.x, p.y);
            }
        }
    }

    /**
     * Sets the collision flags and overlaps that TileCollider reacts to, for a sprite that moved
     * from x0, y0. Walls are looked for at the rows it left from, floors and ceilings at every row
     * it crossed.
     */
    private final void collide(Sprite2 s, int x0, int y0) {
        // Positions have 9 fraction bits: 16 pixels are 8192 units.
        int w = s.getWidth() << 9, h = s.getHeight() << 9;
        int tw = TileSize.width << 9, th = TileSize.height << 9;
        int flags = 0;
        int dx = s.fixedX - x0, dy = s.fixedY - y0;
        if (dx != 0) {
            int edge = dx > 0 ? s.fixedX + w - 1 : s.fixedX;
            int col = cell(edge, TileSize.width);
            if (solidSpan(col, col, cell(y0, TileSize.height), cell(y0 + h - 1, TileSize.height))) {
                flags |= dx > 0 ? 4 : 2;
                // Positive going right, negative going left; one pixel into the wall gives 512.
                s.wallOverlap = dx > 0 ? edge + 1 - col * tw : edge - (col + 1) * tw;
            }
        }
        // Steps back out of the wall first, so a wall column is not taken for floor.
        int left = s.fixedX - ((flags & 6) != 0 ? s.wallOverlap : 0);
        int c0 = cell(left, TileSize.width), c1 = cell(left + w - 1, TileSize.width);
        if (dy > 0) {
            // Every row crossed is tested, so a fast fall cannot pass through a one-tile floor.
            for (int r = cell(y0 + h - 1, TileSize.height); r <= cell(s.fixedY + h - 1, TileSize.height); ++r) {
                if (solidSpan(c0, c1, r, r)) {
                    flags |= 16;
                    // How far the bottom sank into the floor row; for a ceiling below it is
                    // negative.
                    s.groundOverlap = s.fixedY + h - r * th;
                    break;
                }
            }
        } else if (dy < 0) {
            for (int r = cell(y0, TileSize.height); r >= cell(s.fixedY, TileSize.height); --r) {
                if (solidSpan(c0, c1, r, r)) {
                    flags |= 8;
                    s.groundOverlap = s.fixedY - (r + 1) * th;
                    break;
                }
            }
        }
        s.setCollisionFlags(flags);
    }

    private static final int cell(int fixed, int size) {
        // Any negative position gives -1. 8192 with 16-pixel tiles gives cell 1.
        return fixed < 0 ? -1 : (fixed >> 9) / size;
    }

    /**
     * Columns outside the map are walls; rows outside it are open.
     */
    final boolean isSolid(int row, int col) {
        // Sprites cannot leave sideways but can fall out below.
        if (col < 0 || col >= map.getCols()) return true;
        return map.getTile(row, col) > partCount;
    }

    private final boolean solidSpan(int c0, int c1, int r0, int r1) {
        for (int r = r0; r <= r1; ++r) {
            if (r < 0 || r >= map.getRows()) continue;
            for (int c = c0; c <= c1; ++c) {
                if (isSolid(r, c)) return true;
            }
        }
        return false;
    }

    private final boolean solidAt(Sprite2 s) {
        return solidSpan(cell(s.fixedX, TileSize.width), cell(s.fixedX + (s.getWidth() << 9) - 1, TileSize.width),
                cell(s.fixedY, TileSize.height), cell(s.fixedY + (s.getHeight() << 9) - 1, TileSize.height));
    }

    private final boolean solidBelow(Sprite2 s) {
        // The row just under the sprite's bottom edge.
        int r = cell(s.fixedY + (s.getHeight() << 9), TileSize.height);
        return solidSpan(cell(s.fixedX, TileSize.width), cell(s.fixedX + (s.getWidth() << 9) - 1, TileSize.width), r, r);
    }

    private final boolean outOfView(Sprite2 s) {
        return s.getX() + s.getWidth() < viewX || s.getX() > viewX + GameUtil.screenWidth
                || s.getY() + s.getHeight() < viewY || s.getY() > viewY + GameUtil.screenHeight;
    }

    /**
     * Centres the view on the player, kept inside the map.
     */
    private final void updateView() {
        Sprite2 p = sprites[playerIndex];
        // A 320-pixel map on a 240-pixel screen keeps viewX from 0 to 80.
        viewX = clamp(p.getX() + p.getWidth() / 2 - GameUtil.screenWidth / 2,
                map.getCols() * TileSize.width - GameUtil.screenWidth);
        viewY = clamp(p.getY() + p.getHeight() / 2 - GameUtil.screenHeight / 2,
                map.getRows() * TileSize.height - GameUtil.screenHeight);
    }

    private static final int clamp(int v, int max) {
        // A map no larger than the screen pins the view at 0.
        return v > max ? (max > 0 ? max : 0) : (v < 0 ? 0 : v);
    }
}
