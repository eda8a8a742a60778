package unnamed;

/**
 * Game state kept as one 52-byte record in store "soldier_n7370_d". Layout: money int at 0, flags
 * at 4–9 (firstRun, rated, boss, map, item, cheat), ten little-endian ints at 10–49, sound at 50,
 * music at 51. The constructor, load() and save() must agree on every offset.
 */
public final class SaveData
{
    private int score = 0;
    private int level = 1;
    private int stage = StageData.stages[0];
    private int coins = 0;
    private int kills = 0;
    private int health = 5;
    private int bonus = 0;
    private int streak = 0;
    private int speed = 1;
    private int ticks = 0;
    private boolean hintShown = false;
    private boolean tutorialDone = false;
    private boolean soundOn = false;
    private boolean musicOn = true;
    private int money = 0;
    private boolean boss = false;
    private boolean map = false;
    private boolean item = false;
    private boolean cheat = false;
    private boolean firstRun = false;
    private boolean rated = false;

    /**
     * Reads only bytes 0–9, so money and the six flags are restored at start while progress fields
     * keep their defaults until load().
     */
    public SaveData()
    {
        RecordStoreUtil.open("soldier_n7370_d");
        byte[] data = RecordStoreUtil.load(1);
        RecordStoreUtil.close();
        if (data != null)
        {
            money = Util.readIntLE(data, 0);
            firstRun = data[4] != 0;
            rated = data[5] != 0;
            boss = data[6] != 0;
            map = data[7] != 0;
            item = data[8] != 0;
            cheat = data[9] != 0;
        }
    }

    /**
     * Clears progress only. Money, the six flags and the sound and music settings are kept.
     */
    public void reset()
    {
        score = 0;
        level = 1;
        stage = StageData.stages[0];
        coins = 0;
        kills = 0;
        health = 5;
        bonus = 0;
        streak = 0;
        speed = 1;
        ticks = 0;
        tutorialDone = false;
        hintShown = false;
    }

    /**
     * Does nothing when no record exists. Otherwise the record must hold at least 52 bytes.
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
        money = Util.readIntLE(data, 0);
        firstRun = data[4] != 0;
        rated = data[5] != 0;
        boss = data[6] != 0;
        map = data[7] != 0;
        item = data[8] != 0;
        cheat = data[9] != 0;
        score = Util.readIntLE(data, 10);
        level = Util.readIntLE(data, 14);
        stage = Util.readIntLE(data, 18);
        coins = Util.readIntLE(data, 22);
        kills = Util.readIntLE(data, 26);
        health = Util.readIntLE(data, 30);
        bonus = Util.readIntLE(data, 34);
        streak = Util.readIntLE(data, 38);
        speed = Util.readIntLE(data, 42);
        ticks = Util.readIntLE(data, 46);
        soundOn = data[50] != 0;
        musicOn = data[51] != 0;

    }

    /**
     * Rewrites the whole record each time. hintShown and tutorialDone are not part of it and are
     * lost between runs.
     */
    public void save()
    {
        byte[] data = new byte[52];
        Util.writeIntLE(data, 0, money);
        data[4] = (byte)(firstRun ? 1 : 0);
        data[5] = (byte)(rated ? 1 : 0);
        data[6] = (byte)(boss ? 1 : 0);
        data[7] = (byte)(map ? 1 : 0);
        data[8] = (byte)(item ? 1 : 0);
        data[9] = (byte)(cheat ? 1 : 0);
        Util.writeIntLE(data, 10, score);
        Util.writeIntLE(data, 14, level);
        Util.writeIntLE(data, 18, stage);
        Util.writeIntLE(data, 22, coins);
        Util.writeIntLE(data, 26, kills);
        Util.writeIntLE(data, 30, health);
        Util.writeIntLE(data, 34, bonus);
        Util.writeIntLE(data, 38, streak);
        Util.writeIntLE(data, 42, speed);
        Util.writeIntLE(data, 46, ticks);
        data[50] = (byte)(soundOn ? 1 : 0);
        data[51] = (byte)(musicOn ? 1 : 0);
        RecordStoreUtil.openAndInit("soldier_n7370_d", 1);
        RecordStoreUtil.save(data, 1);
        RecordStoreUtil.close();
    }

    public int getLevel()
    {
        return level;
    }

    public int getStage()
    {
        return stage;
    }

    public int getCoins()
    {
        return coins;
    }

    public int getKills()
    {
        return kills;
    }

    public int getHealth()
    {
        return health;
    }

    public int getBonus()
    {
        return bonus;
    }

    public int getStreak()
    {
        return streak;
    }

    public int getSpeed()
    {
        return speed;
    }

    public int getMoney()
    {
        return money;
    }

    public void setScore(int value)
    {
        score = value;
    }

    public void setLevel(int value)
    {
        level = value;
    }

    public void setStage(int value)
    {
        stage = value;
    }

    public void setCoins(int value)
    {
        coins = value;
    }

    public void setKills(int value)
    {
        kills = value;
    }

    public void setHealth(int value)
    {
        health = value;
    }

    public void setBonus(int value)
    {
        bonus = value;
    }

    public void setStreak(int value)
    {
        streak = value;
    }

    public void setSpeed(int value)
    {
        speed = value;
    }

    /**
     * No bound is applied, and a negative value subtracts.
     */
    public void addMoney(int value)
    {
        money += value;
    }

    public boolean isHintShown()
    {
        return hintShown;
    }

    public void setHintShown(boolean value)
    {
        hintShown = value;
    }

    public boolean isMusicOn()
    {
        return musicOn;
    }

    public void toggleMusic()
    {
        if (musicOn)
        {
            musicOn = false;
        }
        else
        {
            musicOn = true;
        }
    }

    public boolean isTutorialDone()
    {
        return tutorialDone;
    }

    public void setTutorialDone(boolean value)
    {
        tutorialDone = value;
    }

    public boolean isBoss()
    {
        return boss;
    }

    public boolean isMap()
    {
        return map;
    }

    public boolean isItem()
    {
        return item;
    }

    public void setBoss(boolean value)
    {
        boss = value;
    }

    public void setMap(boolean value)
    {
        map = value;
    }

    public void setItem(boolean value)
    {
        item = value;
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
