/*
 * Keeps the player's gold, unlocks, settings and run progress in memory and copies them to and
 * from one persistent record. The constructor restores only the lasting part, which is gold and
 * the flags. load() restores everything, and save() rewrites everything. reset() clears run
 * progress between games without touching purchases or settings.
 */
package unnamed;

/**
 * Game state kept as one 52-byte record in store "soldier_n7370_d". Layout: gold int at 0, flags
 * at 4–9 (firstRun, rated, boss, shotgun, rocket, cheat), ten little-endian ints at 10–49, sound
 * at 50, autofire at 51. The constructor, load() and save() must agree on every offset.
 */
public final class SaveData
{
    private int character = 0;
    private int lives = 1;
    /**
     * Starting health is the first entry of StageData.stages, and reset() uses the same value.
     */
    private int health = StageData.stages[0];
    private int chapter = 0;
    private int part = 0;
    private int bombs = 5;
    private int powerType = 0;
    private int powerTimer = 0;
    private int difficulty = 1;
    private int ticks = 0;
    private boolean newGame = false;
    private boolean blinking = false;
    private boolean soundOn = false;
    private boolean autoFire = true;
    private int gold = 0;
    private boolean boss = false;
    private boolean shotgun = false;
    private boolean rocket = false;
    private boolean cheat = false;
    private boolean firstRun = false;
    private boolean rated = false;

    /**
     * Reads only bytes 0–9, so gold and the six flags are restored at start while progress fields
     * keep their defaults until load().
     */
    public SaveData()
    {
        RecordStoreUtil.open("soldier_n7370_d");
        byte[] data = RecordStoreUtil.load(1);
        RecordStoreUtil.close();
        if (data != null)
        {
            gold = Util.readIntLE(data, 0);
            firstRun = data[4] != 0;
            rated = data[5] != 0;
            boss = data[6] != 0;
            shotgun = data[7] != 0;
            rocket = data[8] != 0;
            cheat = data[9] != 0;
        }
    }

    /**
     * Puts the progress fields back to the same values as their initializers. gold, the six status
     * flags, soundOn and autoFire are left as they are, so a new game keeps purchases and
     * settings. Nothing is written until save() is called.
     */
    public void reset()
    {
        character = 0;
        lives = 1;
        health = StageData.stages[0];
        chapter = 0;
        part = 0;
        bombs = 5;
        powerType = 0;
        powerTimer = 0;
        difficulty = 1;
        ticks = 0;
        blinking = false;
        newGame = false;
    }

    /**
     * Unlike the constructor, this overwrites the progress fields and both settings as well. When
     * no record exists it returns early and every field keeps its current value.
     */
    public void load()
    {
        RecordStoreUtil.open("soldier_n7370_d");
        byte[] data = RecordStoreUtil.load(1);
        RecordStoreUtil.close();
        if (data == null)
        {
            return;
        }
        gold = Util.readIntLE(data, 0);
        firstRun = data[4] != 0;
        rated = data[5] != 0;
        boss = data[6] != 0;
        shotgun = data[7] != 0;
        rocket = data[8] != 0;
        cheat = data[9] != 0;
        // The ten ints are read in this order: character, lives, health, chapter, part, bombs,
        // powerType, powerTimer, difficulty, ticks. Each takes four bytes, so ticks occupies
        // 46–49.
        character = Util.readIntLE(data, 10);
        lives = Util.readIntLE(data, 14);
        health = Util.readIntLE(data, 18);
        chapter = Util.readIntLE(data, 22);
        part = Util.readIntLE(data, 26);
        bombs = Util.readIntLE(data, 30);
        powerType = Util.readIntLE(data, 34);
        powerTimer = Util.readIntLE(data, 38);
        difficulty = Util.readIntLE(data, 42);
        ticks = Util.readIntLE(data, 46);
        soundOn = data[50] != 0;
        autoFire = data[51] != 0;

    }

    /**
     * Rewrites the whole record each time. newGame and blinking are not part of it and are
     * lost between runs.
     */
    public void save()
    {
        // The buffer is packed in exactly the order load() reads it. Moving or resizing any field
        // means changing the constructor, load() and save() together.
        byte[] data = new byte[52];
        Util.writeIntLE(data, 0, gold);
        data[4] = (byte)(firstRun ? 1 : 0);
        data[5] = (byte)(rated ? 1 : 0);
        data[6] = (byte)(boss ? 1 : 0);
        data[7] = (byte)(shotgun ? 1 : 0);
        data[8] = (byte)(rocket ? 1 : 0);
        data[9] = (byte)(cheat ? 1 : 0);
        Util.writeIntLE(data, 10, character);
        Util.writeIntLE(data, 14, lives);
        Util.writeIntLE(data, 18, health);
        Util.writeIntLE(data, 22, chapter);
        Util.writeIntLE(data, 26, part);
        Util.writeIntLE(data, 30, bombs);
        Util.writeIntLE(data, 34, powerType);
        Util.writeIntLE(data, 38, powerTimer);
        Util.writeIntLE(data, 42, difficulty);
        Util.writeIntLE(data, 46, ticks);
        data[50] = (byte)(soundOn ? 1 : 0);
        data[51] = (byte)(autoFire ? 1 : 0);
        // Record id 1 is the same id that load() and the constructor read back.
        RecordStoreUtil.openAndInit("soldier_n7370_d", 1);
        RecordStoreUtil.save(data, 1);
        RecordStoreUtil.close();
    }

    public int getLives()
    {
        return lives;
    }

    public int getHealth()
    {
        return health;
    }

    public int getChapter()
    {
        return chapter;
    }

    public int getPart()
    {
        return part;
    }

    public int getBombs()
    {
        return bombs;
    }

    public int getPowerType()
    {
        return powerType;
    }

    public int getPowerTimer()
    {
        return powerTimer;
    }

    public int getDifficulty()
    {
        return difficulty;
    }

    public int getGold()
    {
        return gold;
    }

    public void setCharacter(int value)
    {
        character = value;
    }

    public void setLives(int value)
    {
        lives = value;
    }

    public void setHealth(int value)
    {
        health = value;
    }

    public void setChapter(int value)
    {
        chapter = value;
    }

    public void setPart(int value)
    {
        part = value;
    }

    public void setBombs(int value)
    {
        bombs = value;
    }

    public void setPowerType(int value)
    {
        powerType = value;
    }

    public void setPowerTimer(int value)
    {
        powerTimer = value;
    }

    public void setDifficulty(int value)
    {
        difficulty = value;
    }

    /**
     * Adds value to gold, so a negative value subtracts. No lower bound is applied here, so
     * callers have to check the balance before they spend.
     */
    public void addGold(int value)
    {
        gold += value;
    }

    public boolean isNewGame()
    {
        return newGame;
    }

    public void setNewGame(boolean value)
    {
        newGame = value;
    }

    public boolean isAutoFire()
    {
        return autoFire;
    }

    /**
     * Flips autoFire. The new value lasts only once save() writes it to byte 51.
     */
    public void toggleAutoFire()
    {
        if (autoFire)
        {
            autoFire = false;
        }
        else
        {
            autoFire = true;
        }
    }

    public boolean isBlinking()
    {
        return blinking;
    }

    public void setBlinking(boolean value)
    {
        blinking = value;
    }

    public boolean isBoss()
    {
        return boss;
    }

    public boolean hasShotgun()
    {
        return shotgun;
    }

    public boolean hasRocket()
    {
        return rocket;
    }

    public void setBoss(boolean value)
    {
        boss = value;
    }

    public void setShotgun(boolean value)
    {
        shotgun = value;
    }

    public void setRocket(boolean value)
    {
        rocket = value;
    }

    public void setCheat(boolean value)
    {
        cheat = value;
    }

    public boolean isFirstRun()
    {
        return firstRun;
    }

    public void setFirstRun(boolean value)
    {
        firstRun = value;
    }

    public boolean isRated()
    {
        return rated;
    }

    public void setRated(boolean value)
    {
        rated = value;
    }
}
