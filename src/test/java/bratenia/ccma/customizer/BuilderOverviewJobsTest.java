package bratenia.ccma.customizer;

import bratenia.ccma.graph.overview.GraphMirror;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static bratenia.ccma.customizer.CompoundBuilderJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Compound Builder's Graph Overview shows the plot with an overlay spectrum loaded. */
class BuilderOverviewJobsTest {
    @BeforeAll
    static void open() throws Exception {
        openInEvaluationMode(); // and the Builder's window it opens, builder
    }

    @Test
    void theOverviewShowsThePlotOfAnOverlaySpectrum() throws Exception {
        overlay();
        await(() -> !builder.getCustomizer().getSpectrum().isSynthetic()); // the plot shows the overlay's axis
        Thread.sleep(2500); // the overview draws a second after the change
        final Image image = onFx(() -> ((ImageView) builder.getGraphOverview().getWidgets().stream()
            .filter(GraphMirror.class::isInstance).findFirst().get().getChildrenUnmodifiable().get(0)).getImage());
        assertNotNull(image, "the overview is blank");
        final javafx.scene.image.PixelReader pixels = image.getPixelReader();
        final long colours = java.util.stream.IntStream.range(0, (int) image.getWidth() * (int) image.getHeight())
            .map(i -> pixels.getArgb(i % (int) image.getWidth(), i / (int) image.getWidth())).distinct().count();
        assertTrue(colours > 2, "the overview shows no plot: " + colours + " colours");
    }
}
