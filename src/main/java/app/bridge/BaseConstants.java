/*
 * Holds a single shared constant, FRG_MOD_DEFAULT, assigned zero in a static block.
 */
package app.bridge;

public abstract class BaseConstants extends BaseSupport {
    public static final int FRG_MOD_DEFAULT;

    static {
        FRG_MOD_DEFAULT = 0;
    }
}
