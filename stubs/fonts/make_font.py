#!/usr/bin/env python3
"""Stand-in for the commercial wordmark font TradeGothicLTStd-Light, which cannot ship here.

Writes TradeGothicLTStd-Light.otf beside this script: a small TrueType-outline font that carries the
name the Ant image tasks ask for, with a plain box for each printable ASCII character (no glyph is
taken from any font). Needs the fontTools package: python3 make_font.py
"""
import os

from fontTools.fontBuilder import FontBuilder
from fontTools.pens.ttGlyphPen import TTGlyphPen

NAME = "TradeGothicLTStd-Light"
UPM, ADVANCE, ASCENT, DESCENT = 1000, 600, 800, -200


def box(left, bottom, right, top, stroke=60):
    """A hollow box: the outer contour clockwise, the inner one counter-clockwise."""
    pen = TTGlyphPen(None)
    inner = (left + stroke, bottom + stroke, right - stroke, top - stroke)
    for points in ([(left, bottom), (left, top), (right, top), (right, bottom)],
                   [(inner[0], inner[1]), (inner[2], inner[1]), (inner[2], inner[3]), (inner[0], inner[3])]):
        pen.moveTo(points[0])
        for point in points[1:]:
            pen.lineTo(point)
        pen.closePath()
    return pen.glyph()


def main():
    chars = [chr(c) for c in range(0x21, 0x7F)]
    names = [".notdef", "space"] + ["box%02X" % ord(c) for c in chars]
    fb = FontBuilder(UPM, isTTF=True)
    fb.setupGlyphOrder(names)
    fb.setupCharacterMap({0x20: "space", **{ord(c): "box%02X" % ord(c) for c in chars}})
    empty = TTGlyphPen(None).glyph()
    glyphs = {".notdef": box(50, 0, 550, 700), "space": empty}
    glyphs.update({name: box(60, 0, 540, 700) for name in names[2:]})
    fb.setupGlyf(glyphs)
    fb.setupHorizontalMetrics({name: (ADVANCE, 50 if name != "space" else 0) for name in names})
    fb.setupHorizontalHeader(ascent=ASCENT, descent=DESCENT)
    fb.setupNameTable({"familyName": NAME, "styleName": "Regular", "uniqueFontIdentifier": NAME,
                       "fullName": NAME, "psName": NAME, "version": "Version 1.0"})
    fb.setupOS2(sTypoAscender=ASCENT, sTypoDescender=DESCENT, usWinAscent=ASCENT, usWinDescent=-DESCENT)
    fb.setupPost()
    fb.save(os.path.join(os.path.dirname(os.path.abspath(__file__)), NAME + ".otf"))


if __name__ == "__main__":
    main()
