/*
 * Pattern node that carries one integer status code, created with super(1).
 */
package unnamed;

public final class StatusResult extends PatternNode {

    public final int code;

    public StatusResult(int c) {
        super(1);
        code = c;
    }

}
