/*
 * Stand-in for the achartengine library (org.achartengine), which no package registry serves:
 * how a series marks its points.
 */
package org.achartengine.chart;

public enum PointStyle {
    /**
     * A dot of the renderer's point size.
     */
    POINT
}
