/*
 * Exports the graph shown by a GraphView to a file as a raster image or as PDF, SVG or EPS. run
 * checks that the view's module is enabled, lets GraphBuildTask produce an ExportRequest, and
 * hands it to writeExport, which shows a delay window while the file is written. Raster output is
 * made by capturing the chart with renderFxImage and painting over it a transcoded frame from
 * createFramedDocument. Vector output takes the SVG from renderSvg and nests the same frame inside
 * it. The frame adds a strip below the chart that holds a logo and the version text.
 */
package bratenia.ccma.a.c.c.exportgraphwiz;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.messages.FeatureDialogs;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.a.c.c.chart.AxisBase;
import bratenia.ccma.graph.view.grid.GridlinesOverlay;
import bratenia.ccma.a.c.c.overlay.SpectrumRegionRects;
import bratenia.ccma.chart.pathoverlay.RenderModeNode;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.svg.SvgUtils;
import bratenia.utils.task.AbstractTask;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import javax.imageio.ImageIO;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.XMLAbstractTranscoder;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.util.SVGConstants;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

/**
 * Exports a spectrum graph as a raster image or as an SVG, PDF or EPS file.
 */
public final class GraphExporter extends AbstractTask {

	// === Private Class-Level Data ===================================================================================

	private final GraphView context;

	// === Construction ===============================================================================================

	/**
	 * Constructs a task for exporting the spectrum graph.
	 *
	 * @param context the {@link GraphView} that represents the graph to export.
	 */
	public GraphExporter(final GraphView context) {
		// The two flags go to AbstractTask as they are; their meaning is defined there.
		super(false, false);

		if (context == null) {
			throw new IllegalArgumentException();
		}

		this.context = context;
	}

	// === Methods ====================================================================================================

	@Override
	public void run() {
		super.run();

		// run checks the thread with false, while the capture bodies inside renderFxImage and
		// renderSvg check with true and are executed through BackgroundTask.runAndWait.
		FxThreads.checkThread(false);
		final String name = getClass().getName();

		try {
			// This is paired with endOperation in the finally block, so the operation is closed on
			// every path, including cancellation and exceptions.
			context.getGraphModelProvider().beginOperation(name);
			if (!isModuleEnabled(context)) {
				// module not enabled: show the feature dialog
				FeatureDialogs.showFeatureDialog(context.getChartDocument());

				// User cannot proceed any further.
				setCancelled(true);
			}

			// This also covers the case set just above, so a disabled module never reaches the
			// build or the write.
			if (!isCancelled()) {
				final ChartDocument document = context.getChartDocument();
				final GraphBuildTask preBuild = new GraphBuildTask(context);
				final ExportRequest rc = (ExportRequest) preBuild.execute();
				// A null request counts as success, so no file is written and no error dialog
				// appears.
				final boolean writeSuccess = rc == null ? true : writeExport(rc);

				// writeExport returns false for every failure it catches, and that is turned into
				// this warning dialog plus cancellation.
				if (!writeSuccess) {
					MessageDialog.showOk(document,
							CommonMessages.exportGraphErrorDialogText$,
							CommonMessages.exportGraphErrorDialogTitle$,
							MessageDialog.WARNING_ICON,
							true);
					setCancelled(true);
				}
			}
		} finally {
			context.getGraphModelProvider().endOperation(name);
		}
	}

	/**
	 * Writes the export file while a delay dialog is shown.
	 *
	 * @param request the export request
	 * @return whether the export suceeded
	 */
	private boolean writeExport(final ExportRequest request) {
		final ChartDocument document = this.context.getChartDocument();

		// Stays true unless a writer reports false; every exception instead leaves through the
		// catch, which returns false.
		boolean success = true;

		final ExportRequest.ExportFormat format = request.getFormat();
		final Path path = request.getPath();
		final boolean transparent = request.isTransparent();

		final DelayedWindow delayWindow = DelayedWindow.create(CommonMessages.exportGraphDelayDialogText$,
				document);

		try {
			// Raster and vector paths both use a region anchored at 0,0 with the requested size.
			if (format.isRaster()) {
				final Rectangle2D region = new Rectangle2D(0.0, 0.0, request.getSize().getWidth(),
						request.getSize().getHeight());
				final BufferedImage img = GraphExporter.renderImage(context, region, transparent);
				// ImageIO.write returns false when no writer matches the format name, and that
				// false is then returned.
				success = ImageIO.write(img, format.getImageFormat(), request.getPath().toFile());
			} else {
				// ChartDocument being exported
				final GraphView spectrumView = this.context;
				final Rectangle2D region = new Rectangle2D(0.0, 0.0, request.getSize().getWidth(),
						request.getSize().getHeight());

				final org.w3c.dom.svg.SVGDocument svgDoc = renderSvg(spectrumView, region, transparent);

				if (format == ExportRequest.ExportFormat.PDF) {
					try (OutputStream out = Files.newOutputStream(path)) {
						success = SvgUtils.writePdf(svgDoc, out);
						if (!success) {
							// Throwing routes a false result into the catch below, so it is logged
							// before false is returned.
							throw new RuntimeException("Unable to write svg!");
						}
					}
				} else if (format == ExportRequest.ExportFormat.SVG) {
					try (Writer out = Files.newBufferedWriter(path)) {
						success = SvgUtils.writeSvg(svgDoc, out);
						if (!success) {
							throw new RuntimeException("Unable to write svg!");
						}
					}
				} else if (format == ExportRequest.ExportFormat.EPS) {
					try (OutputStream out = Files.newOutputStream(path)) {
						success = SvgUtils.writeEps(svgDoc, out);
						if (!success) {
							throw new RuntimeException("Unable to write svg!");
						}
					}
				} else {
					// Any vector format other than PDF, SVG or EPS ends here and is reported
					// through the same catch as a failed export.
					throw new UnsupportedOperationException();
				}
			}

			if (success) {
				Log.log("Exported Spectrum Graphic to: " + path);
			}
		} catch (final Throwable t) {
			Log.logWithCause("Unexpected error during image export:", t);
			return false;
		}  finally {
			// The delay window is closed whether the write succeeds, returns false or throws.
			delayWindow.close();
		}

		return success;
	}

	/**
	 * Returns a chart capture with the frame layer drawn over it; the image height includes the
	 * extra strip below the chart.
	 */
	private static BufferedImage renderImage(final GraphView context, final Rectangle2D region,
			final boolean transparent) throws TranscoderException {
		final Image fxImg = GraphExporter.renderFxImage(context, region, transparent);
		// This frame document has the chart's width and a height extended by the logo strip, and
		// it is what gets transcoded.
		final SVGDocument empty = createFramedDocument(region.getWidth(), region.getHeight(), transparent);

		final TranscodingHints hints = new TranscodingHints();
		hints.put(XMLAbstractTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
		hints.put(XMLAbstractTranscoder.KEY_DOM_IMPLEMENTATION, SVGDOMImplementation.getDOMImplementation());
		hints.put(XMLAbstractTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, SVGConstants.SVG_NAMESPACE_URI);
		hints.put(XMLAbstractTranscoder.KEY_DOCUMENT_ELEMENT, SVGConstants.SVG_SVG_TAG);
		final TranscoderInput input = new TranscoderInput(empty);

		// A one-slot array lets the anonymous transcoder hand its image back, because writeImage
		// cannot return it.
		final BufferedImage[] holder = new BufferedImage[1];
		final ImageTranscoder transcoder = new ImageTranscoder() {
			@Override
			public BufferedImage createImage(final int w, final int h) {
				return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			}

			@Override
			public void writeImage(final BufferedImage img, final TranscoderOutput output) {
				holder[0] = img;
			}
		};
		transcoder.setTranscodingHints(hints);
		// The overridden writeImage ignores its output argument and only stores the image, so no
		// TranscoderOutput is needed.
		transcoder.transcode(input, null);

		// The final image takes the frame's size, which covers the chart plus the strip; casting
		// to int drops any fractional part.
		final double[] dim = readSize(empty);
		final BufferedImage finalImg = new BufferedImage((int) dim[0], (int) dim[1], BufferedImage.TYPE_INT_ARGB);
		final BufferedImage controlImg = SwingFXUtils.fromFXImage(fxImg, null);
		final Graphics2D g = finalImg.createGraphics();
		g.setBackground(Color.WHITE);
		// The canvas is filled with white before the layers are drawn.
		g.clearRect(0, 0, (int) dim[0], (int) dim[1]);
		final AffineTransform xform = null;
		final ImageObserver obs = null;
		g.drawImage(controlImg, xform, obs);
		// The transcoded frame is painted after the chart capture, so the logo and version text
		// appear on top of it.
		g.drawImage(holder[0], xform, obs);
		return finalImg;
	}

	private static SVGDocument renderSvg(final GraphView context, final Rectangle2D region,
			final boolean transparent) {
		final BackgroundTask task = new BackgroundTask() {
			protected SVGDocument buildSvg() {
				FxThreads.checkThread(true);

				// Renders the graph at the given region as SVG.
				final SVGDocument result = context.getSpectrumView().exportSvg(region, null,
						new ExportableFilter(), transparent, null);
				return result;
			}

			@Override
			protected Object compute() {
				return buildSvg();
			}
		};
		// runAndWait blocks until buildSvg has produced the document.
		final SVGDocument doc = (SVGDocument) task.runAndWait();

		final double[] dim = readSize(doc);
		// The frame is built at the exported document's own size. readSize then returns the chart
		// height plus the logo strip, or just the chart height if loading the logo failed.
		final SVGDocument framedDoc = createFramedDocument(dim[0], dim[1], transparent);
		final double[] logoSize = readSize(framedDoc);
		// The root is resized to the frame's size so that the appended frame, including its strip
		// below the chart, lies inside the viewport.
		doc.getRootElement().setAttribute("width", "" + logoSize[0]);
		doc.getRootElement().setAttribute("height", "" + logoSize[1]);

		// The frame's root is imported and appended as a nested svg element after the chart
		// content, so it draws on top.
		final Node logoCopy = doc.importNode(framedDoc.getRootElement(), true);
		doc.getRootElement().appendChild(logoCopy);

		return doc;
	}

	/**
	 * Both attributes must exist and hold plain numbers; a missing attribute makes getNodeValue
	 * fail, and units such as px make parseDouble throw.
	 */
	private static double[] readSize(final SVGDocument doc) {
		final Node widthAttr = doc.getRootElement().getAttributeNode("width");
		final Node heightAttr = doc.getRootElement().getAttributeNode("height");
		final String widthStr = widthAttr.getNodeValue();
		final String heightStr = heightAttr.getNodeValue();
		final double width = Double.parseDouble(widthStr);
		final double height = Double.parseDouble(heightStr);
		return new double[] {width, height};
	}

	/**
	 * Creates a transparent document of the given size, extended at the bottom by the logo and the version text.
	 */
	private static SVGDocument createFramedDocument(final double width, final double height,
			final boolean transparent) {
		// The canvas starts fully transparent at chart size; the transparent flag only affects the
		// logo opacity further down.
		final SVGDocument canvas = SvgUtils.createDocument(width, height, javafx.scene.paint.Color.TRANSPARENT);

		try {
			final String parser = XMLResourceDescriptor.getXMLParserClassName();
			final SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
			final SVGDocument logoDoc = factory.createSVGDocument(
					AppResources.getResourceUrl("/graphics/brand/bratenia.logo.svg").toURI().toString());

			final Double logoWidth = width;
			final Double chartHeight = height;
			final double[] origLogoSize = readSize(logoDoc);
			// logoWidth times FRACTION reduces to 350/6, about 58.33, so the logo is drawn at a
			// fixed width whatever the chart width. For example, a width of 700 gives SCALE 2,
			// FRACTION 1/12 and a width of 58.33.
			final double magicRatio = 700.0 / 2.0;

			final double SCALE = logoWidth / magicRatio;
			final double FRACTION = (1.0 / 6.0) / SCALE;
			// Dividing by this value in the transform maps the logo's original width onto
			// logoWidth * FRACTION. For an original width of 200 and a chart width of 700, scale
			// is about 3.43.
			final Double scale = (origLogoSize[0] / logoWidth) / FRACTION;
			// This keeps the logo's aspect ratio at the drawn width. For an original size of 200
			// by 100, logoHeight is about 29.17.
			final Double logoHeight = (origLogoSize[1] / origLogoSize[0]) * (logoWidth * FRACTION);

			// The canvas grows by exactly one logo height; this new height is what readSize later
			// reports to the callers.
			canvas.getRootElement().setAttribute("height", "" + (chartHeight + logoHeight));

			final String version = "v" + BuildInfo.formatMarketingNumber(true);
			final Text text = new Text(version);
			text.setFill(javafx.scene.paint.Color.rgb(153, 153, 153)); // #999
			// the font size is half the logo height
			text.setFont(Font.font(logoHeight / 2.0));
			final double textWidth = StringUtils2.getTextWidth(text.getText(), text.getFont());
			// The text block is widened by one eighth so its right edge sits that far in from the
			// canvas edge.
			final double rectWidth = textWidth + textWidth / 8.0;
			final Element textElement = SvgUtils.createTextElement(canvas, text);
			textElement.setAttribute("transform",
					"translate(" + (logoWidth - rectWidth) + " " + (chartHeight + logoHeight / 1.9) + ")");

			canvas.getDocumentElement().appendChild(textElement);

			// translate the logo to the bottom-right location relative to the version text
			final double logoX = logoWidth - (logoWidth * FRACTION) - rectWidth / 5.0 - rectWidth;
			// With a height of 400 and a width of 700, logoY is 400 - 6.67/2, about 396.67, so the
			// logo starts slightly above the chart's bottom edge.
			final double logoY = chartHeight - (chartHeight / 60.0) / SCALE; // just above the bottom.
			final Node logoCopy = canvas.importNode(logoDoc.getDocumentElement(), true);
			final Element g = canvas.createElementNS(SVGDOMImplementation.SVG_NAMESPACE_URI, "g");
			g.setAttribute("transform", "translate(" + logoX + " " + logoY + ") scale(" + (1.0 / scale) + ")");

			if (transparent) {
				g.setAttribute("opacity", "0.75");
			}
			canvas.getDocumentElement().appendChild(g);
			g.appendChild(logoCopy);
		} catch (final Exception e) {
			Log.logWithCause("WARNING: error loading logo svg: ", e);
		}

		return canvas;
	}

	static boolean isModuleEnabled(final ApplicationContext context) {
		boolean result = false;

		// Modules without a case fall to default and give false, which run treats as a disabled
		// module.
		switch (context.getModule()) {
		case PROCESSOR:
			result = AppContext.getInstance().isProcessorEnabled();
			break;
		case PROFILER:
			result = AppContext.getInstance().isProfilerEnabled();
			break;
		case CUSTOMIZER:
			result = AppContext.getInstance().isCustomizerEnabled();
			break;
		case SIMULATOR:
			result = AppContext.getInstance().isSimulatorEnabled();
			break;
		case PREFMAN:
		case LIBMAN:
		case LICMAN:
		case REFEDITOR:
		case LAUNCHER:
			result = true;
			break;
		default:
		}

		return result;
	}

	// === Nested Classes =============================================================================================

	/**
	 * Excludes axis, grid and overlay widgets from the export.
	 */
	private static final class ExportableFilter implements Predicate {
		/**
		 * Widgets of these four types are left out of both the raster capture and the SVG export.
		 */
		public boolean accepts(final Widget t) {
			if (t instanceof RenderModeNode) { return false; }
			if (t instanceof AxisBase) { return false; }
			if (t instanceof SpectrumRegionRects) { return false; }
			if (t instanceof GridlinesOverlay) { return false; }
			return true;
		}

		@Override
		public boolean test(final Object o) {
			// The predicate is raw, so any argument that is not a Widget fails this cast with a
			// ClassCastException.
			return this.accepts((Widget) o);
		}
	}

	static Image renderFxImage(final GraphView context, final Rectangle2D region,
			final boolean transparent) {

		final BackgroundTask task = new BackgroundTask() {
			protected Image captureImage() {
				FxThreads.checkThread(true);

				// Rasterizes the widget at the given region.
				final Image result = context.getSpectrumView().captureImage(null,
						region, null, new ExportableFilter(), transparent, null);

				return result;
			}

			@Override
			protected Object compute() {
				return captureImage();
			}
		};

		// runAndWait blocks until captureImage has returned the rasterized view.
		return (Image) task.runAndWait();
	}

}
