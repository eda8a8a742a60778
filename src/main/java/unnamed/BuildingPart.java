package unnamed;

/**
 * A part of a Building. GameMap.loadBuildings reads each part's seven ints only to keep the
 * stream aligned, so a part holds nothing.
 */
public final class BuildingPart {
}
