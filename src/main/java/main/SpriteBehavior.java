package main;

import common.GameUtil;
import common.TileSize;

/**
 * This class encapsulates the behaviors for sprites
 * 
 */
public final class SpriteBehavior {
  /**
   * Per-sprite elapsed time and saved y-coordinates
   */
  private int[] elapsed, savedY;
  /**
   * Level to work with
   */
  private Level level;
  /**
   * X and y-coordinate of the player's sprite at the last update
   */
  private int playerX, playerY;
  
  /**
   * Set the level
   * 
   * @param level Level to use 
   */
  public SpriteBehavior(Level level) {
    this.level = level;
  }
  
  /**
   * Reset the timers and save each sprite's y-coordinate
   * 
   * @param src Sprite array whose length is used
   */
  public final void saveBaseline(Sprite2[] src) {
    // The elapsed times start at 0 here.
    elapsed = new int[src.length];
    savedY = new int[src.length];
    
    for(int i = 0; i < src.length; ++i) {
      // The y-coordinates are read from level.sprites, not from src, so src must not be longer
      // than level.sprites.
      savedY[i] = level.sprites[i].getY();
    }
  }

  private final int absolute(int value) {
    if(value > 0) {
      return value;
    }
    return -value;
  }
  
  /**
   * Update the behavior logic for the sprites
   * 
   * @param timeElapsed Delta time to advance
   */
  public final void update(int timeElapsed) {
    Sprite2 current, player;
    Sprite2[] sprites = level.sprites;
    
    player = sprites[Level.playerIndex];
    playerX = player.getX();
    playerY = player.getY();
    
    current = null;
    
    // Jump through all sprites to determine whether any of them is in range
    for(int i = sprites.length - 1; i >= 0; --i) {
      current = sprites[i];
      if(current == null || !current.isActive())
        continue;
      
      // We need to update once every period, so first check whether
      // we're ready to process at all
      elapsed[i] += timeElapsed;
      // Time carries over past each period, so leftover time counts toward the next update. A
      // sprite runs its behavior at most once per call.
      if(elapsed[i] < current.getPeriod())
        continue;
      elapsed[i] -= current.getPeriod();
      
      // Apply the sprite's behavior
      applyBehavior(current, i);
    }
  }
  
  /**
   * Update the sprite object with an occasional enemy behavior
   * 
   * @param current Current sprite to apply the behavior to
   * @param index Index of the sprite in the list of active ones
   */
  private final void applyBehavior(Sprite2 current, int index) {
    // Calculate distance from the player
    int dx = current.getX() - playerX, sprType = current.getType();
    int dy = current.getY() - playerY;
    
    // Calculate direction towards the player
    if(sprType != 15) {
      if (dx > 0) {
        current.setHeading(2);
        current.addFlags(1, 0);
      }
      else {
        current.setHeading(1);
        current.addFlags(2, 0);
      }
    }
    
    // React according to the sprite's type
    switch (sprType) {
      case 2:
      case 12:
        if (absolute(dx) < (GameUtil.screenWidth >> 1)
            && absolute(dy) < level.heights.getHeightAt(index)) {
          current.setHeading(2);
          current.addFlags(16, 0);
          SoundManager.playSound(7, false);
        }
        break;
      
      case 3:
      case 13:
        int bounceOffset = TileSize.height << 1;
        // Do the Y-axis look-out
        if (absolute(dy) <= TileSize.height << 1) {
          current.addFlags(16, 0);
          SoundManager.playSound(7, false);
        }

        // Move up and down around the saved y-coordinate
        if (current.getY() >= savedY[index] + bounceOffset) {
          current.setHeading(8);
          current.addFlags(4, 0);
        } 
        else if (current.getY() <= savedY[index] - bounceOffset) {
          current.setHeading(4);
          current.addFlags(8, 0);
        } 
        else {
          current.addFlags(8, 0);
        }
        break;
        
      case 14:
        current.addFlags(16, 0);
        SoundManager.playSound(7, false);
        break;
        
      case 15:
        if (current.getFrame() == 20) {
          current.addFlags(16, 0);
          SoundManager.playSound(2, false);
          break;
        }
        // Sound 2 plays only while the sprite shows frame 20 and is stopped on every other update.
        SoundManager.stopSound(2);
        break;
    }
  }
}
