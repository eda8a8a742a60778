/*
 * Loads one level's map from resource files named after the level number, and draws its floor
 * tiles through a ring of cached horizontal slices. loadInfo must run before createSlices, which
 * sizes each slice to the map width. loadFloors and loadTiles must run before draw or scrollTo,
 * because redrawing a slice reads m_Floors and indexes m_Images with each floor's resId. draw
 * rebuilds slices only when scrollY has changed since its last rebuild, moving the slices that
 * left the 320-row view to the side that came into view and painting each moved slice once. Units,
 * buildings and rects are parsed into plain arrays handed out through getters, and each rect has a
 * flag that callers may set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{

	// 每组地板图片的起始编号
    private static int imageStart[] = {
		300, 100, 200, 300, 100
	};
	
	// 分别表示每类地板的个数
	private static int imageCount[] = {
		29, 34, 32, 29, 34
	};
    /**
     * Maps a level number to a row of imageStart and imageCount, two levels per row, so only
     * levels 0 to 9 index it; level 3 gives row 1, which covers images 100 to 133.
     */
    private static int tilesetIndex[] = {
        0, 0, 1, 1, 2, 2, 3, 3, 4, 4
    };

    /**
     * @param nLevel
     */
    public GameMap(int nLevel)
    {
        // Only the level number and the three slice arrays are set up here; map data and slice
        // images stay null until the load methods and createSlices run.
        m_nLevel = 0;
        m_nWidth = 0;
        m_nHeight = 0;
        m_nFloorCount = 0;
        m_Floors = null;
        m_nUnitCount = 0;
        m_Units = null;
        m_nBuildingCount = 0;
        m_Buildings = null;
        m_nRectCount = 0;
        m_bRectFlags = null;
        m_Rects = null;
        m_Images = null;
        m_SliceImages = null;
        m_SliceGraphics = null;
        m_nSliceY = null;
        // Starting at -1000 makes the first draw rebuild the slices unless scrollY is also -1000.
        m_nLastScrollY = -1000;
        // Fourteen visible slices plus one spare give 15 bands of 24 rows, 360 rows in all, more
        // than the 320-row view that updateSlices keeps filled.
        m_nVisibleSlices = 14;
        m_nSliceCount = m_nVisibleSlices + 1;
        scrollX = 0;
        scrollY = 0;
        m_nLevel = nLevel;
        m_SliceImages = new Image[m_nSliceCount];
        m_SliceGraphics = new Graphics[m_nSliceCount];
        m_nSliceY = new int[m_nSliceCount];
    }

    /**
     * @return
     */
    public final int getWidth()
    {
        return m_nWidth;
    }

    /**
     * @return
     */
    public final int getHeight()
    {
        return m_nHeight;
    }

    /**
     * @return
     */
    public final int getRectCount()
    {
        return m_nRectCount;
    }

    /**
     * @param i
     * @return
     */
    public final boolean isRectFlagged(int i)
    {
        // Throws if called before loadRects, while m_bRectFlags is still null.
        return m_bRectFlags[i];
    }

    /**
     * @return
     */
    public final Rect[] getRects()
    {
        return m_Rects;
    }

    /**
     * @param i
     * @param flag
     */
    public final void setRectFlag(int i, boolean flag)
    {
        m_bRectFlags[i] = flag;
    }

    /**
     * @return
     */
    public final Unit[] getUnits()
    {
        // Null before loadUnits runs, and also when the unit file holds a count of zero or less;
        // the field itself is returned, so callers share it.
        return m_Units;
    }

    /**
     * @return
     */
    public final Building[] getBuildings()
    {
        return m_Buildings;
    }

    /**
     * @return
     */
    public final int getUnitCount()
    {
        // Returns the count as read, which can be zero or negative while getUnits returns null.
        return m_nUnitCount;
    }

    /**
     * @return
     */
    public final int getBuildingCount()
    {
        return m_nBuildingCount;
    }

    /**
     * 
     */
    public final void loadInfo()
    {
        DataInputStream dataStream;

        // 读取地图信息
        try
        {
            // The level number is spliced into the name, so level 2 reads
            // /mapdat/l2_mapinfo_mobile.dat.
            String strFileName = new StringBuffer("/mapdat/l").append(m_nLevel).append("_mapinfo_mobile.dat").toString();
            // The leading '/' makes the path absolute, from the root of the game's resources.
            dataStream = new DataInputStream(getClass().getResourceAsStream(strFileName));

            // The file holds width, height and one more int, which is read and dropped.
            m_nWidth = Util.readIntFromStream(dataStream);
            m_nHeight = Util.readIntFromStream(dataStream);
            Util.readIntFromStream(dataStream);
            dataStream.close();
        }
        catch(IOException e)
        {
            // An I/O error is only printed; width and height keep whatever was read before it, or
            // 0 if nothing was.
            e.printStackTrace();
        }
    }

    /**
     * 
     */
    public final void loadFloors()
    {
        DataInputStream dataStream;

        try
        {
            String strFileName = new StringBuffer("/mapdat/l").append(m_nLevel).append("_floor_mobile.dat").toString();
            dataStream = new DataInputStream(getClass().getResourceAsStream(strFileName));

            m_nFloorCount = Util.readIntFromStream(dataStream);
            m_Floors = new Floor[m_nFloorCount];

            // Each floor record is five ints: image id, an unused int, x, y and another unused
            // int; both unused ints must still be read so the next record starts at the right
            // place.
            for(int i = 0; i < m_nFloorCount; i++)
            {
                // resId becomes an index into m_Images: on level 0 the tileset starts at 300, so a
                // stored id of 305 gives resId 5, the slot that loadTiles fills from
                // /mapimg/305.png.
                m_Floors[i] = new Floor(this);

                // 转换为本组图片内的索引
				m_Floors[i].resId = Util.readIntFromStream(dataStream) - imageStart[tilesetIndex[m_nLevel]];

                Util.readIntFromStream(dataStream);

                m_Floors[i].x = Util.readIntFromStream(dataStream);
                m_Floors[i].y = Util.readIntFromStream(dataStream);

                Util.readIntFromStream(dataStream);
            }

            dataStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 
     */
    public final void loadUnits()
    {
        DataInputStream dataStream;
        try
        {
            String strFileName = new StringBuffer("/mapdat/l").append(m_nLevel).append("_unit_mobile.dat").toString();
            dataStream = new DataInputStream(getClass().getResourceAsStream(strFileName));
            // m_nUnitCount keeps the value read even when it is zero or negative, and m_Units then
            // stays null.
            m_nUnitCount = Util.readIntFromStream(dataStream);

            // 没有Unit时直接返回
            if(m_nUnitCount <= 0)
            {
                dataStream.close();
                return;
            }

            m_Units = new Unit[m_nUnitCount];

            // Each unit record is read strictly in sequence: nine fixed ints with the last
            // discarded, a block present only for some types, spawner pairs, drops, then two
            // movement patterns; reading one int too many or too few shifts every later unit.
            for(int i = 0; i < m_nUnitCount; i++)
            {
                m_Units[i] = new Unit(this);
                // Values are narrowed to short, so anything outside -32768 to 32767 wraps.
                m_Units[i].slot = (short)Util.readIntFromStream(dataStream);
                m_Units[i].x = (short)Util.readIntFromStream(dataStream);
                m_Units[i].y = (short)Util.readIntFromStream(dataStream);
                m_Units[i].activationRow = (short)Util.readIntFromStream(dataStream);
                m_Units[i].height = (short)Util.readIntFromStream(dataStream);
                m_Units[i].frameCount = (short)Util.readIntFromStream(dataStream);
                m_Units[i].role = (short)Util.readIntFromStream(dataStream);
                m_Units[i].type = (short)Util.readIntFromStream(dataStream);
                Util.readIntFromStream(dataStream);

                // Only types 1 and 3 carry this block: eight ints, two counts, then that many int
                // pairs for each count, all discarded; counts 2 and 1 consume 8 + 2 + 4 + 2 = 16
                // ints.
                if(m_Units[i].type == 1 || m_Units[i].type == 3)
                {
                    for(int j = 0; j < 8; j++)
                        Util.readIntFromStream(dataStream);

                    int nTrapCount = Util.readIntFromStream(dataStream);
                    int nTrapBoxCount = Util.readIntFromStream(dataStream);

                    for(int j = 0; j < nTrapCount; j++)
                    {
                        Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                    }

                    for(int j = 0; j < nTrapBoxCount; j++)
                    {
                        Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                    }

                }

                // Spawner entries are int pairs that are consumed but not kept.
                int nSpawnerCount = Util.readIntFromStream(dataStream);

                for(int j = 0; j < nSpawnerCount; j++)
                {
                    Util.readIntFromStream(dataStream);
                    Util.readIntFromStream(dataStream);
                }

                m_Units[i].dropCount = (short)Util.readIntFromStream(dataStream);

                // Each drop is four ints, of which only the first and fourth are kept, as posX and
                // posY; a count of zero or less leaves drops null and reads no drop ints.
                if(m_Units[i].dropCount > 0)
                {
                    m_Units[i].drops = new Position[m_Units[i].dropCount];

                    for(int j = 0; j < m_Units[i].dropCount; j++)
                    {
                        m_Units[i].drops[j] = new Position();
                        m_Units[i].drops[j].posX = Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                        m_Units[i].drops[j].posY = Util.readIntFromStream(dataStream);
                    }

                }

                // patternA and then patternB are each a count followed by that many five-int Cell
                // records read in Cell field order; a count of zero or less leaves that array null
                // and reads nothing more for it.
                m_Units[i].patternACount = (short)Util.readIntFromStream(dataStream);

                if(m_Units[i].patternACount > 0)
                {
                    m_Units[i].patternA = new Cell[m_Units[i].patternACount];

                    for(int j = 0; j < m_Units[i].patternACount; j++)
                    {
                        m_Units[i].patternA[j] = new Cell();
                        m_Units[i].patternA[j].direction = Util.readIntFromStream(dataStream);
                        m_Units[i].patternA[j].speed = Util.readIntFromStream(dataStream);
                        m_Units[i].patternA[j].delay = Util.readIntFromStream(dataStream);
                        m_Units[i].patternA[j].bulletType = Util.readIntFromStream(dataStream);
                        m_Units[i].patternA[j].shotPattern = Util.readIntFromStream(dataStream);
                    }

                }

                m_Units[i].patternBCount = (short)Util.readIntFromStream(dataStream);

                if(m_Units[i].patternBCount > 0)
                {
                    m_Units[i].patternB = new Cell[m_Units[i].patternBCount];

                    for(int j = 0; j < m_Units[i].patternBCount; j++)
                    {
                        m_Units[i].patternB[j] = new Cell();
                        m_Units[i].patternB[j].direction = Util.readIntFromStream(dataStream);
                        m_Units[i].patternB[j].speed = Util.readIntFromStream(dataStream);
                        m_Units[i].patternB[j].delay = Util.readIntFromStream(dataStream);
                        m_Units[i].patternB[j].bulletType = Util.readIntFromStream(dataStream);
                        m_Units[i].patternB[j].shotPattern = Util.readIntFromStream(dataStream);
                    }

                }
            }

            dataStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 
     */
    public final void loadBuildings()
    {
        DataInputStream dataStream;
        try
        {
            String strFileName = new StringBuffer("/mapdat/l").append(m_nLevel).append("_building_mobile.dat").toString();
            dataStream = new DataInputStream(getClass().getResourceAsStream(strFileName));

            // Unlike units, a building count of zero gives an empty array rather than null.
            m_nBuildingCount = Util.readIntFromStream(dataStream);
            m_Buildings = new Building[m_nBuildingCount];

            for(int i = 0; i < m_nBuildingCount; i++)
            {
                m_Buildings[i] = new Building(this);
                // A building is type, unused, x, y, unused, then the enabled flag, where any
                // non-zero value is true.
                m_Buildings[i].type = (short)Util.readIntFromStream(dataStream);

                Util.readIntFromStream(dataStream);
                m_Buildings[i].x = (short)Util.readIntFromStream(dataStream);
                m_Buildings[i].y = (short)Util.readIntFromStream(dataStream);

                Util.readIntFromStream(dataStream);

                m_Buildings[i].enabled = Util.readIntFromStream(dataStream) != 0;

                m_Buildings[i].partCount = Util.readIntFromStream(dataStream);

                // Each part is seven ints, read only to keep the stream in step; the parts array
                // gets partCount slots, but no element is assigned here.
                if(m_Buildings[i].partCount > 0)
                {
                    m_Buildings[i].parts = new BuildingPart[m_Buildings[i].partCount];

                    for(int j = 0; j < m_Buildings[i].partCount; j++)
                    {
                        Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                    }

                }

                m_Buildings[i].linkCount = Util.readIntFromStream(dataStream);

                // A link count of zero or less leaves links null and reads no link ints.
                if(m_Buildings[i].linkCount > 0)
                {
                    m_Buildings[i].links = new Position[m_Buildings[i].linkCount];

                    for(int j = 0; j < m_Buildings[i].linkCount; j++)
                    {
                        m_Buildings[i].links[j] = new Position();
                        // Links use the same four-int layout as unit drops.
                        m_Buildings[i].links[j].posX = Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                        Util.readIntFromStream(dataStream);
                        m_Buildings[i].links[j].posY = Util.readIntFromStream(dataStream);
                    }

                }
            }

            dataStream.close();

            // Asks the runtime for a garbage collection once the stream is closed; the runtime may
            // ignore the request.
            System.gc();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 
     */
    public final void loadRects()
    {
        DataInputStream dataStream;
        try
        {
            String strFileName = new StringBuffer("/mapdat/l").append(m_nLevel).append("_rect_mobile.dat").toString();
            dataStream = new DataInputStream(getClass().getResourceAsStream(strFileName));
            m_nRectCount = Util.readIntFromStream(dataStream);
            // All flags start false; setRectFlag, isRectFlagged and getRects share index k, so
            // flag k belongs to rect k.
            m_bRectFlags = new boolean[m_nRectCount];
            m_Rects = new Rect[m_nRectCount];

            for(int k = 0; k < m_nRectCount; k++)
            {
                m_Rects[k] = new Rect();
                int posX = Util.readIntFromStream(dataStream);
                int posY = Util.readIntFromStream(dataStream);
                int width = Util.readIntFromStream(dataStream);
                int height = Util.readIntFromStream(dataStream);
                m_bRectFlags[k] = false;
                // The file stores width and height but the rect gets corners: x 10, y 20, width
                // 30, height 40 become 10, 20, 40, 60.
                m_Rects[k].set(posX, posY, posX + width, posY + height);
            }

            dataStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 
     */
    public final void createSlices()
    {
        // Must follow loadInfo, since each slice is m_nWidth wide; Image.createImage(width,
        // height) makes a mutable image, which is what allows getGraphics, and calling this again
        // replaces every slice with a new image.
        int nSnippetHeight = 24;
        for(int i = 0; i < m_nSliceCount; i++)
        {
            m_SliceImages[i] = Image.createImage(m_nWidth, nSnippetHeight);
            m_SliceGraphics[i] = m_SliceImages[i].getGraphics();
        }

    }

    /**
     * 
     */
    public final boolean loadTiles()
    {
        // Images are loaded once per GameMap; later calls return at once, and every path returns
        // true.
        if(m_Images != null )
        {
            return true;
        }

        // Level 5 uses row 2, so images 200 to 231 are loaded into slots 0 to 31.
        int nImageCount = imageCount[tilesetIndex[m_nLevel]];
        int startPos = imageStart[tilesetIndex[m_nLevel]];

        m_Images = new Image[nImageCount];

		int endPos = startPos + nImageCount;

		for (int i = startPos; i < endPos; i++) {
			if (m_Images[i - startPos] == null) {
				// 地板资源统一存放位置为 /mapimg/ 文件夹，例如 /mapimg/300.png
				m_Images[i - startPos] = Util.loadImage(new StringBuffer("/mapimg/").append(i).append(".png").toString());

				// When Util.loadImage yields null, the slot takes whatever slot 1 holds at that
				// moment, if anything; updateSlices skips floors whose image is null.
				if (m_Images[i - startPos] == null)
				{
					m_Images[i - startPos] = m_Images[1];
				}
			}
		}
		
		return true;
    }

    /**
     * @param g
     */
    public final void draw(Graphics g)
    {
        int nDrawY = scrollY;

        if(m_nLastScrollY != nDrawY)
        {
            // Slices are rebuilt only when scrollY changes. movingUp is true when moving to a
            // smaller y.
            updateSlices(nDrawY, m_nLastScrollY > nDrawY);
            m_nLastScrollY = nDrawY;
        }

        // Picks the slice holding the top row of the view, or slice 0 if none does; with slices at
        // 96 and 120 and scrollY 100, it picks the one at 96.
        int nStartDrawSlice = 0;

        for(int i = 0; i < m_nSliceCount; i++)
            if(nDrawY >= m_nSliceY[i] && nDrawY < m_nSliceY[i] + 24)
            {
                nStartDrawSlice = i;
                break;
            }

        int nSliceIndex = 0;

        // All 15 slices are drawn in ring order, each at its map y minus scrollY and shifted left
        // by scrollX; an anchor of 0 is treated as TOP | LEFT in MIDP.
        for(int i = 0; i < m_nSliceCount; i++)
        {
            nSliceIndex = (nStartDrawSlice + i) % m_nSliceCount;
            g.drawImage(m_SliceImages[nSliceIndex], -scrollX, m_nSliceY[nSliceIndex] - nDrawY, 0);
        }

    }

    /**
     * @param nNewOffset
     * @param movingUp
     */
    private void updateSlices(int nNewOffset, boolean movingUp)
    {
        // The view is taken as 320 rows from nNewOffset and each slice as 24 rows; createSlices
        // and draw hard-code the same 24, so these numbers must change together.
        int[] _sliceY = m_nSliceY;
        int nSnippetHeight = 24;
        int selectedSlice = -1;

        // Moving up exposes rows at the top, so the anchor is the slice holding the bottom visible
        // row, offset + 319, which stays in place; moving down, it is the slice holding the top
        // row. -1 means no slice covers that row.
        if(movingUp)
        {
            int startY = (nNewOffset + 320) - 1;
            for(int i = 0; i < m_nSliceCount; i++)
                if(startY >= _sliceY[i] && startY < _sliceY[i] + nSnippetHeight)
                {
                    selectedSlice = i;
                    break;
                }

        }
        else
        {
            for(int i = 0; i < m_nSliceCount; i++)
                if(nNewOffset >= _sliceY[i] && nNewOffset < _sliceY[i] + nSnippetHeight)
                {
                    selectedSlice = i;
                    break;
                }

        }

        // A slice whose 24-pixel band lies wholly outside [offset, offset + 320) is recycled.
        // Slices are taken in ring order away from the anchor (backwards when moving up), so each
        // one is placed next to a slice that is already in place.
        for(int n = 0; n < m_nSliceCount; n++)
        {
            // Adding m_nSliceCount keeps the left side of % non-negative: with selectedSlice -1
            // and movingUp, n = 0 gives (-1 + 15 - 0) % 15 = 14.
            int i = (selectedSlice + m_nSliceCount + (movingUp ? -n : n)) % m_nSliceCount;
            // With offset 100, a slice at 72 covers rows 72 to 95 and is recycled, while one at 90
            // still overlaps row 100 and stays.
            if(_sliceY[i] >= nNewOffset + 320 || _sliceY[i] + nSnippetHeight <= nNewOffset)
            {
                // Without an anchor, each recycled slice goes to nNewOffset + i * 24 by its index,
                // so slice 3 lands at offset + 72.
                if(selectedSlice == -1)
                    _sliceY[i] = nNewOffset + i * nSnippetHeight;
                else if(movingUp)
                {
                    // Moving up, a recycled slice goes 24 rows above its ring successor; if it is
                    // already there, it keeps its pixels and is not redrawn.
                    int nNewSliceIndex = i + 1;

                    if(nNewSliceIndex >= m_nSliceCount)
                        nNewSliceIndex = 0;

                    if (_sliceY[i] != _sliceY[nNewSliceIndex] - nSnippetHeight)  
                        _sliceY[i] = _sliceY[nNewSliceIndex] - nSnippetHeight;  
					else
						continue;
                }
                else
                {
                    // Moving down, it goes 24 rows below its ring predecessor, for example to 144
                    // when slice i - 1 is at 120.
                    int nNewSliceIndex = i - 1;

                    if(nNewSliceIndex < 0)
                        nNewSliceIndex = m_nSliceCount - 1;

                    if (_sliceY[i] != _sliceY[nNewSliceIndex] + nSnippetHeight) 
						_sliceY[i] = _sliceY[nNewSliceIndex] + nSnippetHeight; 
					else
						continue;
                }

                // Repaints the slice with every floor whose image overlaps its band, shifted up by
                // the slice's y and not across, since slices span the full map width; a floor at
                // 40 with a 16-row image on a slice at 48 is drawn at -8, so its lower 8 rows fill
                // the slice's top.
                Graphics g = m_SliceGraphics[i];
                Image image = null;
                Floor floor = null;

                for(int j = 0; j < m_nFloorCount; j++)
                {
                    floor = m_Floors[j];
                    // resId must lie within the level tileset's image count, or this index throws.
                    image = m_Images[floor.resId];
                    if(image == null)
                        continue;

                    if(floor.y >= _sliceY[i] + nSnippetHeight || floor.y + image.getHeight() < _sliceY[i])
                        continue;

                    g.drawImage(image, floor.x, floor.y - _sliceY[i], 0);
                }
            }
        }

    }

    /**
     * @param nScrollY
     */
    public final void scrollTo(int nScrollY)
    {
        // Parking every slice at -1000 puts all of them outside any view starting at 0 or below it
        // down to -976, so updateSlices finds no anchor, lays them out afresh from nScrollY and
        // redraws each. scrollX, scrollY and m_nLastScrollY are left as they were.
        int[] arrY = m_nSliceY;
        for(int i = 0; i < m_nSliceCount; i++)
            arrY[i] = -1000;

        updateSlices(nScrollY, true);
    }

    // 关卡编号
    private int m_nLevel;

    // 地图尺寸
    private int m_nWidth;
    private int m_nHeight;

    // 地板链表
    private int m_nFloorCount;
    /**
     * Map y of each slice's top row, indexed like m_SliceImages and m_SliceGraphics.
     */
    private int m_nSliceY[];
    /**
     * scrollY at the last rebuild done by draw.
     */
    private int m_nLastScrollY;
    private int m_nVisibleSlices;
    private int m_nSliceCount;
    private Floor m_Floors[];
    private Rect m_Rects[];
    private Unit m_Units[];
    private Building m_Buildings[];
    /**
     * Tile images of the level's tileset, indexed by Floor.resId.
     */
    private Image m_Images[];
    private Image m_SliceImages[];
    private Graphics m_SliceGraphics[];

    private int m_nUnitCount;
    private int m_nBuildingCount;
    private int m_nRectCount;
    private boolean m_bRectFlags[];
    /**
     * Read by draw on each call: scrollX shifts every slice left, and scrollY chooses and
     * positions the slices.
     */
    public int scrollX;
    public int scrollY;
}
