package main;

import common.GameUtil;
import java.io.InputStream;
import java.io.InputStreamReader;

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
   * @param point Spawn point to place
   * @param type Edge section
   */
  private static final void applyPlacement(SpawnPoint point, int type) {
    switch(type) {
      case 0:
        point.x = 0;
        point.y = (GameUtil.screenHeight >> 1) +
            GameUtil.randomBelow(GameUtil.screenHeight >> 1);
        break;
      case 1:
        point.x = 0;
        point.y = GameUtil.randomBelow(GameUtil.screenHeight >> 1);
        break;
      case 2:
        point.y = 0;
        point.x = GameUtil.randomBelow(GameUtil.screenWidth >> 1);
        break;
      case 3:
        point.y = 0;
        point.x = (GameUtil.screenWidth >> 1) + 
            GameUtil.randomBelow(GameUtil.screenWidth >> 1);
        break;
      case 4:
        // Sections 4 to 7 lie beyond the right or bottom edge. Section 4 uses 1.5 times the width,
        // while 5, 6 and 7 use 1.25 times.
        point.x = GameUtil.screenWidth + (GameUtil.screenWidth >> 1);
        point.y = GameUtil.randomBelow(GameUtil.screenHeight >> 1);
        break;
      case 5:
        point.x = GameUtil.screenWidth + (GameUtil.screenWidth >> 2);
        point.y = (GameUtil.screenHeight >> 1) + 
            GameUtil.randomBelow(GameUtil.screenHeight >> 1);
        break;
      case 6:
        point.y = GameUtil.screenHeight + (GameUtil.screenHeight >> 2);
        point.x = (GameUtil.screenWidth >> 1) +
            GameUtil.randomBelow(GameUtil.screenWidth >> 1);
        break;
      case 7:
        point.y = GameUtil.screenHeight + (GameUtil.screenHeight >> 2);
        point.x = GameUtil.randomBelow(GameUtil.screenWidth >> 1);
        break;
    }
  }
  
  /**
   * Spawn a group of points of the specified placement type
   * 
   * @param group Group to use for the spawn table
   * @param spType Type of spawn to use for this group
   * @param maximum Upper bound for the random number of objects in this group
   * @return Array of spawn objects that can be assigned to levels
   */
  public final static SpawnPoint[] spawnGroup(int group, int spType, int maximum) {
    SpawnPoint point;
    // randomBelow(maximum) decides the group size, so the group can be empty.
    SpawnPoint[] result = new SpawnPoint[GameUtil.randomBelow(maximum)];

    for (int index = result.length - 1; index >= 0; --index) {
      point = new SpawnPoint();
      
      point.delay = 1000 + GameUtil.randomBelow(1000);
      point.group = group;
      point.prevIndex = -1;
      point.nextIndex = -1;
      
      // Construct a reasonable placement for the point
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
      
      applyPlacement(point, placement);
      
      result[index] = point;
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
      int spLen = 0, value = 0;
      int prop = 0, groupIdx = 0, currentSpawn = 0;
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
            value = readInt(rd, tmpBuffer);
            switch(prop) {
              case 0:
                sp.x = value;
                break;
              case 1:
                sp.y = value;
                break;
              case 2:
                sp.nextIndex = value;
                break;
              case 3:
                sp.prevIndex = value;
                break;
              case 4:
                sp.delay = value;
                break;
              case 5:
                sp.group = value;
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
