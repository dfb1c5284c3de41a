/*
 * Scales a page to fit a printable rectangle, keeping its proportions, centred across the width
 * and aligned to the top. It returns left, top, right and bottom, and rejects empty pages or
 * areas.
 */
package it.tellebex.dev;

final class PrintPageGeometry {
    static float[] fit(int pageWidth, int pageHeight, int areaLeft, int areaTop,
                       int areaRight, int areaBottom) {
        if (pageWidth <= 0 || pageHeight <= 0 || areaRight <= areaLeft || areaBottom <= areaTop) {
            throw new IllegalArgumentException("Invalid printable area");
        }
        float printableWidth = areaRight - areaLeft;
        float printableHeight = areaBottom - areaTop;
        float scale = Math.min(printableWidth / pageWidth, printableHeight / pageHeight);
        float destinationWidth = pageWidth * scale;
        float destinationHeight = pageHeight * scale;
        float left = areaLeft + (printableWidth - destinationWidth) / 2f;
        // Page 100×200 in area (0,0)-(300,300): scale min(3, 1.5) = 1.5, giving 150×300 with left
        // (300-150)/2 = 75, so {75, 0, 225, 300}.
        return new float[] { left, areaTop, areaLeft + (printableWidth + destinationWidth) / 2f, areaTop + destinationHeight };
    }
}
