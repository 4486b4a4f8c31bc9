/*
 * Holds shared PatternNode constants built once when the class initializes: four value nodes for
 * genre, artist, album and song, and two type nodes. The static block makes further ofType calls
 * and one ofNamed call against RegistryHolder.instance, purely as part of that one-time class
 * initialization.
 */
package unnamed;

public final class ContentKinds
  /* Definitions for general media kinds */
{
  public static final PatternNode genreKind = PatternNode.ofValue(2);
  public static final PatternNode artistKind = PatternNode.ofValue(3);
  public static final PatternNode albumKind = PatternNode.ofValue(4);
  public static final PatternNode songKind = PatternNode.ofValue(5);
  public static final PatternNode notNode = PatternNode.ofType(10);
  public static final PatternNode andNode = PatternNode.ofType(11);

  static
  {
    PatternNode.ofType(3);
    PatternNode.ofType(6);
    PatternNode.ofNamed(2, "Ringtone", RegistryHolder.instance);
  }
}
