package bratenia.ccma.overlaylines;

import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.overlay.OverlayModel;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The line model of a profile document: its spectrum model (see {@link OverlayModel}) plus the
 * listeners of the profile's compound lines, kept in order (those added at the head first). The
 * {@link ChangeListener2} among them hear of the changes of the document's metaprofile.
 */
public final class LineShape extends OverlayModel {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final List<Object> changeListeners = new CopyOnWriteArrayList<>();
    private final OverlayLines document;
    private final StateListener metaprofileListener = what -> attach();
    private ChannelMap attached;

    public LineShape(final OverlayLines document) {
        super(document);
        this.document = document;
        document.addListener(metaprofileListener, CnxDocumentBase.ChangeKind.METAPROFILE);
        attach();
    }

    /** The listeners hear of the changes of the document's new metaprofile, no more of the old one's. */
    private void attach() {
        if (attached != null) attached.setListeners(null);
        attached = document.getMetaprofile();
        if (attached != null) attached.setListeners(() -> getListeners(ChangeListener2.class));
        for (ChangeListener2 l : getListeners(ChangeListener2.class)) l.channelMapChanged(true);
    }

    public void addListener(final boolean atHead, final Object listener) {
        add(listeners, atHead, listener);
    }

    public void removeListener(final Object listener) {
        listeners.remove(listener);
    }

    public void addChangeListener(final boolean atHead, final Object listener) {
        add(changeListeners, atHead, listener);
    }

    public void removeChangeListener(final Object listener) {
        changeListeners.remove(listener);
    }

    /** The line listeners of the given type, in notification order. */
    public <T> List<T> getListeners(final Class<T> type) {
        final List<T> result = new ArrayList<>();
        for (Object l : listeners) {
            if (type.isInstance(l)) result.add(type.cast(l));
        }
        for (Object l : changeListeners) {
            if (type.isInstance(l)) result.add(type.cast(l));
        }
        return result;
    }

    @Override
    public void reset() {
        document.removeListener(metaprofileListener);
        listeners.clear();
        changeListeners.clear();
        super.reset();
    }

    private static void add(final List<Object> list, final boolean atHead, final Object listener) {
        Preconditions.checkNotNull(listener);
        if (!list.contains(listener)) {
            if (atHead) list.add(0, listener); else list.add(listener);
        }
    }
}
