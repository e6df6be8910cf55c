/*
 * Builds a small SVG document from a JavaFX Line with SvgUtils, then writes it as SVG text, as PDF
 * and as EPS. The checks are made on markers in the produced output.
 */
package bratenia.utils.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

class SvgUtilsTest
{
    /**
     * Creates a 120 by 80 document with a white background, converts a red line into an SVG
     * element and appends it to the root. Each test calls this afresh, so no output shares a
     * document.
     */
    private static SVGDocument drawing()
    {
        final SVGDocument doc = SvgUtils.createDocument(120, 80, Color.WHITE);
        final Line line = new Line(0, 0, 120, 80);
        line.setStroke(Color.RED);
        final Element element = SvgUtils.toElement(doc, line);
        doc.getDocumentElement().appendChild(element);
        return doc;
    }

    @Test
    void shapesBecomeSvgElementsAndTheDocumentWritesAsText()
    {
        final StringWriter out = new StringWriter();
        assertTrue(SvgUtils.writeSvg(drawing(), out));
        final String svg = out.toString();
        assertTrue(svg.contains("<line"), svg);
        // The JavaFX red stroke is written as rgb(255,0,0), and the document width comes from the
        // 120 given to createDocument.
        assertTrue(svg.contains("stroke=\"rgb(255,0,0)\""), svg);
        assertTrue(svg.contains("width=\"120\""), svg);
    }

    @Test
    void pdfAndEpsOutputsAreWellFormedFiles()
    {
        final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        assertTrue(SvgUtils.writePdf(drawing(), pdf));
        // ISO_8859_1 maps every byte to one character, so binary PDF content decodes without error
        // and its text markers can be searched.
        final String text = new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.4") && text.trim().endsWith("%%EOF"));
        // The page box matches the 120 by 80 document size.
        assertTrue(text.contains("/MediaBox [0 0 120 80]"));
        final ByteArrayOutputStream eps = new ByteArrayOutputStream();
        assertTrue(SvgUtils.writeEps(drawing(), eps));
        // \R splits on any line break, so the first line must be the EPS header.
        assertEquals("%!PS-Adobe-3.0 EPSF-3.0", new String(eps.toByteArray(), StandardCharsets.ISO_8859_1).split("\\R")[0]);
    }
}
