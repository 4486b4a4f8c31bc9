package unnamed;

/**
 * Thrown when catalog data is malformed.
 */
public final class CatalogException extends Exception {
    public CatalogException(String message) {
        super(message);
    }
}
