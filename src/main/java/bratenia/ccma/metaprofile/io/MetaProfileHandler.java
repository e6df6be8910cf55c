/*
 * Builds a ChannelMap from parsed metaprofile text, one compound at a time. Each set or add method
 * parses one value into a per-compound field. A parse error is logged and raises a failure flag
 * instead of throwing. commitCompound copies whatever was set into the shared map under a new
 * Compound, then clears the fields for the next compound. The flag is never cleared, so one bad
 * value in any compound makes getMetaProfile return null.
 */
package bratenia.ccma.metaprofile.io;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.log.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javafx.scene.paint.Color;

/**
 * Digester target of the metaprofile XML: collects the values of one {@code compound} element,
 * then puts them into the metaprofile when the element ends. Any unreadable value fails the
 * whole metaprofile.
 */
public final class MetaProfileHandler {
    /**
     * Collects every committed compound; unlike the per-compound fields below, it is never
     * cleared.
     */
    private final ChannelMap map = new ChannelMap();
    private boolean failed = false;

    private UUID uuid;
    /**
     * -1 means unset; commitCompound rejects any negative value, so a parsed negative date also
     * fails the compound.
     */
    private long lastSaveDateMs = -1;
    private String backupName = "";
    private AnalysisMethod fitStyle;
    private Concentration concentration;
    /**
     * Keyed by cluster index in arrival order; a repeated index replaces the earlier value but
     * keeps its first position.
     */
    private final Map<Integer, bratenia.ccma.core.values.Cluster> transforms = new LinkedHashMap<>();
    private boolean starred;
    private boolean pinned;
    private Color color;

    private void fail(String what, String text) {
        Log.log("Bad " + what + " in metaprofile: " + text);
        failed = true;
    }

    public void setUUID(String text) {
        try {
            // A null text throws on trim and is caught here, so a missing id and a malformed id
            // fail alike.
            uuid = UUID.fromString(text.trim());
        } catch (RuntimeException e) {
            fail("uuid", text);
        }
    }

    public void setLastSaveDateMs(String text) {
        try {
            lastSaveDateMs = Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            fail("last save date", text);
        }
    }

    public void setFitStyle(String text) {
        // Null is passed through rather than trimmed; failure here means fromString returned null.
        fitStyle = AnalysisMethod.fromString(text == null ? null : text.trim());
        if (fitStyle == null) {
            fail("fit style", text);
        }
    }

    /** @param automatic "true" if the value was fitted rather than set by hand; may be null */
    public void setConcentrationMM(String value, String automatic) {
        try {
            // parseBoolean gives false for null or for any text other than a case-insensitive
            // "true", so a missing automatic flag means set by hand.
            concentration = Concentration.of(Double.parseDouble(value.trim()), Boolean.parseBoolean(automatic));
        } catch (RuntimeException e) {
            fail("concentration", value);
        }
    }

    public void addTransformPPM(String value, String cluster, String automatic) {
        try {
            transforms.put(Integer.valueOf(cluster.trim()),
                    bratenia.ccma.core.values.Cluster.of(Double.parseDouble(value.trim()), Boolean.parseBoolean(automatic)));
        } catch (RuntimeException e) {
            fail("transform", cluster + ": " + value);
        }
    }

    public void addStarAnnotation() {
        starred = true;
    }

    public void addPinnedAnnotation() {
        pinned = true;
    }

    public void addDisplayColor(String text) {
        try {
            // Color.web reads CSS colour forms such as "#ff0000" or "red"; any other text throws
            // and is caught.
            color = Color.web(text.trim());
        } catch (RuntimeException e) {
            fail("color", text);
        }
    }

    public void setBackupName(String name) {
        backupName = name == null ? "" : name;
    }

    /** Puts the collected compound into the metaprofile and starts the next one. */
    public void commitCompound() {
        // The uuid and save date are the only required values; without either, the compound is
        // dropped and the whole metaprofile fails.
        if (uuid == null || lastSaveDateMs < 0) {
            fail("compound", backupName);
        } else {
            final Compound compound = new Compound(uuid, lastSaveDateMs, backupName);
            if (fitStyle != null) {
                map.setFitStyle(compound, fitStyle);
            }
            if (concentration != null) {
                map.putConcentration(compound, concentration);
            }
            for (Map.Entry<Integer, bratenia.ccma.core.values.Cluster> t : transforms.entrySet()) {
                map.putCluster(new Cluster(compound, t.getKey()), t.getValue());
            }
            // Annotations are stored only when at least one is present, so a plain compound gets
            // no annotation entry.
            if (starred || pinned || color != null) {
                map.setAnnotations(compound, new CompoundAnnotations(starred, pinned, color));
            }
        }
        // The reset runs on both paths, so values from a rejected compound cannot carry into the
        // next one.
        uuid = null;
        lastSaveDateMs = -1;
        backupName = "";
        fitStyle = null;
        concentration = null;
        transforms.clear();
        starred = false;
        pinned = false;
        color = null;
    }

    /** @return the metaprofile read, or null if a value could not be read */
    public ChannelMap getMetaProfile() {
        return failed ? null : map;
    }
}
