/*
 * Resolves where a layout widget sits and how big it is along one axis, using a small dependency
 * graph. Each run owns a start and an end AnchorNode plus a SizeNode for its dimension. The static
 * helpers map an anchor's target onto the matching node of the other widget's horizontal or
 * vertical run, and addDependency and addTarget link nodes through the targets lists and the
 * reverse dependents lists. resolveAnchors turns two resolved target positions into this run's
 * size and placement, clamping sizes through resolveLimit. Subclasses supply the abstract apply,
 * reset and isResolved steps.
 */
package app.bridge;

public abstract class AxisRun implements DependencyListener {
    /**
     * Size mode read by resolveAnchors: 0 fills the span, 1 takes the smaller of wrap size and
     * span, 2 takes a percent of the parent, 3 follows the widget's ratio.
     */
    public int orientation;
    public SizeBehaviour dimensionBehaviour;
    /**
     * resolveAnchors computes a size itself only when this is 3 and the dimension is still
     * unresolved.
     */
    public int resolvedType;
    public final SizeNode dimension = new SizeNode(this);
    public int resolvedOffset = 0;
    public boolean resolved = false;
    public final AnchorNode start = new AnchorNode(this);
    public final AnchorNode end = new AnchorNode(this);
    public int dependencyCount = 1;
    public LayoutWidget widget;

    public AxisRun(LayoutWidget widget) {
        this.widget = widget;
    }

    /**
     * The margin field is overwritten, so a node that gets several targets keeps only the last
     * margin given.
     */
    public static void addDependency(AnchorNode node, AnchorNode target, int margin) {
        node.targets.add(target);
        node.margin = margin;
        target.dependents.add(node);
    }

    /**
     * Maps the target anchor's type ordinal onto a node of the target's owner: 1 horizontal start,
     * 2 vertical start, 3 horizontal end, 4 vertical end, 5 vertical baseline; no target or any
     * other ordinal gives null.
     */
    public static AnchorNode getStartTarget(Anchor anchor) {
        Anchor targetAnchor = anchor.target;
        if (targetAnchor == null) {
            return null;
        }
        int type = targetAnchor.type;
        int index = TextUtil.ordinal(type);
        LayoutWidget owner = targetAnchor.owner;
        if (index != 1) {
            if (index != 2) {
                if (index != 3) {
                    if (index == 4) {
                        return owner.verticalRun.end;
                    }
                    if (index == 5) {
                        return owner.verticalRun.baseline;
                    }
                    return null;
                }
                return owner.horizontalRun.end;
            }
            return owner.verticalRun.start;
        }
        return owner.horizontalRun.start;
    }

    /**
     * Unlike getStartTarget, the axis picks the run and the ordinal only picks start (1 or 2) or
     * end (3 or 4); other ordinals give null.
     */
    public static AnchorNode getTarget(Anchor anchor, int axis) {
        Anchor targetAnchor = anchor.target;
        if (targetAnchor == null) {
            return null;
        }
        LayoutWidget owner = targetAnchor.owner;
        AxisRun run;
        if (axis == 0) {
            run = owner.horizontalRun;
        } else {
            run = owner.verticalRun;
        }
        int type = targetAnchor.type;
        int index = TextUtil.ordinal(type);
        if (index == 1 || index == 2) {
            return run.start;
        }
        if (index == 3 || index == 4) {
            return run.end;
        }
        return null;
    }

    /**
     * The node lists both the target and this run's dimension as targets, while it is registered
     * as a dependent of target and of the given size node.
     */
    public final void addTarget(AnchorNode node, AnchorNode target, int count, SizeNode size) {
        node.targets.add(target);
        node.targets.add(this.dimension);
        node.marginCount = count;
        node.marginSize = size;
        target.dependents.add(node);
        size.dependents.add(node);
    }

    public abstract void applyDimension();

    public abstract void applyTarget();

    public abstract void resetState();

    public abstract boolean isResolved();

    /**
     * Returns the dimension's value once it is resolved, and 0 before that.
     */
    public long getResolvedPosition() {
        SizeNode dimensionNode = this.dimension;
        if (dimensionNode.resolved) {
            return dimensionNode.value;
        }
        return 0L;
    }

    /**
     * Both anchors must have targets, since the results of getStartTarget are dereferenced;
     * nothing is resolved until both target nodes are.
     */
    public final void resolveAnchors(Anchor anchor, Anchor anchor2, int axis) {
        AnchorNode startTarget = getStartTarget(anchor);
        AnchorNode endTarget = getStartTarget(anchor2);
        if (startTarget.resolved && endTarget.resolved) {
            int startPos = startTarget.value + anchor.getMargin();
            int endPos = endTarget.value - anchor2.getMargin();
            // Example: targets at 10 and 210 with margins 5 and 5 give startPos 15, endPos 205 and
            // span 190.
            int span = endPos - startPos;
            SizeNode dimensionNode = this.dimension;
            if (!dimensionNode.resolved && this.resolvedType == 3) {
                int mode = this.orientation;
                if (mode != 0) {
                    if (mode != 1) {
                        if (mode != 2) {
                            if (mode == 3) {
                                LayoutWidget widget = this.widget;
                                AxisRun run = widget.horizontalRun;
                                AxisRun otherRun;
                                // Skip only when both axes are ratio-constrained match-constraint runs.
                                if (run.resolvedType != 3 || run.orientation != 3
                                        || (otherRun = widget.verticalRun).resolvedType != 3 || otherRun.orientation != 3) {
                                    if (axis == 0) {
                                        run = widget.verticalRun;
                                    }
                                    SizeNode runDimension = run.dimension;
                                    if (runDimension.resolved) {
                                        // On axis 0 the vertical size is multiplied by the ratio,
                                        // on axis 1 the horizontal size is divided by it; e.g. 200
                                        // by 1.5 gives 300, and 300 divided by 1.5 gives 200, each
                                        // rounded by adding 0.5 before truncating.
                                        float ratio = widget.dimensionRatio;
                                        int size = runDimension.value;
                                        if (axis == 1) {
                                            dimensionNode.resolve((int) ((size / ratio) + 0.5f));
                                        } else {
                                            dimensionNode.resolve((int) ((size * ratio) + 0.5f));
                                        }
                                    }
                                }
                            }
                        } else {
                            LayoutWidget widget = this.widget;
                            LayoutWidget parent = widget.parent;
                            if (parent != null) {
                                AxisRun parentRun = axis == 0 ? parent.horizontalRun : parent.verticalRun;
                                SizeNode parentDimension = parentRun.dimension;
                                if (parentDimension.resolved) {
                                    // Example: parent size 400 and percent 0.25 give 100.5,
                                    // truncated to 100, then clamped by resolveLimit.
                                    float percent = axis == 0 ? widget.widthPercent : widget.heightPercent;
                                    dimensionNode.resolve(resolveLimit((int) ((parentDimension.value * percent) + 0.5f), axis));
                                }
                            }
                        }
                    } else {
                        // Mode 1 takes the clamped wrap size but never more than the available
                        // span.
                        int min = Math.min(resolveLimit(dimensionNode.wrapValue, axis), span);
                        dimensionNode.resolve(min);
                    }
                } else {
                    dimensionNode.resolve(resolveLimit(span, axis));
                }
            }
            if (dimensionNode.resolved) {
                int size = dimensionNode.value;
                AnchorNode endNode = this.end;
                AnchorNode startNode = this.start;
                // A size that exactly fills the span places the ends on the margin-adjusted target
                // positions.
                if (size == span) {
                    startNode.resolve(startPos);
                    endNode.resolve(endPos);
                    return;
                }
                LayoutWidget widget = this.widget;
                float bias = axis == 0 ? widget.horizontalBias : widget.verticalBias;
                // Both anchors pointing at the same node centre the widget on that node and ignore
                // margins and the widget's bias.
                if (startTarget == endTarget) {
                    startPos = startTarget.value;
                    endPos = endTarget.value;
                    bias = 0.5f;
                }
                // Example: startPos 0, endPos 100, size 40, bias 0.5 give (60 * 0.5) + 0.5 = 30.5,
                // so start is 30 and end is 70.
                startNode.resolve((int) ((endPos - startPos - size) * bias + (startPos + 0.5f)));
                endNode.resolve(startNode.value + dimensionNode.value);
            }
        }
    }

    /**
     * Axis 0 uses width limits, any other value height limits; with a positive max the result is
     * min(max, dimension), otherwise max(min, dimension). E.g. min 50, no max, 30 gives 50; max
     * 80, 100 gives 80.
     */
    public final int resolveLimit(int dimension, int orientation) {
        if (orientation == 0) {
            LayoutWidget layoutWidget = this.widget;
            int maxSize = layoutWidget.maxWidth;
            int max = Math.max(layoutWidget.minWidth, dimension);
            if (maxSize > 0) {
                max = Math.min(maxSize, dimension);
            }
            if (max != dimension) {
                return max;
            }
        } else {
            LayoutWidget layoutWidget = this.widget;
            int maxSize = layoutWidget.maxHeight;
            int max = Math.max(layoutWidget.minHeight, dimension);
            if (maxSize > 0) {
                max = Math.min(maxSize, dimension);
            }
            if (max != dimension) {
                return max;
            }
        }
        return dimension;
    }
}
