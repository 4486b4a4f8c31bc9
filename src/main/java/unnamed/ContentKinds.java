package unnamed;

public final class ContentKinds
  /* Definitions for general media kinds */
{
  public static final PatternNode kindTwo = PatternNode.ofValue(2);
  public static final PatternNode kindThree = PatternNode.ofValue(3);
  public static final PatternNode kindFour = PatternNode.ofValue(4);
  public static final PatternNode kindFive = PatternNode.ofValue(5);
  public static final PatternNode kindTen = PatternNode.ofType(10);
  public static final PatternNode kindEleven = PatternNode.ofType(11);

  /**
   * Runs once when the class is first used; the nodes created here are not kept by this class.
   */
  static
  {
    PatternNode.ofType(3);
    PatternNode.ofType(6);
    PatternNode.ofNamed(2, "Ringtone", RegistryHolder.instance);
  }
}
