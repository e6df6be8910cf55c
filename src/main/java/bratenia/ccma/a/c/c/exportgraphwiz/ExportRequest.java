package bratenia.ccma.a.c.c.exportgraphwiz;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.step.BaseSettings;
import bratenia.ccma.ui.widgets.Describable;

import java.nio.file.Path;
import java.util.Objects;

import javafx.geometry.Dimension2D;
import javafx.stage.FileChooser;

/**
 * What the graph export wizard collects: the file format, whether areas under lines are shaded,
 * the image size and the file to write.
 */
public final class ExportRequest extends BaseSettings {

    /** The changes listeners can register for. */
    public enum Property {
        GRAPHIC_FORMAT, SHADING_UNDER_LINES_ALLOWED, IMAGE_SIZE, TARGET_FILE
    }

    /** The formats a graph can be written in. */
    public enum ExportFormat implements Describable {
        PNG(CommonMessages.exportGraphFormatPNGDisplayName$, CommonMessages.exportGraphFormatPNGDescription$, ".png", "png", true),
        GIF(CommonMessages.exportGraphFormatGIFDisplayName$, CommonMessages.exportGraphFormatGIFDescription$, ".gif", "gif", false),
        SVG(CommonMessages.exportGraphFormatSVGDisplayName$, CommonMessages.exportGraphFormatSVGDescription$, ".svg", null, true),
        PDF(CommonMessages.exportGraphFormatPDFDisplayName$, CommonMessages.exportGraphFormatPDFDescription$, ".pdf", null, true),
        EPS(CommonMessages.exportGraphFormatEPSDisplayName$, CommonMessages.exportGraphFormatEPSDescription$, ".eps", null, false);

        /** Largest image, in pixels, a raster format is rendered at; vector formats take page points. */
        private static final Dimension2D RASTER_LIMIT = new Dimension2D(5000, 5000);
        private static final Dimension2D VECTOR_LIMIT = new Dimension2D(14400, 14400);

        private final String displayName;
        private final String description;
        private final String extension;
        private final String imageFormat;
        private final boolean shading;

        ExportFormat(String displayName, String description, String extension, String imageFormat, boolean shading) {
            this.displayName = displayName;
            this.description = description;
            this.extension = extension;
            this.imageFormat = imageFormat;
            this.shading = shading;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getDescription() {
            return description;
        }

        /** @return the file name extension, with its dot */
        public String getExtension() {
            return extension;
        }

        /** @return the name ImageIO writes a raster format under, null for vector formats */
        public String getImageFormat() {
            return imageFormat;
        }

        public boolean isRaster() {
            return imageFormat != null;
        }

        /** @return whether the format can draw the translucent areas under lines */
        public boolean supportsShading() {
            return shading;
        }

        /** @return the largest size the format is written at */
        public Dimension2D getSizeConstraint() {
            return isRaster() ? RASTER_LIMIT : VECTOR_LIMIT;
        }

        public FileChooser.ExtensionFilter getExtensionFilter() {
            return new FileChooser.ExtensionFilter(displayName, "*" + extension);
        }
    }

    private ExportFormat format = ExportFormat.PNG;
    private boolean shadingSuppressed;
    private Dimension2D imageSize;
    private Path targetFile;

    /** @param defaultSize the size of the graph on screen, the image size until one is chosen */
    public ExportRequest(Dimension2D defaultSize) {
        this.imageSize = defaultSize;
    }

    public synchronized ExportFormat getFormat() {
        return format;
    }

    public void setFormat(ExportFormat value) {
        boolean changed;
        synchronized (this) {
            changed = value != null && value != format;
            if (changed) {
                format = value;
            }
        }
        if (changed) {
            notifyChanged(Property.GRAPHIC_FORMAT);
        }
    }

    public synchronized boolean isShadingSuppressed() {
        return shadingSuppressed;
    }

    public void setShadingSuppressed(boolean value) {
        boolean changed;
        synchronized (this) {
            changed = value != shadingSuppressed;
            shadingSuppressed = value;
        }
        if (changed) {
            notifyChanged(Property.SHADING_UNDER_LINES_ALLOWED);
        }
    }

    public synchronized Dimension2D getSize() {
        return imageSize;
    }

    public void setImageSize(Dimension2D value) {
        boolean changed;
        synchronized (this) {
            changed = !Objects.equals(value, imageSize);
            imageSize = value;
        }
        if (changed) {
            notifyChanged(Property.IMAGE_SIZE);
        }
    }

    public synchronized Path getTargetFile() {
        return targetFile;
    }

    public Path getPath() {
        return getTargetFile();
    }

    public void setTargetFile(Path value) {
        boolean changed;
        synchronized (this) {
            changed = !Objects.equals(value, targetFile);
            targetFile = value;
        }
        if (changed) {
            notifyChanged(Property.TARGET_FILE);
        }
    }

    /** @return whether the background is left clear: vector formats have no background fill */
    public boolean isTransparent() {
        return !getFormat().isRaster();
    }

    @Override
    public String describe() {
        return "   Format:           " + getFormat().getDisplayName()
            + "\n   Shading:          " + !isShadingSuppressed()
            + "\n   Size:             " + (getSize() == null ? "" : (int) getSize().getWidth() + " x " + (int) getSize().getHeight())
            + "\n   File:             " + getTargetFile();
    }
}
