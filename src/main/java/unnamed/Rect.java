/*
 * An axis-aligned rectangle with inclusive edges and a cached width, used for overlap tests.
 */
package unnamed;

public final class Rect
{
    private int left;
    public int top;
    private int right;
    public int bottom;
    public int width;

    public Rect(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Recomputed only here and in set.
        width = right - left;
    }

    public Rect()
    {
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        width = 0;
    }

    public final boolean intersects(Rect r)
    {
        // Edges count as inside, so rectangles that only touch intersect: (0,0,10,10) and
        // (10,0,20,10) share x = 10.
        if(r.right >= left && r.left <= right && r.bottom >= top && r.top <= bottom)
            return true;
        else
            return false;
    }

    public final void set(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        width = right - left;
    }
}
