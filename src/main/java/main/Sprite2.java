package main;

import common.Animation;

/**
 * A sprite of the level: position, velocity, collision state, action flags and the row of the
 * type table (GameCanvas.levelData) that gives its size, speed and role.
 */
public final class Sprite2 {

    // Columns of a type table row
    static final int SHEET = 0, ANIM = 1, WIDTH = 2, HEIGHT = 3, PERIOD = 4, HEALTH = 5,
            SPEED = 6, JUMP = 7, COLLIDABLE = 8, ROLE = 9;

    // Roles
    static final int PLAYER = 0, ENEMY = 1, ITEM = 2, GOAL = 3, EVENT = 4, PLAYER_SHOT = 5,
            ENEMY_SHOT = 6;

    /**
     * Position of the top left corner, pixels << 9.
     */
    public int fixedX, fixedY;

    /**
     * Velocity, position units per millisecond.
     */
    public int velocityX, velocityY;

    /**
     * Action flags: 1 left, 2 right, 4 up, 8 down, 16 fire.
     */
    int actions;

    /**
     * 1 right, 2 left, 4 down, 8 up.
     */
    int heading;

    int health;

    /**
     * Time shown by the animation, in milliseconds.
     */
    int animTime;

    // Collision flags (16 ground below, 8 ceiling, 4 wall on the right, 2 wall on the left) and
    // the signed overlaps, in position units
    private int collision;
    int groundOverlap, wallOverlap;

    /**
     * props is the type table row given to spawn; this class only reads it.
     */
    private int type;
    private short[] props;
    private Animation animation;
    private boolean active;

    /**
     * Puts the sprite in play as the given type at x, y in pixels.
     */
    final void spawn(int type, short[] props, Animation animation, int x, int y) {
        // Resets position, speed, flags, health and animation time, so a removed sprite can be
        // spawned again as another type. groundOverlap and wallOverlap keep their old values.
        this.type = type;
        this.props = props;
        this.animation = animation;
        // Nine fraction bits: x 3 becomes 1536, and getX gives 3 back.
        fixedX = x << 9;
        fixedY = y << 9;
        velocityX = velocityY = 0;
        actions = collision = 0;
        // The player starts facing right (1); every other role starts facing left (2).
        heading = props[ROLE] == PLAYER ? 1 : 2;
        health = props[HEALTH];
        animTime = 0;
        active = true;
    }

    final void remove() {
        active = false;
    }

    public final int getX() {
        // The arithmetic shift rounds down, so fixedX -1 gives pixel -1, not 0.
        return fixedX >> 9;
    }

    public final int getY() {
        return fixedY >> 9;
    }

    final int getWidth() {
        return props[WIDTH];
    }

    final int getHeight() {
        return props[HEIGHT];
    }

    final int get(int column) {
        return props[column];
    }

    /**
     * Changes the velocity.
     */
    public final void addVelocity(int dx, int dy) {
        velocityX += dx;
        velocityY += dy;
    }

    /**
     * Moves the position.
     */
    public final void pushBy(int dx, int dy) {
        fixedX += dx;
        fixedY += dy;
    }

    public final int getCollisionFlags() {
        return collision;
    }

    public final void setCollisionFlags(int flags) {
        collision = flags;
    }

    /**
     * Overlap with the ground below (positive) or the ceiling (negative).
     */
    public final int getGroundOverlap() {
        return groundOverlap;
    }

    /**
     * Overlap with a wall on the right (positive) or on the left (negative).
     */
    public final int getWallOverlap() {
        return wallOverlap;
    }

    /**
     * Sets the action flags in add and clears those in remove.
     */
    public final void addFlags(int add, int remove) {
        // remove is applied last, so a flag given in both arguments ends up cleared.
        actions = (actions | add) & ~remove;
    }

    public final void setHeading(int heading) {
        this.heading = heading;
    }

    public final int getType() {
        return type;
    }

    /**
     * Milliseconds between behaviour updates; a type without behaviour never gets one.
     */
    public final int getPeriod() {
        // A PERIOD of 0 becomes Integer.MAX_VALUE rather than an interval of 0.
        return props[PERIOD] == 0 ? Integer.MAX_VALUE : props[PERIOD];
    }

    public final int getFrame() {
        return animation.getFrame(animTime);
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean isCollidable() {
        // A removed sprite never collides, whatever its type says.
        return active && props[COLLIDABLE] != 0;
    }

    final boolean overlaps(Sprite2 other) {
        // Edges are exclusive and compared in whole pixels: boxes that only touch, as when x +
        // width equals other.x, do not overlap.
        return other.getX() < getX() + getWidth() && getX() < other.getX() + other.getWidth()
                && other.getY() < getY() + getHeight() && getY() < other.getY() + other.getHeight();
    }
}
