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
  public int price;
  public int discount;
  public final boolean available;
  
  /** Spans of the title that the typed keys match */ 
  public ElementStack matches;



  /**
   * Reads the fields for row index from the catalog. title is the first string at the data offset,
   * and album is null unless the previous offset is positive.
   */
  public Song(int index, int offset, ElementStack matches, MenuCatalog rs)
  {
    this.matches = matches;
    id = rs.getEntryId(index);
    title = (String) rs.getStrings(rs.getDataOffset(index)).elementAt(0);
    artists = rs.getStrings(rs.getArtistOffset(index));

    rs.getStrings(rs.getAlbumOffset(index));
    rs.getStrings(rs.getGenreOffset(index));
    
    durationSeconds = rs.getDuration(index);
    price = rs.getPrice(index);
    discount = rs.getDiscount(index);
    if (rs.getAlbumLineOffset(index) > 0) {
      album = (String) rs.getStrings(rs.getAlbumLineOffset(index)).elementAt(0);
    } else {
      album = null;
    }
    // True when the row is visible or selectable; the non-short-circuit | calls both.
    available = rs.isVisible(index)|rs.isSelectable(index);
  }
}
