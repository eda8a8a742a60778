/*
 * Mutable holder for one pair of integer coordinates, Y and X.
 */
package unnamed;

public final class Position {

    public int posY;
    public int posX;
}
