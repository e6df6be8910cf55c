package bratenia.ccma.profiler.style;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.ProfilerApplication;

import com.google.common.base.Preconditions;

import javafx.scene.paint.Color;

/**
 * An invisible node that follows the color a profile gives one compound. It holds the compound's own
 * color from the channel map, or the selection-line preference color when the compound has none, and
 * applies it to the line it colors. A line that follows it (see
 * {@link LayoutRefreshingNode#addDependent(LayoutRefreshingNode)}) is refreshed after every color
 * change.
 */
public final class CompoundColoring extends LayoutRefreshingNode {
    /** Preference key of the color used for a compound without a color of its own. */
    public static final String FALLBACK_COLOR_KEY = "profiler.color.selectline";

    private final ProfilerApplication host;
    private final CompoundId compound;
    private final LayoutRefreshingNode line;
    private ChangeListener2 modelListener;

    /**
     * @param host the profiler whose document gives the colors
     * @param line the line that is drawn in the compound's color
     * @param compound the compound whose color is followed
     */
    public CompoundColoring(ProfilerApplication host, LayoutRefreshingNode line, CompoundId compound) {
        super(host);
        Preconditions.checkNotNull(line);
        Preconditions.checkNotNull(compound);
        this.host = host;
        this.line = line;
        this.compound = compound;
        setManaged(false);
        setFilter(true, "compound.coloring");
        setMouseTransparent(true);
        installListener();
        applyColor();
    }

    public CompoundId getCompound() {
        return compound;
    }

    /**
     * The compound's color, or the fallback preference color when the profile has no channel map or
     * the compound has no color.
     */
    public Color getCompoundColor() {
        OverlayLines model = host.getOverlayLines();
        ChannelMap channels = model.getChannelMap();
        Color color = null;
        if (channels != null) {
            CompoundAnnotations annotations = channels.getAnnotations(compound);
            color = annotations == null ? null : annotations.getColor();
        }
        return color == null ? Preferences.getColor(FALLBACK_COLOR_KEY) : color;
    }

    private void installListener() {
        modelListener = new ModelListener() {
            @Override
            public void annotationsChanged(Compound changed, CompoundAnnotations oldValue, CompoundAnnotations newValue, boolean batch) {
                if (!batch && compound.equals(changed)) {
                    colorChanged();
                }
            }

            @Override
            public void channelMapChanged(boolean isNew) {
                colorChanged();
            }

            @Override
            public void modelChanged(boolean batch) {
                if (!batch) {
                    colorChanged();
                }
            }
        };
        host.getOverlayLines().getLines().addListener(false, modelListener);
    }

    private void colorChanged() {
        applyColor();
        requestRefresh();
    }

    private void applyColor() {
        Color color = getCompoundColor();
        setColor(color);
        line.setColor(color);
    }

    @Override
    protected void onRefresh() {
        applyColor();
    }

    @Override
    public void reset() {
        if (modelListener != null) {
            host.getOverlayLines().getLines().removeListener(modelListener);
            modelListener = null;
        }
        super.reset();
    }
}
