package main;

import common.GameUtil;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * This class handles loading spawn table data from a file
 * 
 */
public final class SpawnPoint {
  /**
   * X position of spawn
   */
  public int x;
  /**
   * Y position of spawn
   */
  public int y;
  /**
   * Index of the next spawn object, -1 if none
   */
  public int nextIndex;
  /**
   * Index of the previous spawn object, -1 if none
   */
  public int prevIndex;
  /**
   * Time to wait before spawning
   */
  public int delay;
  /**
   * Group to which the spawn object is assigned
   */
  public int group;
  
  /**
   * Get a numerical value from inside a stream reader, this assumes the value is a 
   * 32-bit integer.
   * 
   * @param rd Reader to pull data from
   * @param buffer Temporary buffer to hold the data. You can cache it somewhere so
   *        that you don't have to allocate memory on every invocation.
   * @return The read value
   */
  private static final int readInt(InputStreamReader rd, StringBuffer buffer) {
    int value = 0;
    char currentChar;
    buffer.delete(0, buffer.length());
    try {
      // Read digits until the delimiter or the end of the stream is found
      currentChar = (char) rd.read();
      // Casting -1 to char gives 0xFFFF, so the end of the stream is compared in that same form.
      // Characters other than digits and '-' are skipped.
      while(currentChar != ';' && currentChar != ',' && currentChar != (char) -1) {
        // Put digits (and minus sign) into the buffer
        if(currentChar >= '0' && currentChar <= '9'
            || currentChar == '-') {
          buffer.append(currentChar);
        }
        currentChar = (char) rd.read();
      }
      // An empty or malformed field makes parseInt throw; the exception is swallowed and 0 is
      // returned.
      value = Integer.parseInt(buffer.toString());
      buffer.delete(0,  buffer.length());
    } catch (Throwable exc) {
    }
    return value;
  }
  
  /**
   * Place the spawn point at a random position along one of eight sections
   * (0-7) on or beyond the screen edges.
   * 
   * @param bullet Object prototype
   * @param type Edge section
   */
  private static final void applyPlacement(SpawnPoint bullet, int type) {
    switch(type) {
      case 0:
        bullet.x = 0;
        bullet.y = (GameUtil.screenHeight >> 1) +
            GameUtil.randomBelow(GameUtil.screenHeight >> 1);
        break;
      case 1:
        bullet.x = 0;
        bullet.y = GameUtil.randomBelow(GameUtil.screenHeight >> 1);
        break;
      case 2:
        bullet.y = 0;
        bullet.x = GameUtil.randomBelow(GameUtil.screenWidth >> 1);
        break;
      case 3:
        bullet.y = 0;
        bullet.x = (GameUtil.screenWidth >> 1) + 
            GameUtil.randomBelow(GameUtil.screenWidth >> 1);
        break;
      case 4:
        // Sections 4 to 7 lie beyond the right or bottom edge. Section 4 uses 1.5 times the width,
        // while 5, 6 and 7 use 1.25 times.
        bullet.x = GameUtil.screenWidth + (GameUtil.screenWidth >> 1);
        bullet.y = GameUtil.randomBelow(GameUtil.screenHeight >> 1);
        break;
      case 5:
        bullet.x = GameUtil.screenWidth + (GameUtil.screenWidth >> 2);
        bullet.y = (GameUtil.screenHeight >> 1) + 
            GameUtil.randomBelow(GameUtil.screenHeight >> 1);
        break;
      case 6:
        bullet.y = GameUtil.screenHeight + (GameUtil.screenHeight >> 2);
        bullet.x = (GameUtil.screenWidth >> 1) +
            GameUtil.randomBelow(GameUtil.screenWidth >> 1);
        break;
      case 7:
        bullet.y = GameUtil.screenHeight + (GameUtil.screenHeight >> 2);
        bullet.x = GameUtil.randomBelow(GameUtil.screenWidth >> 1);
        break;
    }
  }
  
  /**
   * Spawn a group of bullets of the specified type
   * 
   * @param group Group to use for the spawn table
   * @param spType Type of spawn to use for this group
   * @param maximum Upper bound for the random number of objects in this group
   * @return Array of spawn objects that can be assigned to levels
   */
  public final static SpawnPoint[] spawnGroup(int group, int spType, int maximum) {
    SpawnPoint bullet;
    // randomBelow(maximum) decides the group size, so the group can be empty.
    SpawnPoint[] result = new SpawnPoint[GameUtil.randomBelow(maximum)];

    for (int index = result.length - 1; index >= 0; --index) {
      bullet = new SpawnPoint();
      
      bullet.delay = 1000 + GameUtil.randomBelow(1000);
      bullet.group = group;
      bullet.prevIndex = -1;
      bullet.nextIndex = -1;
      
      // Construct a reasonable placement for the bullet
      int placement = 0;
      switch(spType) {
        case 3:
          // This gives sections 2 to 5, since randomBelow(16) >> 2 yields 0-3 when randomBelow
          // returns values below its bound.
          placement = 2 + (GameUtil.randomBelow(16) >> 2);
          break;
        case 4:
          // randomBelow(1) can only return 0 if it returns values below its bound, and then this
          // is always section 6. Spawn types not listed use section 0.
          placement = 6 - GameUtil.randomBelow(1);
          break;
        case 6:
          placement = 2;
          break;
        case 7:
          placement = GameUtil.randomBelow(8);
          break;
      }
      
      applyPlacement(bullet, placement);
      
      result[index] = bullet;
    }
    
    return result;
  }
  
  /**
   * Load spawn table from given resource, the table will have
   * exactly groupCount spawn lists.
   * 
   * @param path Resource path to use
   * @param groupCount Number of renderable groups in this table
   * @return Spawn table instance ready to be put into a level
   */
  public final static SpawnPoint[][] loadSpawnTable(
      String path, int groupCount) {
    SpawnPoint[][] spawnTable = null;
    
    try {
      // Open the selected stream resource
      InputStream ins = SpawnPoint.class.
          getResourceAsStream(path);
      InputStreamReader rd = new InputStreamReader(ins);
      StringBuffer tmpBuffer = new StringBuffer();
      
      // Read and parse spawn table data
      int spLen = 0, iterator = 0;
      int prop = 0, groupIdx = 0, currentSpawn = 0;
      Vector<SpawnPoint[]> spawnPoints = new Vector<SpawnPoint[]>();
      SpawnPoint sp = null;
      
      // Read how many groups we have
      spLen = readInt(rd, tmpBuffer);
      // When the header is 0 or unreadable, the method returns null instead of an empty table.
      if(spLen > 0)
        spawnTable = new SpawnPoint[groupCount][];
      
      // [header; vector of vectors: [GroupID; foreach(objectID)]]
      for(int group = 0; group < spLen; ++group) {
        // Retrieve group's index and size
        groupIdx = readInt(rd, tmpBuffer);
        // groupIdx comes from the file. An index at or above groupCount throws, and the whole
        // table becomes null.
        int sectSize = readInt(rd, tmpBuffer);
        
        // Allocate new spawn points array for parsing this group
        spawnTable[groupIdx] = 
          new SpawnPoint[sectSize];
        
        // Read the spawn points of this group
        for(currentSpawn = 0; currentSpawn < sectSize; ++currentSpawn) {
          sp = new SpawnPoint();
          
          // Each spawn point is six fields in a fixed order: x, y, next, previous, delay and
          // group.
          for(prop = 0; prop < 6; ++prop) {
            iterator = readInt(rd, tmpBuffer);
            switch(prop) {
              case 0:
                sp.x = iterator;
                break;
              case 1:
                sp.y = iterator;
                break;
              case 2:
                sp.nextIndex = iterator;
                break;
              case 3:
                sp.prevIndex = iterator;
                break;
              case 4:
                sp.delay = iterator;
                break;
              case 5:
                sp.group = iterator;
                break;
            }
          }
          
          spawnTable[groupIdx][currentSpawn] = sp;
        }
      }
      
      rd.close();
      
    }
    catch (Throwable exc) {
      // Any failure while parsing discards the whole table, so a partly filled table is never
      // returned.
      spawnTable = null;
    }
    
    return spawnTable;
  }
}
