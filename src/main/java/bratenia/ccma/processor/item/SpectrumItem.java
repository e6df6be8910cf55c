package bratenia.ccma.processor.item;

/**
 * A chart item that draws the processor's spectrum itself, as opposed to tool lines, overlays
 * and decorations; modulets that act on the spectrum pick it out by this type.
 */
public interface SpectrumItem {
}
