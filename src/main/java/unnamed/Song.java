package unnamed;

import java.util.Vector;

/**
 * Song Holds properties that are available about a certain song.
 */
public final class Song
{
  /** Asset ID */
  public int id;
  /** Song title */
  public String title;
  public Vector artists;
  /** Album that the song was published on */
  public final String album;
  public int durationSeconds;
  public int plays;
  public int rank;
  public final boolean available;
  
  /** Current way of matching the song against the media library */ 
  public ElementStack library;



  /**
   * Reads the fields for row index from the catalog. title is the first string at the data offset,
   * and album is null unless the previous offset is positive.
   */
  public Song(int index, int offset, ElementStack library, MenuCatalog rs)
  {
    this.library = library;
    id = rs.getEntryId(index);
    title = (String) rs.getStrings(rs.getDataOffset(index)).elementAt(0);
    artists = rs.getStrings(rs.getCommandOffset(index));

    rs.getStrings(rs.getParamOffset(index));
    rs.getStrings(rs.getNextOffset(index));
    
    durationSeconds = rs.getIconId(index);
    plays = rs.getKeyCode(index);
    rank = rs.getSoftKey(index);
    if (rs.getPrevOffset(index) > 0) {
      album = (String) rs.getStrings(rs.getPrevOffset(index)).elementAt(0);
    } else {
      album = null;
    }
    // True when the row is visible or selectable; the non-short-circuit | calls both.
    available = rs.isVisible(index)|rs.isSelectable(index);
  }
}
