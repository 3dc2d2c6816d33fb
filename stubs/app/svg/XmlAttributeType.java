// Stand-in for AndroidSVG's SVG attribute enum (com.caverock.androidsvg SVGParser.SVGAttr, not on
// the classpath): maps an SVG attribute's local name to its constant, unknown names to UNSUPPORTED.
package app.svg;

import java.util.HashMap;
import java.util.Map;

public enum XmlAttributeType {
    CLASS, clip, clip_path, clipPathUnits, clip_rule, color, cx, cy, direction, dx, dy, fx, fy, d,
    display, fill, fill_rule, fill_opacity, font, font_family, font_size, font_weight, font_style,
    gradientTransform, gradientUnits, height, href, id, marker, marker_start, marker_mid, marker_end,
    markerHeight, markerUnits, markerWidth, mask, maskContentUnits, maskUnits, media, offset, opacity,
    orient, overflow, pathLength, patternContentUnits, patternTransform, patternUnits, points,
    preserveAspectRatio, r, refX, refY, requiredFeatures, requiredExtensions, requiredFormats,
    requiredFonts, rx, ry, solid_color, solid_opacity, space, src, startOffset, stop_color,
    stop_opacity, stroke, stroke_dasharray, stroke_dashoffset, stroke_linecap, stroke_linejoin,
    stroke_miterlimit, stroke_opacity, stroke_width, style, systemLanguage, text_anchor,
    text_decoration, transform, type, vector_effect, version, viewBox, width, x, y, x1, y1, x2, y2,
    viewport_fill, viewport_fill_opacity, visibility, UNSUPPORTED;

    private static final Map<String, XmlAttributeType> BY_NAME = new HashMap<>();

    static {
        for (XmlAttributeType type : values()) {
            if (type == CLASS) {
                BY_NAME.put("class", type);
            } else if (type != UNSUPPORTED) {
                // SVG names use '-' where the constants use '_' (stroke-width, font-size ...)
                BY_NAME.put(type.name().replace('_', '-'), type);
            }
        }
    }

    public static XmlAttributeType fromName(String name) {
        XmlAttributeType type = BY_NAME.get(name);
        return type != null ? type : UNSUPPORTED;
    }
}
