/*
 * Converts JavaFX shapes into elements of a Batik SVG document and exports that document as SVG
 * text, EPS or PDF. createDocument writes the root width and height through num, and size later
 * parses them back, so EPS and PDF output depend on those two attributes holding plain numbers.
 * toElement picks the element by node type, and the shared helpers element, paint and num turn
 * geometry and colours into attribute text. writeEps paints a Batik graphics tree into a
 * PostScript Graphics2D, while writePdf rasterizes the drawing to a JPEG and wraps it in a PDF
 * assembled by hand. Each writer returns false instead of throwing the exceptions it catches.
 */
package bratenia.utils.svg;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * Builds SVG documents from JavaFX shapes and writes them as SVG, EPS (vector, through
 * xmlgraphics-commons) or PDF (the drawing rasterized at 300 dpi into a one-page PDF).
 */
public final class SvgUtils
{
    /**
     * The document and every element created here use this namespace, so the Batik SVG DOM treats
     * them as SVG.
     */
    private static final String NS = SVGDOMImplementation.SVG_NAMESPACE_URI;
    /**
     * A PDF point is 1/72 inch, so a document 400 wide rasterizes to 400 * 300 / 72 = 1666.67
     * pixels across.
     */
    private static final double PDF_DPI = 300.0;

    private SvgUtils()
    {
    }

    /** An empty SVG document of the given size whose background is the colour. */
    public static SVGDocument createDocument(final double width, final double height, final Color background)
    {
        final SVGDocument doc = (SVGDocument) SVGDOMImplementation.getDOMImplementation().createDocument(NS, "svg", null); //NON-NLS
        final Element root = doc.getDocumentElement();
        // Written through num so that size can parse them back with Double.parseDouble; a width of
        // 12.0 is stored as "12".
        root.setAttribute("width", num(width)); //NON-NLS
        root.setAttribute("height", num(height)); //NON-NLS
        // A null or fully transparent background adds no rectangle. Otherwise the rectangle is the
        // root's first child, so shapes appended later draw over it.
        if (background != null && background.getOpacity() > 0.0)
        {
            final Element rect = doc.createElementNS(NS, "rect"); //NON-NLS
            // Percentage sizes let the rectangle fill the viewport whatever numbers width and
            // height hold.
            rect.setAttribute("width", "100%"); //NON-NLS
            rect.setAttribute("height", "100%"); //NON-NLS
            paint(rect, "fill", background); //NON-NLS
            root.appendChild(rect);
        }
        return doc;
    }

    /** A text element with the text, font and fill of the JavaFX Text, at its x/y. */
    public static Element createTextElement(final SVGDocument doc, final Text text)
    {
        final Element element = element(doc, "text", "x y", text.getX(), text.getY()); //NON-NLS
        element.setAttribute("font-family", text.getFont().getFamily()); //NON-NLS
        element.setAttribute("font-size", num(text.getFont().getSize())); //NON-NLS
        paint(element, "fill", text.getFill()); //NON-NLS
        element.setTextContent(text.getText());
        return element;
    }

    /** The SVG element drawing the node; nodes that are not shapes give an empty group. */
    public static Element toElement(final SVGDocument doc, final Node node)
    {
        final Element element;
        // Text returns early, so the shared fill, stroke, opacity and transform steps below never
        // apply to text elements.
        if (node instanceof Text)
        {
            return createTextElement(doc, (Text) node);
        }
        else if (node instanceof Line)
        {
            final Line line = (Line) node;
            element = element(doc, "line", "x1 y1 x2 y2", line.getStartX(), line.getStartY(), line.getEndX(), line.getEndY()); //NON-NLS
        }
        else if (node instanceof Rectangle)
        {
            final Rectangle r = (Rectangle) node;
            element = element(doc, "rect", "x y width height", r.getX(), r.getY(), r.getWidth(), r.getHeight()); //NON-NLS
        }
        else if (node instanceof Circle)
        {
            final Circle c = (Circle) node;
            element = element(doc, "circle", "cx cy r", c.getCenterX(), c.getCenterY(), c.getRadius()); //NON-NLS
        }
        else if (node instanceof Ellipse)
        {
            final Ellipse e = (Ellipse) node;
            element = element(doc, "ellipse", "cx cy rx ry", e.getCenterX(), e.getCenterY(), e.getRadiusX(), e.getRadiusY()); //NON-NLS
        }
        else if (node instanceof Polyline || node instanceof Polygon)
        {
            // The points list alternates x and y, so [0, 0, 10, 5] becomes "0 0 10 5".
            final List<Double> points = node instanceof Polyline ? ((Polyline) node).getPoints() : ((Polygon) node).getPoints();
            element = doc.createElementNS(NS, node instanceof Polyline ? "polyline" : "polygon"); //NON-NLS
            final List<String> coords = new ArrayList<>();
            points.forEach(p -> coords.add(num(p)));
            element.setAttribute("points", String.join(" ", coords)); //NON-NLS
        }
        else if (node instanceof Path)
        {
            element = doc.createElementNS(NS, "path"); //NON-NLS
            element.setAttribute("d", pathData((Path) node)); //NON-NLS
        }
        else
        {
            // Any other node, a container included, gives an empty group, and its children are not
            // converted.
            return doc.createElementNS(NS, "g"); //NON-NLS
        }
        // Every branch that reaches this line handled a Shape subclass, so the cast holds.
        final Shape shape = (Shape) node;
        paint(element, "fill", shape.getFill()); //NON-NLS
        paint(element, "stroke", shape.getStroke()); //NON-NLS
        element.setAttribute("stroke-width", num(shape.getStrokeWidth())); //NON-NLS
        if (node.getOpacity() < 1.0)
        {
            element.setAttribute("opacity", num(node.getOpacity())); //NON-NLS
        }
        // Layout and translate offsets are summed into a single translate. For example, layoutX 10
        // and translateX 5 give translate(15 …). Rotation and scaling are not written.
        if (node.getTranslateX() != 0.0 || node.getTranslateY() != 0.0 || node.getLayoutX() != 0.0 || node.getLayoutY() != 0.0)
        {
            element.setAttribute("transform", "translate(" + num(node.getLayoutX() + node.getTranslateX()) + " " //NON-NLS
                    + num(node.getLayoutY() + node.getTranslateY()) + ")");
        }
        return element;
    }

    /** A new element whose attributes, named in turn in the space-separated names, take the values. */
    private static Element element(final SVGDocument doc, final String name, final String attributes, final double... values)
    {
        // names[i] pairs with values[i], so values needs at least as many entries as names. For
        // example, "cx cy r" with (5, 5, 2) sets cx=5, cy=5 and r=2.
        final Element element = doc.createElementNS(NS, name);
        final String[] names = attributes.split(" ");
        for (int i = 0; i < names.length; i++)
        {
            element.setAttribute(names[i], num(values[i]));
        }
        return element;
    }

    private static String pathData(final Path path)
    {
        // Each element is written as its command letter followed by coordinates and a trailing
        // space, and the final trim drops the last space. MoveTo(0,0), LineTo(10,5) and ClosePath
        // give "M0 0 L10 5 Z". Element kinds not listed here are skipped.
        final StringBuilder d = new StringBuilder();
        for (final PathElement e : path.getElements())
        {
            if (e instanceof MoveTo)
            {
                d.append('M').append(num(((MoveTo) e).getX())).append(' ').append(num(((MoveTo) e).getY())).append(' ');
            }
            else if (e instanceof LineTo)
            {
                d.append('L').append(num(((LineTo) e).getX())).append(' ').append(num(((LineTo) e).getY())).append(' ');
            }
            else if (e instanceof CubicCurveTo)
            {
                final CubicCurveTo c = (CubicCurveTo) e;
                d.append('C').append(num(c.getControlX1())).append(' ').append(num(c.getControlY1())).append(' ')
                        .append(num(c.getControlX2())).append(' ').append(num(c.getControlY2())).append(' ')
                        .append(num(c.getX())).append(' ').append(num(c.getY())).append(' ');
            }
            else if (e instanceof QuadCurveTo)
            {
                final QuadCurveTo q = (QuadCurveTo) e;
                d.append('Q').append(num(q.getControlX())).append(' ').append(num(q.getControlY())).append(' ')
                        .append(num(q.getX())).append(' ').append(num(q.getY())).append(' ');
            }
            else if (e instanceof ClosePath)
            {
                d.append("Z ");
            }
        }
        return d.toString().trim();
    }

    private static void paint(final Element element, final String attribute, final Paint paint)
    {
        // A gradient, an image pattern or a fully transparent colour becomes "none".
        if (!(paint instanceof Color) || ((Color) paint).getOpacity() == 0.0)
        {
            element.setAttribute(attribute, "none"); //NON-NLS
            return;
        }
        final Color c = (Color) paint;
        // Channels run from 0 to 1 and are scaled to 0..255 and rounded, so 0.5 gives 128.
        // Locale.ROOT keeps the text free of the default locale.
        element.setAttribute(attribute, String.format(Locale.ROOT, "rgb(%d,%d,%d)", (int) Math.round(c.getRed() * 255), //NON-NLS
                (int) Math.round(c.getGreen() * 255), (int) Math.round(c.getBlue() * 255)));
        // Partial alpha is written to a separate fill-opacity or stroke-opacity attribute, because
        // rgb() carries no alpha.
        if (c.getOpacity() < 1.0)
        {
            element.setAttribute(attribute + "-opacity", num(c.getOpacity())); //NON-NLS
        }
    }

    private static String num(final double value)
    {
        // Whole values below 1e15 in size lose their ".0" (3.0 gives "3"). Fractions and larger
        // values use Double.toString, which may produce exponent form such as 1.0E15.
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
    }

    /** Writes the document as SVG text; false when writing failed. */
    public static boolean writeSvg(final SVGDocument doc, final Writer out)
    {
        try
        {
            DOMUtilities.writeDocument(doc, out);
            // Flushes so buffered text reaches its destination before success is reported. The
            // writer is left open for the caller.
            out.flush();
            return true;
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    /** Writes the document as Encapsulated PostScript, as vectors; false when writing failed. */
    public static boolean writeEps(final SVGDocument doc, final OutputStream out)
    {
        try
        {
            final BridgeContext context = new BridgeContext(new UserAgentAdapter());
            context.setDynamic(false);
            // GVTBuilder turns the DOM into a graphics tree that can paint itself onto any
            // Graphics2D.
            final GraphicsNode root = new GVTBuilder().build(context, doc);
            final Dimension size = size(doc);
            final EPSDocumentGraphics2D graphics = new EPSDocumentGraphics2D(false);
            graphics.setGraphicContext(new GraphicContext());
            // The page takes the root size rounded up to whole units, and setupDocument comes
            // before any painting into the stream.
            graphics.setupDocument(out, size.width, size.height);
            root.paint(graphics);
            // Ends the PostScript document. The stream itself is left open.
            graphics.finish();
            return true;
        }
        catch (final IOException | RuntimeException e)
        {
            return false;
        }
    }

    /** Writes the document as a one-page PDF holding it rasterized at 300 dpi; false on failure. */
    public static boolean writePdf(final SVGDocument doc, final OutputStream out)
    {
        try
        {
            final Dimension size = size(doc);
            // Only the width is given; the transcoder derives the height from the document's
            // proportions.
            final BufferedImage image = rasterize(doc, (float) (size.width * PDF_DPI / 72.0));
            final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // ImageIO.write returns false when no writer handles the image, and that case is
            // reported as failure.
            if (!ImageIO.write(image, "jpg", jpeg)) //NON-NLS
            {
                return false;
            }
            // The pixel size goes into the image object and the point size into the MediaBox, so
            // the 300 dpi image is drawn scaled to the page.
            writeImagePdf(out, jpeg.toByteArray(), image.getWidth(), image.getHeight(), size.width, size.height);
            return true;
        }
        catch (final IOException | TranscoderException | RuntimeException e)
        {
            return false;
        }
    }

    private static Dimension size(final SVGDocument doc)
    {
        final Element root = doc.getDocumentElement();
        // Rounds up, so 100.2 gives 101. A missing or non-numeric attribute throws
        // NumberFormatException, which the writers catch as a RuntimeException.
        return new Dimension((int) Math.ceil(Double.parseDouble(root.getAttribute("width"))), //NON-NLS
                (int) Math.ceil(Double.parseDouble(root.getAttribute("height")))); //NON-NLS
    }

    private static BufferedImage rasterize(final SVGDocument doc, final float width) throws TranscoderException
    {
        // A one-slot array holds the image, because the anonymous transcoder cannot assign a local
        // variable.
        final BufferedImage[] result = new BufferedImage[1];
        final ImageTranscoder transcoder = new ImageTranscoder()
        {
            @Override
            public BufferedImage createImage(final int w, final int h)
            {
                // Plain RGB has no alpha channel for the JPEG step. The white background hint
                // fills areas that would otherwise be transparent.
                return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            }

            @Override
            public void writeImage(final BufferedImage img, final TranscoderOutput output)
            {
                // Keeps the image instead of writing it out, so the empty TranscoderOutput is
                // never used for output.
                result[0] = img;
            }
        };
        transcoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, width);
        transcoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, java.awt.Color.WHITE);
        transcoder.transcode(new TranscoderInput(doc), new TranscoderOutput());
        return result[0];
    }

    /** A minimal PDF 1.4 file: one page of pageWidth x pageHeight points showing the JPEG. */
    private static void writeImagePdf(final OutputStream out, final byte[] jpeg, final int pixelWidth, final int pixelHeight,
            final int pageWidth, final int pageHeight) throws IOException
    {
        // The whole file is built in memory so that the byte offset of each object can be recorded
        // for the cross-reference table.
        final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        final List<Integer> offsets = new ArrayList<>();
        // cm scales the image's unit square to the full page before Do draws it.
        final String content = "q " + pageWidth + " 0 0 " + pageHeight + " 0 0 cm /Im0 Do Q"; //NON-NLS
        ascii(pdf, "%PDF-1.4\n"); //NON-NLS
        final String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>", //NON-NLS
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", //NON-NLS
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageWidth + " " + pageHeight //NON-NLS
                    + "] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>", //NON-NLS
            null,
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" //NON-NLS
        };
        for (int i = 0; i < objects.length; i++)
        {
            offsets.add(pdf.size());
            ascii(pdf, (i + 1) + " 0 obj\n"); //NON-NLS
            // The null slot is object 4, the image. Its binary JPEG bytes are written directly
            // rather than built as text.
            if (objects[i] == null)
            {
                ascii(pdf, "<< /Type /XObject /Subtype /Image /Width " + pixelWidth + " /Height " + pixelHeight //NON-NLS
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length //NON-NLS
                        + " >>\nstream\n"); //NON-NLS
                pdf.write(jpeg);
                ascii(pdf, "\nendstream"); //NON-NLS
            }
            else
            {
                ascii(pdf, objects[i]);
            }
            ascii(pdf, "\nendobj\n"); //NON-NLS
        }
        final int xref = pdf.size();
        // Entry 0 is the required free entry, so the table and /Size count objects.length + 1 = 6
        // entries.
        ascii(pdf, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n"); //NON-NLS
        for (final int offset : offsets)
        {
            // Each entry is a ten-digit zero-padded byte offset, and every line is exactly 20
            // bytes.
            ascii(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", offset)); //NON-NLS
        }
        ascii(pdf, "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n"); //NON-NLS
        pdf.writeTo(out);
        out.flush();
    }

    private static void ascii(final ByteArrayOutputStream out, final String text)
    {
        // ISO-8859-1 turns each character into one byte, so string lengths match the byte counts
        // used for /Length and for the offsets.
        final byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
