package main;

import common.TileMap;
import common.TileSize;

/**
 * This class handles the collision with the tile map
 * 
 */
public final class TileCollider {
  /**
   * How much the sprite slows down after each bounce
   */
  private int friction = 1;
  /**
   * Tile map to use
   */
  private TileMap tileMap;
  /**
   * Level to use
   */
  private Level level;
  /**
   * Vertical correction applied over empty tiles
   */
  final public int baseOffset;
  /**
   * Size of each of the four tile value ranges
   */
  private int segment;

  /**
   * Create a new collider instance
   * 
   * @param tileMap tile map to use
   * @param level level to use
   * @param baseOffset vertical correction over empty tiles
   * @param partCount Number of tile values, split into four ranges
   */
  public TileCollider(TileMap tileMap, Level level, int baseOffset, int partCount) {
    this.tileMap = tileMap;
    this.level = level;
    this.baseOffset = baseOffset;
    // Integer division drops any remainder, so tile values above segment * 4 fall into the first
    // range. With partCount 64, segment is 16 and the ranges are 1-16, 17-32, 33-48 and 49-64.
    this.segment = partCount / 4;
  }

  /**
   * Update the physics for all sprites (which want to be updated)
   * 
   * @param timeElapsed Delta time to advance
   */
  public final void update(int timeElapsed) {
    Sprite2 currentSprite;
    int correction[];
    int correctionX = 0, correctionY = 0;
    int flags;
    // Sprites are walked from the last index down to zero; each one is handled on its own, so the
    // order only decides which sprite moves first.
    for (int i = level.sprites.length - 1; i >= 0; --i) {
      currentSprite = level.sprites[i];

      if (!currentSprite.isCollidable()) {
        // Flags are cleared even for sprites that are skipped, so stale collisions never carry
        // over to a later frame when the sprite becomes collidable again.
        currentSprite.setCollisionFlags(0);
        continue;
      }

      // Correction from the tile under the sprite
      correction = computeCorrection(currentSprite.fixedX >> 9,
          currentSprite.fixedY >> 9);
      
      // The correction is per time unit and is scaled by the elapsed time below. A correction of
      // -3 over 20 time units moves the sprite by -60.
      correctionY = correction[1];
      correctionX = correction[0];
      correctionX *= timeElapsed;
      correctionY *= timeElapsed;

      // React to the collision flags
      flags = currentSprite.getCollisionFlags();
      // The flag checks are not exclusive. A sprite with both 8 and 16 set has its vertical
      // velocity cancelled by both blocks.
      if (flags != 0) {
        // Flag 16: slow down horizontally and stop moving down
        if ((flags & 16) != 0) {
          // Apply friction to the horizontal velocity
          if (currentSprite.velocityX > 0) {
            currentSprite.addVelocity(-(currentSprite.velocityY * friction) >> 2, 0);
            // If friction would reverse the horizontal direction, the remaining velocity is
            // cancelled so the sprite stops instead.
            if (currentSprite.velocityX < 0)
              currentSprite.addVelocity(-currentSprite.velocityX, 0);
          }
          else if (currentSprite.velocityX < 0) {
            currentSprite.addVelocity((currentSprite.velocityY * friction) >> 2, 0);
            if (currentSprite.velocityX > 0)
              currentSprite.addVelocity(-currentSprite.velocityX, 0);
          }
          // Stop moving down
          if (currentSprite.velocityY > 0) {
            currentSprite.addVelocity(0, -currentSprite.velocityY);
          }
          // Push out of ground
          if (currentSprite.getGroundOverlap() > 0) {
            currentSprite.pushBy(0, -currentSprite.getGroundOverlap());
          }
        }
        // Flag 8: stop vertical movement
        if ((flags & 8) != 0) {
          currentSprite.addVelocity(0, -currentSprite.velocityY);
          if (currentSprite.getGroundOverlap() < 0)
            currentSprite.pushBy(0, -currentSprite.getGroundOverlap());
        }
        // Flag 4: stop horizontal movement
        if ((flags & 4) != 0) {
          currentSprite.addVelocity(-currentSprite.velocityX, 0);
          if (currentSprite.getWallOverlap() > 0)
            currentSprite.pushBy(-currentSprite.getWallOverlap(), 0);
        }
        // Flag 2: stop horizontal movement
        if ((flags & 2) != 0) {
          currentSprite.addVelocity(-currentSprite.velocityX, 0);
          if (currentSprite.getWallOverlap() < 0)
            currentSprite.pushBy(-currentSprite.getWallOverlap(), 0);
        }
      }

      // Correct the position with respect to the tile map
      currentSprite.addVelocity(correctionX, correctionY);

      // Forget collisions
      currentSprite.setCollisionFlags(0);
    }
  }

  /**
   * Set the friction
   * 
   * @param amount Friction to set
   */
  public final void setFriction(int amount) {
    friction = amount;
  }

  /**
   * Compute the position correction for the passed position
   * 
   * @param x X coordinate
   * @param y Y coordinate
   * @return Array with the x and y correction
   */
  private final int[] computeCorrection(int x, int y) {
    // The tile map is indexed as row then column, so y is divided by the tile height and x by the
    // tile width.
    int tile = tileMap.getTile(y / TileSize.height, x / TileSize.width);

    int correctionY = 0, correctionX = 0;
    // Tile value 0 takes a fixed vertical offset instead of one of the four ranges. Negative
    // values fall through to the last branch and give a positive x correction.
    if (tile == 0)
      correctionY = baseOffset;
    else if (tile > segment * 3) {
      // With segment 16, tile 52 gives +4 on y, tile 40 gives -8 on y, tile 20 gives +4 on x and
      // tile 5 gives -5 on x.
      correctionY = tile - segment * 3;
    }
    else if (tile > segment * 2) {
      correctionY = -(tile - segment * 2);
    }
    else if (tile > segment) {
      correctionX = tile - segment;
    }
    else {
      correctionX = -tile;
    }

    int[] result = new int[2];
    result[0] = correctionX;
    result[1] = correctionY;
    return result;
  }
}
