/*
 * Holds the race state and drives it frame by frame: a tile map read from a resource, fixed pools
 * of car and particle bodies, images read in sequence from a resource archive, and a camera. Setup
 * runs in order: the constructor allocates everything, openPackage reads the archive's size table,
 * loadAllImages takes the images in archive order and closes the stream, and resetLevel loads the
 * map, frees all bodies, spawns the driven car, seeds its trails and centres the camera. Each
 * frame, updateCars turns the static input flags into thrust and steering, then moveCar tests
 * moves against the map through integrateCar and collideWithMap, spawning dust and spark
 * particles. The draw methods turn world pixels into screen pixels by subtracting cameraX and
 * cameraY. The input flags, the map size and loopIndex are static, so all instances share them.
 */
package obdarel;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Created with the GameCanvas whose sound, font, strings, raceTime and onWallCrash it calls; every
 * body and image array is allocated once in the constructor and reused across levels.
 */
class RaceWorld
{
  /**
   * The parity of this counter gates friction in integrateCar and trail shifting in drawTrails;
   * resetLevel sets it back to 0.
   */
  int frameTick;
  private int phase;
  /**
   * Indexed [column][row], so tiles[x][y]; each byte is both a sprite index for drawTiles and a
   * class for collideWithMap, and loadMap replaces the array with the file's dimensions.
   */
  private byte[][] tiles; 
  /**
   * Indexed by tile value; loadAllImages fills slots 0 to 37, with slots 0 and 1 sharing one
   * image.
   */
  public Image sprites[];
  /**
   * Indexed [car type][heading]: the playerType row holds eight headings plus four shadow images
   * at 8 to 11, the aiType row eight headings only.
   */
  public Image carImages[][];
  /**
   * drawParticles uses the particle type as the row, so dust (type 0) animates through row 0 and
   * sparks (type 3) always show row 3, column 0; row 2 holds the HUD icons.
   */
  public Image hudImages[][];
  public Image shadowImage;
  public Image titleHeadingImage;
  public Image titleImage;
  public Image logoImage;
  private GameCanvas game;
  /**
   * Rows 1 and 2, filled by initCarStats, hold {half of top speed, acceleration, turn rate} for
   * the player and AI car types; spawnCar doubles column 0.
   */
  public int[][] carStats;
  public int[][] pointTable;
  /**
   * Indexed [car][point][0 = x, 1 = y]; point 0 is the newest position and point trailLength - 1
   * the oldest.
   */
  public int[][][] trailPoints;
  /**
   * When 1, the driven car is spawned with the player type's stats and images, otherwise with the
   * AI type's.
   */
  int gameMode;

  /**
   * Defaults that size the first tile array; loadMap overwrites both from the map file, and being
   * static they are shared by every instance.
   */
  static byte mapHeight = 120;
  static byte mapWidth = 120;
  /**
   * A centre or corner on this tile value calls game.onWallCrash in collideWithMap.
   */
  static byte wallTile = 19;

  static int spriteCount = 108;

  static byte trailLength = 6;
  /**
   * playerType and aiType below are both car types and row indices into carImages; carStats uses
   * rows 1 and 2 for the same two types.
   */
  static byte carCount = 2;
  static byte playerType = 0;
  static byte aiType = 1;

  static byte carImageTypes = 2;
  static byte hudRows = 4;
  static byte particleCount = 20;
  static byte defaultType = 0;
  static byte particleType = 0;

  /**
   * tileSize must stay equal to 1 << tileShift, since drawTiles mixes shifts with multiplication
   * and remainders by tileSize.
   */
  static byte tileSize = 16;
  static int tileShift = 4; // quick replacement for division by 16
  /**
   * Slot of the car steered by updateInput and read by the sound, dust and HUD code; setupLevel
   * sets it together with spawnIndex.
   */
  static byte playerCar = 0;
  /**
   * Slot spawned by setupLevel; centerCamera centres on this car.
   */
  static byte spawnIndex;

  /**
   * Fixed pools: a body is active while its life is non-zero, and spawnCar and spawnDebris claim
   * the first slot whose life is 0.
   */
  MovingBody cars[] = new MovingBody[carCount];
  MovingBody particles[] = new MovingBody[particleCount];
  /**
   * Zero-based; resetLevel loads map file level + 1 and setupLevel picks the starting heading from
   * it.
   */
  static int level;

  /**
   * updateInput reads these as held inputs or one-shot events, and resetLevel clears every one of
   * them.
   */
  static boolean accelerating;
  static boolean braking;
  static boolean turningLeft;
  static boolean turningRight;
  static boolean steerRight;
  static boolean handbrake;
  static boolean boost;
  static boolean nitro;
  static boolean slowDown;
  static boolean drift;
  static boolean honk;
  static boolean horn;
  static boolean crash;
  static boolean pause;
  static boolean collision;
  static boolean wallHit;
  static boolean finished = false;
  static boolean hit;
  static boolean spin;
  static boolean skid;
  static boolean bump;
  static boolean jump;
  static boolean flip;
  static boolean gripLost;
  static boolean scrape;
  static boolean offRoad;
  static boolean pressed;
  static boolean retry;
  static boolean lap;
  static boolean penalty;
  static boolean startFlag;
  static boolean resetFlag;
  static boolean tickFlag;
  static boolean clearFlag = false;
  /**
   * One counter shared by the constructor, openPackage, spawnCar and collideWithMap, so a loop
   * driven by it must not call anything that also resets it.
   */
  static int loopIndex;
  /**
   * Must be set before centerCamera, drawTiles or the HUD run, since the camera clamps and the
   * visible tile range depend on them.
   */
  static int screenWidth;
  static int screenHeight;
  /**
   * World pixel shown at the screen's top-left corner, set only by centerCamera.
   */
  int cameraX;
  int cameraY;
  /**
   * True when the archive was opened from /spakdata; the unpacked /pakdata layout has 26 more
   * bytes in each table entry.
   */
  boolean packed = false;
  /**
   * Scratch buffer shared by openPackage and loadImage; an image larger than 1024 bytes would
   * overflow it, so loadImage would return null.
   */
  byte buffer[];
  DataInputStream reader;
  /**
   * imageSizes[i] is the byte length of the i-th image in the archive; imageIndex is the next one
   * loadImage reads.
   */
  short imageSizes[];
  short imageIndex = 0;
  short imageCount = 0;
  short packIndex = 0;
  Random random = new Random();

  /**
   * Allocates each pool slot and array once, so later code can index them without null checks; the
   * tile array gets the default 120 by 120 size until a map is loaded.
   */
  RaceWorld(GameCanvas gc)
  {
    game = gc;
    phase = 1; 
    carStats = new int[3][3];
    pointTable = new int[11][2];
    trailPoints = new int[carCount][trailLength][2];
    tiles = new byte[mapWidth][mapHeight];
    loopIndex = 0;
    do
    {
      if(loopIndex >= carCount)
      {
        break;
      }
      cars[loopIndex] = new MovingBody(defaultType);
      loopIndex++;
    } while(true);
    loopIndex = 0;
    do
    {
      if(loopIndex >= particleCount)
      {
        break;
      }
      particles[loopIndex] = new MovingBody(particleType);
      loopIndex++;
    } while(true);
    sprites = new Image[spriteCount];
    carImages = new Image[carImageTypes][12];
    hudImages = new Image[hudRows][10];
  }

  /**
   * Callers take this modulo n to pick a value from 0 to n - 1.
   */
  public int nextAbsRandom()
  {
    return Math.abs(random.nextInt());
  }

  /**
   * Releases the archive stream and scratch buffer once all images are read; loadImage cannot run
   * after this because the buffer is gone.
   */
  public void closeStream()
  {
    try
    {
      reader.close();
      reader = null;
      buffer = null;
      System.gc();
    }
    catch(Exception exception) { }
  }

  /**
   * Reads the archive's size table so loadImage can later take each image by its length; the table
   * comes before the image data, so the stream is left at the first image.
   */
  public void openPackage()
  {
    int countLow = 0;
    int sizeLow = 0;
    buffer = new byte[1024];
    try
    {
      // The packed archive is preferred; the unpacked one is used only when /spakdata is not
      // present.
      InputStream packStream = (getClass()).getResourceAsStream("/spakdata");
      if(packStream == null)
      {
        packed = false;
        reader = new DataInputStream((getClass()).getResourceAsStream("/pakdata"));
      } else
      {
        reader = new DataInputStream(packStream);
        packed = true;
      }
      reader.read(buffer, 0, 1);
      // The count is two bytes, low byte first; with bytes 0x05 then 0x01 the count is 0x0105, or
      // 261.
      countLow = buffer[0];
      reader.read(buffer, 0, 1);
      // Masking with 0xff undoes sign extension: a low byte of 0x90 reads as -112 but masks to
      // 144.
      imageCount = (short)((buffer[0] & 0xff) << 8 | countLow & 0xff);
      imageSizes = new short[imageCount];
      do
      {
        if(imageIndex >= imageCount)
        {
          break;
        }
        if(!packed)
        {
          // entries of the unpacked archive carry 26 extra bytes before the size
          for(loopIndex = 0; loopIndex < 24; loopIndex++)
          {
            reader.readByte();
          }

          reader.read(buffer, 0, 1);
          reader.read(buffer, 0, 1);
        }
        reader.read(buffer, 0, 1);
        sizeLow = buffer[0];
        reader.read(buffer, 0, 1);
        byte sizeHigh = buffer[0];
        // Same little-endian rule as the count: low 0x34 and high 0x02 give a size of 564 bytes.
        imageSizes[imageIndex] = (short)((sizeHigh & 0xff) << 8 | sizeLow & 0xff);
        imageIndex++;
      } while(true);
      // Restarting at entry 0 lines the size table up with the image data that follows it in the
      // stream.
      imageIndex = 0;
    }
    catch(Exception exception) { 
        
    }
  }

  /**
   * Takes the next imageSizes[imageIndex] bytes from the stream, decodes them and advances
   * imageIndex, so images come out strictly in archive order; the argument is not read.
   */
  public Image loadImage(String s)
  {
    Image image;
    try
    {
      if(1 == 1)
      {
        // readByte blocks until a byte arrives, so the whole image length is always gathered; a
        // plain read can return fewer bytes than asked.
        for(int i = 0; i < imageSizes[imageIndex]; i++)
          buffer[i] = reader.readByte();

        image = Image.createImage(buffer, 0, imageSizes[imageIndex]);
        imageIndex++;
        return image;
      }
      if(reader.read(buffer, 0, imageSizes[imageIndex]) == -1)
      {
        System.gc();
        reader.close();
        reader = null;
        System.gc();
        packIndex++;
          
        if(packed)
          reader = new DataInputStream((getClass()).getResourceAsStream((new StringBuffer()).append("/spakdata").append(packIndex).toString()));
        else
          reader = new DataInputStream((getClass()).getResourceAsStream((new StringBuffer()).append("/pakdata").append(packIndex).toString()));
            
        reader.read(buffer, 0, imageSizes[imageIndex]);
      }
        
      image = Image.createImage(buffer, 0, imageSizes[imageIndex]);
        
      imageIndex++;
    }
    catch(Exception exception) { 
        // Returns null on end of stream, an image that does not fit the buffer or undecodable
        // data; imageIndex is then not advanced.
        return null;
    }
    return image;
    
  }

  /**
   * Makes 67 loadImage calls whose order must match the archive exactly: adding, removing or
   * reordering one shifts every later image into the wrong slot.
   */
  public Image loadAllImages()
  {
    try
    {
      titleImage = loadImage("");
      logoImage = loadImage("");
      // One image fills both tile values 0 and 1.
      sprites[0] = sprites[1] = loadImage("");
      sprites[2] = loadImage("");
      sprites[3] = loadImage("");
      sprites[4] = loadImage("");
      sprites[5] = loadImage("");
      sprites[6] = loadImage("");
      sprites[7] = loadImage("");
      sprites[8] = loadImage("");
      sprites[9] = loadImage("");
      sprites[10] = loadImage("");
      sprites[11] = loadImage("");
      sprites[12] = loadImage("");
      sprites[13] = loadImage("");
      sprites[14] = loadImage("");
      sprites[15] = loadImage("");
      sprites[16] = loadImage("");
      sprites[17] = loadImage("");
      sprites[wallTile] = loadImage("");
      sprites[20] = loadImage("");
      sprites[21] = loadImage("");
      sprites[22] = loadImage("");
      sprites[23] = loadImage("");
      sprites[24] = loadImage("");
      sprites[25] = loadImage("");
      sprites[26] = loadImage("");
      sprites[27] = loadImage("");
      sprites[28] = loadImage("");
      sprites[29] = loadImage("");
      sprites[30] = loadImage("");
      sprites[31] = loadImage("");
      sprites[32] = loadImage("");
      sprites[33] = loadImage("");
      sprites[34] = loadImage("");
      sprites[35] = loadImage("");
      sprites[36] = loadImage("");
      sprites[37] = loadImage("");
      // The player row's extra entries 8 to 11 are the shadow images that drawCars picks by
      // heading pair.
      carImages[playerType][0] = loadImage("");
      carImages[playerType][1] = loadImage("");
      carImages[playerType][2] = loadImage("");
      carImages[playerType][3] = loadImage("");
      carImages[playerType][4] = loadImage("");
      carImages[playerType][5] = loadImage("");
      carImages[playerType][6] = loadImage("");
      carImages[playerType][7] = loadImage("");
      carImages[playerType][8] = loadImage("");
      carImages[playerType][9] = loadImage("");
      carImages[playerType][10] = loadImage("");
      carImages[playerType][11] = loadImage("");
      carImages[aiType][0] = loadImage("");
      carImages[aiType][1] = loadImage("");
      carImages[aiType][2] = loadImage("");
      carImages[aiType][3] = loadImage("");
      carImages[aiType][4] = loadImage("");
      carImages[aiType][5] = loadImage("");
      carImages[aiType][6] = loadImage("");
      carImages[aiType][7] = loadImage("");
      // Row 0 is filled symmetrically (a, b, c, d, e, d, c, b, a), so a dust animation that counts
      // up through the frames shows the image grow and then shrink.
      hudImages[0][0] = hudImages[0][8] = loadImage("");
      hudImages[0][1] = hudImages[0][7] = loadImage("");
      hudImages[0][2] = hudImages[0][6] = loadImage("");
      hudImages[0][3] = hudImages[0][5] = loadImage("");
      hudImages[0][4] = loadImage("");
      hudImages[2][0] = loadImage("");
      hudImages[2][1] = loadImage("");
      hudImages[2][2] = loadImage("");
      hudImages[3][0] = loadImage("");
      // Closed right after the last image, so this method runs only once per archive opening.
      closeStream();
    }
    catch(Exception exception) { hudImages[0][0] = null; }
    // Works as a success marker: the caller gets null when this image's load failed or when the
    // catch above ran.
    return hudImages[0][0];
  }

  /**
   * Sets every trail point to each car's current position, so the first drawTrails draws
   * zero-length segments rather than lines from stale points; it must run after the cars are
   * placed.
   */
  void initTrails()
  {

    for(byte car = 0; car < carCount; car++)
    {
      byte point = (byte)(trailLength - 1);
      do
      {
        if(point < 0)
        {
          break;
        }
        trailPoints[car][point][0] = cars[car].posX;
        trailPoints[car][point][1] = cars[car].posY;
        point--;
      } while(true);
    }


    cars[playerCar].state = 0;
  }

  /**
   * Must run before spawnCar, or a car takes zeros from the array and gets no acceleration or top
   * speed; with these values the player type gets top speed 20, acceleration 1 and turn rate 3.
   */
  public void initCarStats()
  {
    carStats[1][0] = 10;
    carStats[1][1] = 1;
    carStats[1][2] = 3;
    carStats[2][0] = 5;
    carStats[2][1] = 2;
    carStats[2][2] = 5;
  }

  /**
   * The file holds a width byte, a height byte, then height rows of width bytes each, left to
   * right; both sizes are signed bytes, so a map can be at most 127 tiles on each side.
   */
  public void loadMap(String s)
  {
    try
    {
      byte readBuffer[] = new byte[4];
      DataInputStream input = new DataInputStream((getClass()).getResourceAsStream(s));
      input.read(readBuffer, 0, 1);
      // Written into the shared static size before the array is built, so every method that bounds
      // its loops by mapWidth sees the new size.
      mapWidth = readBuffer[0];
      input.read(readBuffer, 0, 1);
      mapHeight = readBuffer[0];
      tiles = new byte[mapWidth][mapHeight];
      for(int i = 0; i < mapHeight; i++)
      {
        for(int j = 0; j < mapWidth; j++)
        {
          input.read(readBuffer, 0, 1);
          // Stored column first, so the byte for row i, column j goes to tiles[j][i].
          tiles[j][i] = readBuffer[0];
        }

      }
      input.close();
      input = null;
      readBuffer = null;
    }
    catch(Exception exception)
    {
    }
  }

  /**
   * The order matters: the map must be loaded before setupLevel searches it for the start tile,
   * bodies must be freed before spawnCar looks for an empty slot, and the car must be placed
   * before initTrails and centerCamera read its position.
   */
  public void resetLevel()
  {
    frameTick = 0;
    finished = false;
    wallHit = false;
    collision = false;
    pause = false;
    crash = false;
    horn = false;
    honk = false;
    drift = false;
    slowDown = false;
    nitro = false;
    boost = false;
    handbrake = false;
    steerRight = false;
    turningRight = false;
    turningLeft = false;
    braking = false;
    accelerating = false;
    clearFlag = false;
    tickFlag = false;
    resetFlag = false;
    startFlag = false;
    penalty = false;
    lap = false;
    retry = false;
    pressed = false;
    offRoad = false;
    scrape = false;
    gripLost = false;
    flip = false;
    jump = false;
    bump = false;
    skid = false;
    spin = false;
    hit = false;

    // Level 0 loads /maps/level1.MAP, level 1 loads /maps/level2.MAP, and so on.
    loadMap((new StringBuffer()).append("/maps/level").append(level + 1).append(".MAP").toString());
    for(int i = 0; i < particleCount; i++)
      particles[i].life = 0;

    for(int i = 0; i < carCount; i++)
    {
      cars[i].life = 0;
    }

    setupLevel();

    initTrails();

    centerCamera();
  }

  /**
   * Frees both car slots and spawns only the driven car, so only one car is active after a reset.
   */
  void setupLevel()
  {
    for(int j = 0; j < carCount; j++)
    {
      cars[j].life = 0;
    }

    // Both branches give the car side playerType; only the type, which picks the stats row and the
    // image row, depends on the mode.
    if(gameMode == 1)
      playerCar = spawnIndex = spawnCar(playerType, playerType);
    else
      playerCar = spawnIndex = spawnCar(aiType, playerType);

    // With frameDivisor 2, angle 4 is heading 2 (right), angle 8 heading 4 (down) and angle 0
    // heading 0 (up); levels not listed keep spawnCar's angle 1, which is heading 0.
    if(level == 0)
    {
      cars[spawnIndex].angle = 4;
    }
    if(level == 1)
    {
      cars[spawnIndex].angle = 8;
    }
    if(level == 2)
    {
      cars[spawnIndex].angle = 0;
    }
    if(level == 3)
    {
      cars[spawnIndex].angle = 4;
    }
    if(level == 4)
    {
      cars[spawnIndex].angle = 4;
    }

    // tile 40 marks the start position and takes the tile to its left
    for(int row = 0; row < mapHeight; row++)
    {
      // When the map has several start tiles the last one in row-by-row order sets the position;
      // when it has none, the random spot from spawnCar stays.
      for(int col = 0; col < mapWidth; col++)
      {
        switch(tiles[col][row])
        {
        case 40:
          cars[spawnIndex].posX = col * tileSize;
          cars[spawnIndex].posY = row * tileSize;
          // Tile 40 would count as blocking in collideWithMap and has no loaded sprite, so it is
          // swapped for its left neighbour; that means a start tile can never sit in column 0.
          tiles[col][row] = tiles[col - 1][row];
          break;

        default:
          break;
        }
      }

    }

  }

  /**
   * Returns the slot it filled, or carCount when every slot is in use; in that case nothing is
   * changed.
   */
  byte spawnCar(byte carType, int side)
  {
    int placed = 0;
    byte slot = 0;
    Bounds bounds = new Bounds();
    do
    {
      if(slot >= carCount)
      {
        break;
      }
      if(cars[slot].life == 0)
      {
        break;
      }
      slot++;
    } while(true);

    if(slot == carCount)
    {
      return slot;
    }
    // pick random positions until one does not collide with the map
    do
    {
      if(placed != 0)
      {
        break;
      }
      // Picks a tile from 0 to mapWidth - 7 and turns it into pixels; on a 120-tile map x lands
      // between 0 and 1808 in steps of 16.
      cars[slot].posX = nextAbsRandom() % (mapWidth - 6);
      cars[slot].posY = nextAbsRandom() % (mapHeight - 6);
      cars[slot].posX *= tileSize;
      cars[slot].posY *= tileSize;
      cars[slot].width = 20;
      cars[slot].height = 20;
      cars[slot].altitude = 0;
      bounds.width = cars[slot].width;
      bounds.height = cars[slot].height;
      bounds.x = cars[slot].posX;
      bounds.y = cars[slot].posY;
      // The loop only ends on a spot that collideWithMap accepts, so the map must contain such a
      // spot.
      if(collideWithMap(bounds, slot) == 0)
      {
        placed = 1;
      }
    } while(true);


    cars[slot].frameCount = 0;
    cars[slot].animSpeed = 1;
    cars[slot].velX = 0;
    cars[slot].velY = 0;
    cars[slot].throttle = 0;
    cars[slot].animTick = 0;
    cars[slot].type = carType;
    cars[slot].side = (byte)side;
    cars[slot].frameDivisor = 1;

    // Both branches set energy, life 100 and frameDivisor 2, so each of the 16 angles is shown as
    // one of eight headings; only the carStats row differs.
    if(carType == playerType)
    {
      cars[slot].energy = 100;
      cars[slot].life = 100;
      cars[slot].accel = (byte)carStats[1][1];
      cars[slot].maxSpeed = (byte)(carStats[1][0] * 2);
      cars[slot].turnRate = (byte)carStats[1][2];
      cars[slot].frameDivisor = 2;
    } else
    if(carType == aiType)
    {
      cars[slot].energy = 100;
      cars[slot].life = 100;
      cars[slot].accel = (byte)carStats[2][1];
      cars[slot].maxSpeed = (byte)(carStats[2][0] * 2);
      cars[slot].turnRate = (byte)carStats[2][2];
      cars[slot].frameDivisor = 2;
    }

    // Set after the stats because callers such as setupLevel may override the heading afterwards.
    cars[slot].angle = 1;
    cars[slot].friction = 1;
    cars[slot].gravity = 0;
    cars[slot].levelIndex = (byte)level;
    cars[slot].spawnFrame = 0;
    loopIndex = 0;

    return slot;
  }

  int toScreenX(int i)
  {
    return i - cameraX;
  }

  int toScreenY(int i)
  {
    return i - cameraY;
  }

  /**
   * Centres the view on the spawned car and then clamps it to the map; when the map is narrower or
   * shorter than the screen, the second clamp leaves that coordinate negative.
   */
  void centerCamera()
  {
    if(0 == 1)
    {
      cameraX = (cameraX + cars[spawnIndex].posX - screenWidth / 2) / 2;
      cameraY = (cameraY + cars[spawnIndex].posY - screenHeight / 2) / 2;
    } else
    {
      // A car at x 1900 on a 176-pixel-wide screen gives 1812, which the clamp below lowers to
      // 1920 - 176 = 1744 on a 120-tile map.
      cameraX = cars[spawnIndex].posX - screenWidth / 2;
      cameraY = cars[spawnIndex].posY - screenHeight / 2;
    }
    if(cameraX < 0)
    {
      cameraX = 0;
    }
    if(cameraX > mapWidth * tileSize - screenWidth)
    {
      cameraX = mapWidth * tileSize - screenWidth;
    }
    if(cameraY < 0)
    {
      cameraY = 0;
    }
    if(cameraY > mapHeight * tileSize - screenHeight)
    {
      cameraY = mapHeight * tileSize - screenHeight;
    }
  }

  /**
   * Draws only the visible tiles, offset by the camera's position within the first tile.
   */
  void drawTiles(Object graphics, int layer)
  {
    // Layer 0 draws the ground and layer 1 draws tiles 20 to 35 apart from 23 and 27; tiles 20 to
    // 22 and 24 to 26 appear in both, over sprite 15 in layer 0, while tiles 28 to 35 appear only
    // in layer 1.
    int spriteIndex = 0;
    int firstCol = cameraX >> tileShift;
    int firstRow = cameraY >> tileShift;
    // With cameraX 40 and screenWidth 180, firstCol is 2, lastCol is 2 + 11 + 1 = 14, the nonzero
    // remainder raises it to 15, and offsetX is 8, so column 2 is drawn at x = -8.
    int lastCol = firstCol + (screenWidth >> tileShift) + 1;
    int lastRow = firstRow + (screenHeight >> tileShift) + 1;
    if(screenWidth % tileSize != 0)
    {
      lastCol++;
    }
    if(screenHeight % tileSize != 0)
    {
      lastRow++;
    }
    int offsetX = cameraX - firstCol * tileSize;
    int offsetY = cameraY - firstRow * tileSize;
    // Clamped only against the far edge; the near edge is already kept at 0 or more by
    // centerCamera's clamps.
    if(lastCol > mapWidth)
    {
      lastCol = mapWidth;
    }
    if(lastRow > mapHeight)
    {
      lastRow = mapHeight;
    }
    for(int row = firstRow; row < lastRow; row++)
    {
      for(int col = firstCol; col < lastCol; col++)
      {
        byte tile = tiles[col][row];
        if(layer == 0)
        {
          if(tile == 20 || tile == 21 || tile == 22 || tile == 24 || tile == 25 || tile == 26)
          {
            spriteIndex = 15;
            drawSprite(graphics, sprites[spriteIndex], (col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, Graphics.TOP | Graphics.LEFT);
          } else
          if(tile < 20 || tile > 35 || tile == 23 || tile == 27)
          {
            drawSprite(graphics, sprites[tile], (col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, Graphics.TOP | Graphics.LEFT);
          }
        } else
        if(tile > 19 && tile < 36 && tile != 23 && tile != 27)
        {
          drawSprite(graphics, sprites[tile], (col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, Graphics.TOP | Graphics.LEFT);
        }
      }

    }

  }

  /**
   * The arguments must be a Graphics and an Image; the casts throw otherwise.
   */
  public void drawSprite(Object graphics, Object image, int x, int y, int anchor)
  {
    ((Graphics)graphics).drawImage((Image)image, x, y, anchor);
  }

  /**
   * The last matching group wins the throttle: the turningLeft group overrides braking, and braking
   * overrides the accelerate group. Angles run 0-15 with wraparound.
   */
  protected void updateInput(Object graphics)
  {
    // Cleared every call, so the car coasts unless some group below sets the throttle this frame.
    cars[playerCar].throttle = 0;
    if(accelerating || boost || hit || gripLost || collision || resetFlag || wallHit || tickFlag)
    {
      cars[playerCar].throttle = 1;
    }
    if(turningRight || honk || bump || retry)
    {
      // Each call steps the angle by one of 16; with frameDivisor 2, two calls move the car to the
      // next of the eight headings.
      cars[playerCar].angle++;
      if(cars[playerCar].angle > 15)
      {
        cars[playerCar].angle = 0;
      }
      cars[playerCar].throttle = 1;
    }
    if(braking || crash || spin || penalty)
    {
      cars[playerCar].throttle = -1;
    }
    if(turningLeft || slowDown || skid || offRoad)
    {
      cars[playerCar].angle--;
      if(cars[playerCar].angle < 0)
      {
        cars[playerCar].angle = 15;
      }
      cars[playerCar].throttle = 1;
    }
    // Only these one-shot flags are cleared. Held inputs such as accelerating or turningRight stay
    // set.
    clearFlag = false;
    tickFlag = false;
    resetFlag = false;
    startFlag = false;
    penalty = false;
    lap = false;
    retry = false;
    pressed = false;
    offRoad = false;
    scrape = false;
    gripLost = false;
    flip = false;
    jump = false;
    bump = false;
    skid = false;
    spin = false;
    hit = false;
  }

  /**
   * Applies thrust only on the axes whose move flag is 1, but friction, gravity and position
   * update act on both axes on every call; the index argument is not read.
   */
  protected void integrateCar(MovingBody movingBody, byte moveX, byte moveY, int index)
  {
    if(movingBody.throttle != 0)
    {
      movingBody.animTick++;
      // Cars have frameCount 0, so their animTick goes back to 0 on every call; dust with
      // frameCount 8 and animSpeed 1 cycles from 0 to 7.
      if(movingBody.animTick >= movingBody.frameCount * movingBody.animSpeed)
      {
        movingBody.animTick = 0;
      }
      // eight headings, starting upwards and turning clockwise
      switch(movingBody.angle / movingBody.frameDivisor)
      {
      case 0:
        if(moveY == 1)
        {
          // A throttle of -1 reverses each term, so braking pushes against the heading.
          movingBody.velY -= movingBody.accel * movingBody.throttle;
        }
        break;

      case 1:
        if(moveX == 1)
        {
          movingBody.velX += movingBody.accel * movingBody.throttle;
        }
        if(moveY == 1)
        {
          movingBody.velY -= movingBody.accel * movingBody.throttle;
        }
        break;

      case 2:
        if(moveX == 1)
        {
          movingBody.velX += movingBody.accel * movingBody.throttle;
        }
        break;

      case 3:
        if(moveX == 1)
        {
          movingBody.velX += movingBody.accel * movingBody.throttle;
        }
        if(moveY == 1)
        {
          movingBody.velY += movingBody.accel * movingBody.throttle;
        }
        break;

      case 4:
        if(moveY == 1)
        {
          movingBody.velY += movingBody.accel * movingBody.throttle;
        }
        break;

      case 5:
        if(moveX == 1)
        {
          movingBody.velX -= movingBody.accel * movingBody.throttle;
        }
        if(moveY == 1)
        {
          movingBody.velY += movingBody.accel * movingBody.throttle;
        }
        break;

      case 6:
        if(moveX == 1)
        {
          movingBody.velX -= movingBody.accel * movingBody.throttle;
        }
        break;

      case 7:
        if(moveX == 1)
        {
          movingBody.velX -= movingBody.accel * movingBody.throttle;
        }
        if(moveY == 1)
        {
          movingBody.velY -= movingBody.accel * movingBody.throttle;
        }
        break;
      }
      // The clamp sits inside the throttle block, so it only applies on frames with thrust; a
      // player-type car with accel 1 and top speed 20 gains one unit on thrust frames and loses
      // one on even frames, so it reaches 20 only after about 40 frames.
      if(movingBody.side == playerType || movingBody.side == aiType)
      {
        byte limit = movingBody.maxSpeed;
        if(movingBody.velX > limit)
        {
          movingBody.velX = limit;
        }
        if(movingBody.velY > limit)
        {
          movingBody.velY = limit;
        }
        if(movingBody.velX < -limit)
        {
          movingBody.velX = (byte)-limit;
        }
        if(movingBody.velY < -limit)
        {
          movingBody.velY = (byte)-limit;
        }
      }
    }

    // On even frames each axis moves toward zero by friction and stops at zero rather than
    // crossing it; particles from spawnDebris have friction 0 and keep their speed.
    if(frameTick % 2 == 0)
    {
      if(movingBody.velX > 0)
      {
        movingBody.velX -= movingBody.friction;
        if(movingBody.velX < 0)
        {
          movingBody.velX = 0;
        }
      }
      if(movingBody.velX < 0)
      {
        movingBody.velX += movingBody.friction;
        if(movingBody.velX > 0)
        {
          movingBody.velX = 0;
        }
      }
      if(movingBody.velY > 0)
      {
        movingBody.velY -= movingBody.friction;
        if(movingBody.velY < 0)
        {
          movingBody.velY = 0;
        }
      }
      if(movingBody.velY < 0)
      {
        movingBody.velY += movingBody.friction;
        if(movingBody.velY > 0)
        {
          movingBody.velY = 0;
        }
      }
    }
    movingBody.velY += movingBody.gravity;
    // Altitude is a visual height apart from posY: verticalSpeed 3 from the ground gives altitudes
    // 2, 3, 3, 2, 0 and then a landing that zeroes both values.
    movingBody.verticalSpeed--;
    movingBody.posX += movingBody.velX;
    movingBody.posY += movingBody.velY;
    movingBody.altitude += movingBody.verticalSpeed;
    if(movingBody.altitude < 0)
    {
      movingBody.verticalSpeed = 0;
      movingBody.altitude = 0;
    }
  }

  /**
   * Claims a slot through spawnDebris and overwrites its defaults with these arguments, each cut
   * to a byte; it returns particleCount when the pool is full and spawns nothing then.
   */
  int spawnParticle(int type, int x, int y, int velX, int velY, int gravity, int life, int accel, 
                           int maxSpeed, int frameCount, int animSpeed)
  {
    int slot = spawnDebris(x, y, 0, (byte)type, (byte)accel);
    if(slot < particleCount)
    {
      particles[slot].type = (byte)type;
      particles[slot].velX = (byte)velX;
      particles[slot].velY = (byte)velY;
      particles[slot].gravity = (byte)gravity;
      // A life of 0 frees the slot again at once, so dust asked for with life 0 never appears.
      particles[slot].life = (byte)life;
      particles[slot].accel = (byte)accel;
      particles[slot].maxSpeed = (byte)maxSpeed;
      particles[slot].frameCount = (byte)frameCount;
      particles[slot].animSpeed = (byte)animSpeed;
    }
    return slot;
  }

  /**
   * Probes the full move, then a move along Y only, then along X only, and records which axes are
   * free in canMoveX and canMoveY; it then restores the saved state and makes a single real move
   * with thrust only on the free axes.
   */
  void moveCar(byte index)
  {
    Bounds bounds = new Bounds();
    int oldX = cars[index].posX;
    int oldY = cars[index].posY;
    byte oldVelX = cars[index].velX;
    byte oldVelY = cars[index].velY;
    int oldTick = cars[index].animTick;
    cars[index].canMoveX = 1;
    cars[index].canMoveY = 1;
    byte blocked = 0;
    // Above a combined speed of 3, about one frame in ten adds 2 to verticalSpeed for a small hop.
    if(Math.abs(oldVelX) + Math.abs(oldVelY) > 3)
    {
      if(nextAbsRandom() % 10 == 1)
      {
        cars[index].verticalSpeed += 2;
      }
    }
    // try the full move first, then each axis alone
    integrateCar(cars[index], (byte)1, (byte)1, index);
    byte newVelX = cars[index].velX;
    byte newVelY = cars[index].velY;
    // Bounds is refilled before each check because collideWithMap shifts bounds.y by half the
    // height.
    bounds.width = cars[index].width;
    bounds.height = cars[index].height;
    bounds.x = cars[index].posX;
    bounds.y = cars[index].posY;
    if((blocked = collideWithMap(bounds, index)) != 0)
    {
      cars[index].posX = oldX;
      cars[index].posY = oldY;
      cars[index].velX = 0;
      cars[index].velY = oldVelY;
      cars[index].animTick = oldTick;
      integrateCar(cars[index], (byte)0, (byte)1, index);
      bounds.width = cars[index].width;
      bounds.height = cars[index].height;
      bounds.x = cars[index].posX;
      bounds.y = cars[index].posY;
      if((blocked = collideWithMap(bounds, index)) != 0)
      {
        cars[index].canMoveY = 0;
        cars[index].posX = oldX;
        cars[index].posY = oldY;
        cars[index].velX = oldVelX;
        cars[index].velY = 0;
        cars[index].animTick = oldTick;
        integrateCar(cars[index], (byte)1, (byte)0, index);
        bounds.width = cars[index].width;
        bounds.height = cars[index].height;
        bounds.x = cars[index].posX;
        bounds.y = cars[index].posY;
        if((blocked = collideWithMap(bounds, index)) != 0)
        {
          cars[index].canMoveX = 0;
        }
      } else
      {
        // The Y-only move fits, so only the X axis is blocked.
        cars[index].canMoveX = 0;
      }
    }
    cars[index].posX = oldX;
    cars[index].posY = oldY;
    cars[index].velX = oldVelX;
    cars[index].velY = oldVelY;
    cars[index].animTick = oldTick;
    // Zeroing the blocked axis stops it from moving in the final integrateCar call, since position
    // is added from velocity on both axes.
    if(cars[index].canMoveX == 0)
    {
      cars[index].velX = 0;
      if(cars[index].altitude == 0)
      {
        if(Math.abs(oldVelX) > Math.abs(oldVelY))
        {
          // The shift binds after the addition, so this is (2 + |v|) >> 2: a speed of 10 gives a
          // bounce speed of 3, and it only starts when the car is on the ground.
          cars[index].verticalSpeed = (byte)(2 + Math.abs(newVelX) >> 2);
        } else
        {
          cars[index].verticalSpeed = (byte)(2 + Math.abs(newVelY) >> 2);
        }
      }
    }
    if(cars[index].canMoveY == 0)
    {
      cars[index].velY = 0;
      if(cars[index].altitude == 0)
      {
        if(Math.abs(oldVelX) > Math.abs(oldVelY))
        {
          cars[index].verticalSpeed = (byte)(2 + Math.abs(newVelX) >> 2);
        } else
        {
          cars[index].verticalSpeed = (byte)(2 + Math.abs(newVelY) >> 2);
        }
      }
    }
    integrateCar(cars[index], cars[index].canMoveX, cars[index].canMoveY, index);
  }

  void updateCars(Object graphics)
  {
    // Input is read once per frame before any car moves, and only the player car takes it.
    updateInput(graphics);
    for(byte car = 0; car < carCount; car++)
    {
      if(cars[car].life > 0)
      {
        if(cars[car].cooldown > 0)
          cars[car].cooldown--;

        int dustLife = 0;

        // engine sound follows the player's speed
        if(Math.abs(cars[playerCar].velX) > 12 || Math.abs(cars[playerCar].velY) > 12)
          game.sound.play(3);                   
        else 
        if(Math.abs(cars[playerCar].velX) > 7 || Math.abs(cars[playerCar].velY) > 7)
          game.sound.play(2);
        else
          if(Math.abs(cars[playerCar].velX) > 0 || Math.abs(cars[playerCar].velY) > 0)
              game.sound.play(1);
          else
              game.sound.play(0);

        moveCar(car);
        // Twice the player's combined speed, capped at 8: speeds 3 and 0 give 6, and any combined
        // speed of 4 or more gives 8.
        dustLife = Math.abs(cars[playerCar].velX) + Math.abs(cars[playerCar].velY);
    
        dustLife *= 2;
    
        if(dustLife > 8)
          dustLife = 8;
      
        if(frameTick % 2 == 0 || 0 == 0)
        {
          // Dust starts at the car position, up to 6 pixels left or 5 right and 2 up or 1 down,
          // with no velocity and eight animation frames; a stationary player gives life 0, so no
          // dust shows.
          spawnParticle(0, (cars[car].posX + nextAbsRandom() % 12) - 6, (cars[car].posY + nextAbsRandom() % 4) - 2, 0, 0, 0, dustLife, 0, 3, 8, 1);
    
        }
      }
    }
  }

  void updateParticles(Object graphics)
  {
    for(byte index = 0; index < particleCount; index++)
    {
      if(particles[index].life != 0)
      {
        // Life drops before the move, so a particle spawned with life n is moved n times.
        particles[index].life--;
        integrateCar(particles[index], (byte)1, (byte)1, index);
        if(particles[index].animTick >= particles[index].frameCount * particles[index].animSpeed)
        {
          particles[index].animTick = 0;
        }
      }
    }
  }

  void drawParticles(Object graphics)
  {
    for(byte index = 0; index < particleCount; index++)
    {
      if(particles[index].life <= 0)
      {
        continue;
      }
      int screenX = toScreenX(particles[index].posX);
      int screenY = toScreenY(particles[index].posY);
      // Particles at x or y 0 or less are skipped.
      if(screenX > 0 && screenY > 0 && particles[index].life > 0)
      {
        // Centred on the particle; the row is the particle type and the column is animTick /
        // animSpeed, so dust runs through row 0 frames 0 to 7 and a spark always shows row 3,
        // frame 0.
        drawSprite(graphics, hudImages[particles[index].type][particles[index].animTick / particles[index].animSpeed], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
      }
    }

  }

  /**
   * Draws each live car's trail as segments from each stored point to the next newer one, with the
   * newest joined to the car itself, and then shifts the history on moving frames.
   */
  void drawTrails(Object graphics)
  {
    int colorStep = 526344;
    for(int car = 0; car < carCount; car++)
    {
      if(cars[car].life <= 0)
      {
        continue;
      }
      // The colour drops by the same step before each segment, going from the oldest segment to
      // the newest, so all six segments get different colours.
      int color = 5259312;
      for(int point = trailLength - 1; point >= 0; point--)
      {
        int endX = toScreenX(trailPoints[car][point][0]);
        int endY = toScreenY(trailPoints[car][point][1]);
        int worldX;
        int worldY;
        if(point == 0)
        {
          worldX = cars[car].posX;
          worldY = cars[car].posY;
        } else
        {
          worldX = trailPoints[car][point - 1][0];
          worldY = trailPoints[car][point - 1][1];
        }
        int startX = toScreenX(worldX);
        int startY = toScreenY(worldY);
        color -= colorStep;
        ((Graphics)graphics).setColor(color);
        // Only the segment's start point is tested against a 20-pixel margin around the screen.
        if(startX > -20 && startX < screenWidth + 20 && startY > -20 && startY < screenHeight + 20)
        {
          // a two pixel wide line behind each wheel
          int wheelX = 17;
          int wheelY = 16;
          ((Graphics)graphics).drawLine(11 + startX - wheelX, 6 + startY - wheelY, 11 + endX - wheelX, 6 + endY - wheelY);
          ((Graphics)graphics).drawLine(11 + startX - wheelX, 6 + startY - wheelY + 1, 11 + endX - wheelX, 6 + endY - wheelY + 1);
          wheelX = 5;
          wheelY = 6;
          ((Graphics)graphics).drawLine(11 + startX - wheelX, 6 + startY - wheelY, 11 + endX - wheelX, 6 + endY - wheelY);
          ((Graphics)graphics).drawLine(11 + startX - wheelX, 6 + startY - wheelY + 1, 11 + endX - wheelX, 6 + endY - wheelY + 1);
          wheelX = 5;
          wheelY = 16;
          ((Graphics)graphics).drawLine(11 + startX - wheelX, 6 + startY - wheelY, 11 + endX - wheelX, 6 + endY - wheelY);
          ((Graphics)graphics).drawLine(11 + startX - wheelX, 6 + startY - wheelY + 1, 11 + endX - wheelX, 6 + endY - wheelY + 1);
          wheelX = 17;
          wheelY = 6;
          ((Graphics)graphics).drawLine(11 + startX - wheelX, 6 + startY - wheelY, 11 + endX - wheelX, 6 + endY - wheelY);
          ((Graphics)graphics).drawLine(11 + startX - wheelX, 6 + startY - wheelY + 1, 11 + endX - wheelX, 6 + endY - wheelY + 1);
        }
      }
      // The shift runs from oldest to newest so that each point copies its newer neighbour before
      // that neighbour is overwritten; it happens only on even frames while the car moves faster
      // than 1 on some axis, so the trail stops updating when the car is nearly still.
      for(int point = trailLength - 1; point >= 0; point--)
      {
        if(Math.abs(cars[car].velX) <= 1 && Math.abs(cars[car].velY) <= 1 || frameTick % 2 != 0)
        {
          continue;
        }
        if(point == 0)
        {
          trailPoints[car][point][0] = cars[car].posX;
          trailPoints[car][point][1] = cars[car].posY;
          continue;
        }
        trailPoints[car][point][0] = trailPoints[car][point - 1][0];
        trailPoints[car][point][1] = trailPoints[car][point - 1][1];
      }

    }

  }

  /**
   * Collapses the player's whole trail onto one point at 16 pixels right and 24 down from the car,
   * so the next frames draw no streak from old points.
   */
  void recordTrail()
  {
    for(int point = trailLength - 1; point >= 0; point--)
    {
      trailPoints[playerCar][point][0] = cars[playerCar].posX + 16;
      trailPoints[playerCar][point][1] = cars[playerCar].posY + 24;
    }

  }

  /**
   * Headings 2 and 6 sit 6 pixels higher.
   */
  void drawCars(Object graphics)
  {
    for(byte car = 0; car < carCount; car++)
    {
      if(cars[car].life <= 0)
      {
        continue;
      }
      int screenX = toScreenX(cars[car].posX);
      int screenY = toScreenY(cars[car].posY);
      if(0 == 1)
      {
        ((Graphics)graphics).setColor(0xff22);
        ((Graphics)graphics).fillRect(screenX - cars[car].width / 2, screenY - cars[car].height / 2, cars[car].width, cars[car].height);
        ((Graphics)graphics).setColor(0xff22);
        ((Graphics)graphics).drawRect(2, 2, screenWidth - 4, screenHeight - 4);
      }
      int drawMode;
      if(cars[car].stunned > 0)
      {
        drawMode = 1;
      } else
      if(cars[car].damaged > 0 && cars[car].animTick / cars[car].animSpeed != 0)
      {
        drawMode = 2;
      } else
      {
        drawMode = 0;
      }
      drawMode = 1;
      // Combined with the BOTTOM anchor, the image bottom sits 10 pixels below posY and posX is
      // its horizontal centre.
      screenY += 10;
      switch(cars[car].angle / cars[car].frameDivisor)
      {
      case 2:
        screenY -= 6;
        break;

      case 6:
        screenY -= 6;
        break;
      }
      if(drawMode == 1)
      {
        // shadow first, then the car body lifted by its altitude
        if(cars[car].angle / cars[car].frameDivisor == 0 || cars[car].angle / cars[car].frameDivisor == 4)
        {
          drawSprite(graphics, carImages[playerType][8], screenX + 2, screenY + 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if(cars[car].angle / cars[car].frameDivisor == 1 || cars[car].angle / cars[car].frameDivisor == 5)
        {
          drawSprite(graphics, carImages[playerType][9], screenX + 5, screenY + 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if(cars[car].angle / cars[car].frameDivisor == 2 || cars[car].angle / cars[car].frameDivisor == 6)
        {
          drawSprite(graphics, carImages[playerType][10], screenX + 2, screenY + 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if(cars[car].angle / cars[car].frameDivisor == 3 || cars[car].angle / cars[car].frameDivisor == 7)
        {
          drawSprite(graphics, carImages[playerType][11], screenX + 5, screenY + 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The body image is raised by altitude, so a hopping car rises above its shadow.
        drawSprite(graphics, carImages[cars[car].type][cars[car].angle / cars[car].frameDivisor], screenX, screenY - cars[car].altitude, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
  }

  /**
   * Returns 1 when the box may not go there and 0 when it may, and moves bounds.y up by half the
   * height, which changes the caller's object; tile 19 under the centre or a corner calls
   * game.onWallCrash and returns 0.
   */
  byte collideWithMap(Bounds bounds, byte carIndex)
  {
    bounds.y -= bounds.height / 2;
    int margin = 8;
    int sparkX = 0;
    int sparkY = 0;
    // Centre tile of the shifted box: x 100, y 200 and height 20 give y 190, column 108 / 16 = 6
    // and row 198 / 16 = 12.
    int centerCol = (bounds.x + tileSize / 2) / tileSize;
    int centerRow = (bounds.y + tileSize / 2) / tileSize;
    // The outer row and column always block, which keeps the centre one tile from each edge.
    if(centerCol <= 0 || centerRow <= 0 || centerCol >= mapWidth - 1 || centerRow >= mapHeight - 1)
    {
      return 1;
    }
    if(tiles[centerCol][centerRow] == wallTile)
    {
      game.onWallCrash();
      return 0;
    }
    int left = bounds.x / tileSize;
    int top = bounds.y / tileSize;
    // The far corners sit margin pixels inside the box: x 100 and width 20 give left 6 and right
    // 112 / 16 = 7.
    int right = (bounds.x + (bounds.width - margin)) / tileSize;
    int bottom = (bounds.y + (bounds.height - margin)) / tileSize;
    if(tiles[left][top] == wallTile || tiles[right][bottom] == wallTile || tiles[left][bottom] == wallTile || tiles[right][top] == wallTile)
    {
      game.onWallCrash();
      return 0;
    }
    // Because this check keeps every corner off row and column 0, a blocking corner always has
    // coordinates of at least 16, so (0, 0) below safely means no blocking corner.
    if(right <= 0 || bottom <= 0 || right >= mapWidth - 1 || bottom >= mapHeight - 1 || left <= 0 || top <= 0 || left >= mapWidth - 1 || top >= mapHeight - 1)
    {
      return 1;
    }
    // tiles 20 to 99 block, except 20, 21, 24 and 25
    if(tiles[left][top] > 19 && tiles[left][top] < 100 && tiles[left][top] != 20 && tiles[left][top] != 24 && tiles[left][top] != 21 && tiles[left][top] != 25)
    {
      // When several corners block, the last one tested sets the spark point.
      sparkX = bounds.x;
      sparkY = bounds.y;
    }
    if(tiles[right][top] > 19 && tiles[right][top] < 100 && tiles[right][top] != 20 && tiles[right][top] != 24 && tiles[right][top] != 21 && tiles[right][top] != 25)
    {
      sparkX = bounds.x + (bounds.width - margin);
      sparkY = bounds.y;
    }
    if(tiles[left][bottom] > 19 && tiles[left][bottom] < 100 && tiles[left][bottom] != 20 && tiles[left][bottom] != 24 && tiles[left][bottom] != 21 && tiles[left][bottom] != 25)
    {
      sparkX = bounds.x;
      sparkY = bounds.y + (bounds.height - margin);
    }
    if(tiles[right][bottom] > 19 && tiles[right][bottom] < 100 && tiles[right][bottom] != 20 && tiles[right][bottom] != 24 && tiles[right][bottom] != 21 && tiles[right][bottom] != 25)
    {
      sparkX = bounds.x + (bounds.width - margin);
      sparkY = bounds.y + (bounds.height - margin);
    }
    if(sparkX == 0 && sparkY == 0)
    {
      return 0;
    }
    loopIndex = 0;
    do
    {
      // One spark for every 2 units of the car's combined speed: speeds 6 and 4 give 5 sparks; a
      // full pool silently drops the rest.
      if(loopIndex >= (Math.abs(cars[carIndex].velX) + Math.abs(cars[carIndex].velY)) / 2)
      {
        break;
      }
      // Sparks fly up at 4 to 7 units with a sideways speed from -4 to 3, live 6 to 11 frames, and
      // gain a net 1 downward each frame from gravity 2 minus their upward thrust of 1.
      spawnParticle(3, sparkX, sparkY, nextAbsRandom() % 8 - 4, -4 - nextAbsRandom() % 4, 2, 6 + nextAbsRandom() % 6, 1, 16, 0, 30);
      loopIndex++;
    } while(true);
    // Only hits at a combined speed above 8 cut the other sounds and play the crash sound.
    if(Math.abs(cars[carIndex].velX) + Math.abs(cars[carIndex].velY) > 8)
    {
      game.sound.stopAll();
      game.sound.play(7);
    }
    return 1;
  }

  /**
   * Claims the lowest free particle slot, resets it with life 20, throttle 1 and zero friction and
   * gravity, and returns its index; it returns particleCount when every slot is live.
   */
  int spawnDebris(int x, int y, int angle, byte type, byte speed)
  {
    for(int slot = 0; slot < particleCount; slot++)
    {
      if(particles[slot].life == 0)
      {
        particles[slot].life = 20;
        particles[slot].width = 8;
        particles[slot].height = 8;
        particles[slot].posX = x;
        particles[slot].posY = y;
        particles[slot].animTick = 0;
        particles[slot].velX = 0;
        particles[slot].velY = 0;
        particles[slot].type = type;
        particles[slot].angle = (byte)angle;
        particles[slot].frameDivisor = 1;
        particles[slot].maxSpeed = particles[slot].accel = speed;
        particles[slot].throttle = 1;
        particles[slot].turnRate = 1;
        particles[slot].friction = 0;
        particles[slot].gravity = 0;
        particles[slot].frameCount = 0;
        particles[slot].animSpeed = 1;
        particles[slot].stunned = 0;
        particles[slot].damaged = 0;
        return slot;
      }
    }

    return particleCount;
  }

  /**
   * The speed shown is the player's faster axis with a 0 appended, so a speed of 12 reads "120".
   */
  void drawHud(Object graphics)
  {
    byte speed = 0;
    if(Math.abs(cars[playerCar].velX) > Math.abs(cars[playerCar].velY))
    {
      speed = (byte)Math.abs(cars[playerCar].velX);
    } else
    {
      speed = (byte)Math.abs(cars[playerCar].velY);
    }
    ((Graphics)graphics).setColor(0);
    game.font.stringWidth((new StringBuffer()).append("").append(speed).append("0").toString());
    ((Graphics)graphics).drawString((new StringBuffer()).append("").append(speed).append("0").toString(), screenWidth - 20, screenHeight - 11 - 5, Graphics.TOP | Graphics.LEFT);
    ((Graphics)graphics).setColor(0xff8888);
    ((Graphics)graphics).drawString((new StringBuffer()).append("").append(speed).append("0").toString(), screenWidth - 20 + 1, screenHeight - 11 - 1 - 5, Graphics.TOP | Graphics.LEFT);
    drawSprite(graphics, hudImages[2][2], screenWidth - 20 - 8, screenHeight - 7, Graphics.HCENTER | Graphics.VCENTER);
    ((Graphics)graphics).setColor(0);
    // race time is counted in tenths of a second
    int minutes = game.raceTime / 600;
    // raceTime 754 gives 1 minute and (754 - 600) / 10 = 15 seconds, shown as "1:15"; 605 gives
    // "1:00", and tenths are dropped.
    int seconds = (game.raceTime - minutes * 600) / 10;
    if(seconds < 10)
    {
      ((Graphics)graphics).drawString((new StringBuffer()).append("").append(minutes).append(":0").append(seconds).toString(), 16, screenHeight - 11 - 5, Graphics.TOP | Graphics.LEFT);
      ((Graphics)graphics).setColor(0xaaaaaa);
      ((Graphics)graphics).drawString((new StringBuffer()).append("").append(minutes).append(":0").append(seconds).toString(), 16 + 1, screenHeight - 11 - 1 - 5, Graphics.TOP | Graphics.LEFT);
    } else
    {
      ((Graphics)graphics).drawString((new StringBuffer()).append("").append(minutes).append(":").append(seconds).toString(), 16, screenHeight - 11 - 5, Graphics.TOP | Graphics.LEFT);
      ((Graphics)graphics).setColor(0xaaaaaa);
      ((Graphics)graphics).drawString((new StringBuffer()).append("").append(minutes).append(":").append(seconds).toString(), 16 + 1, screenHeight - 11 - 1 - 5, Graphics.TOP | Graphics.LEFT);
    }
    drawSprite(graphics, hudImages[2][1], 8, screenHeight - 7, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Every value other than 2 gives the same text as 1.
   */
  String carModelName(int i)
  {
    switch(i)
    {
      case 1:
        return "16V 130HP";
      case 2:
        return "24V 140HP";
      default:
        return "16V 130HP";
    }
  }

  /**
   * Values 1 to 10 cycle through game.strings entries 59, 60 and 61, 99 gives entry 22, and
   * anything else gives a fixed model text.
   */
  String carDisplayName(int i)
  {
    switch(i)
    {
      case 1:
        return game.strings[59];
      case 2:
        return game.strings[60];
      case 3:
        return game.strings[61];
      case 4:
        return game.strings[59];
      case 5:
        return game.strings[60];
      case 6:
        return game.strings[61];
      case 7:
        return game.strings[59];
      case 8:
        return game.strings[60];
      case 9:
        return game.strings[61];
      case 10:
        return game.strings[59];
      case 99:
        return game.strings[22];
      default:
        return "16V 130HP";
    }
  }
}
