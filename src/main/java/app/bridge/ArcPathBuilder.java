/*
 * Builds a quarter-circle corner from 180 to 270 degrees. It records both the arc and a matching
 * shadow edge in the PathBuilder, then stores where the arc ends.
 */
package app.bridge;

public final class ArcPathBuilder extends Preconditions {

    public ArcPathBuilder() {
    }

    @Override
    public final void buildPath(PathBuilder pathBuilder, float scale, float radius) {
        float startY = scale * radius;
        float startAngle = 180.0f;
        pathBuilder.reset(startY, 180.0f, 90.0f);
        // The arc's bounds are a square from the origin to twice the scaled radius, so radius 10
        // at scale 2 gives a 40 by 40 box.
        float diameter = radius * 2.0f * scale;
        ArcSegment arcSegment = new ArcSegment(0.0f, 0.0f, diameter, diameter);
        arcSegment.startAngle = 180.0f;
        arcSegment.sweepAngle = 90.0f;
        pathBuilder.operations.add(arcSegment);

        EdgeSegment edgeSegment = new EdgeSegment(arcSegment);

        float sweepAngle = 90.0f;
        pathBuilder.addConnectingShadow(180.0f);

        pathBuilder.shadowOperations.add(edgeSegment);

        pathBuilder.currentShadowAngle = (startAngle + sweepAngle) % 360.0f;

        float extent = diameter + 0.0f;

        float center = 0.5f * extent;
        float halfSize = (diameter - 0.0f) / 2.0f;
        double endAngle = 270.0f;

        // At 270 degrees cos is about 0 and sin is -1, so for that 40 box the end lands near (20,
        // 0), centred across on the top edge.
        pathBuilder.endX = (((float) Math.cos(Math.toRadians(endAngle))) * halfSize) + center;
        pathBuilder.endY = (halfSize * ((float) Math.sin(Math.toRadians(endAngle)))) + center;
    }
}
