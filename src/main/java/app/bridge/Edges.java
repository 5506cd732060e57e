/*
 * Mutable holder for four integer edges: left, top, right and bottom.
 */
package app.bridge;

public final class Edges {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
