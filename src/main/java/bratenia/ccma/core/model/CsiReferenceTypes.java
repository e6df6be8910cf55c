package bratenia.ccma.core.model;

import bratenia.ccma.a.a.i.csi.ReferenceCsiSerializer;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.expr.Expression;
import bratenia.utils.log.Log;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The known CSI references: the built-in ones and those the user defined, which {@link #load()}
 * reads from the profile's {@code csindicators} file.
 */
public final class CsiReferenceTypes
{
    /** the id of NONE; ids below it stand for other choices without a reference peak */
    static final int NONE_ID = 0;

    /** no CSI in the sample */
    public static final Calibration NONE = builtIn(NONE_ID, "None", 0.0, false);
    /**
     * the concentration of a CSI that is absent or does not apply: a valid one (the default), since
     * settings, preferences and CNX files take no concentration without a value
     */
    public static final Concentration NOT_APPLICABLE = Concentration.of(0.5);
    /** a CSI does not apply to the spectrum */
    public static final Calibration NOT_APPLICABLE_CSI = builtIn(NONE_ID - 1, "Not applicable", 0.0, false);
    public static final Calibration TYPE_210 = builtIn(210, "DSS", 0.0, false);
    public static final Calibration TYPE_190 = builtIn(190, "TSP", 0.0, false);
    public static final Calibration REAL_CSI = builtIn(1, "Real CSI", 0.0, false);
    public static final Calibration COMPLEX_CSI = builtIn(2, "Complex CSI", 0.0, true);
    public static final Calibration DEFAULT = TYPE_210;

    private static final List<Calibration> BUILT_IN = List.of(NONE, TYPE_210, TYPE_190, REAL_CSI, COMPLEX_CSI);
    private static final int FIRST_USER_ID = 1000;
    private static final AtomicInteger nextId = new AtomicInteger(FIRST_USER_ID);
    private static final ObservableList<Calibration> all = FXCollections.observableArrayList(BUILT_IN);

    private CsiReferenceTypes()
    {
    }

    private static Calibration builtIn(final int id, final String name, final double ppm, final boolean imaginary)
    {
        return new Calibration(id, name, Concentration.of(0.5), Expression.of(ppm), Expression.of(1.0),
            Expression.of(1.0), imaginary);
    }

    /** @return a new user-defined CSI reference */
    public static Calibration create(final String name, final Concentration concentration, final Expression location,
        final Expression height, final Expression width, final boolean imaginary)
    {
        return new Calibration(nextId.getAndIncrement(), name, concentration, location, height, width, imaginary);
    }

    public static Calibration create(final String name, final Concentration concentration, final Expression location,
        final Expression height, final Expression width)
    {
        return create(name, concentration, location, height, width, false);
    }

    /**
     * Reads the user's CSI references from the profile's csindicators file, after the built-in
     * ones. A missing or unreadable file leaves only the built-in ones.
     */
    public static void load()
    {
        final List<Calibration> result = new ArrayList<>(BUILT_IN);
        final Path file = ProfilePaths.csIndicatorsPath();
        if (Files.isRegularFile(file))
        {
            try (InputStream in = Files.newInputStream(file))
            {
                final Set<?> read = new ReferenceCsiSerializer().readCsis(in);
                if (read == null)
                    Log.log("Could not parse CSI references in " + file);
                else
                    for (final Object o : read.stream().sorted(Comparator.comparingInt(c -> ((Calibration) c).getId())).toArray()) // the file's order
                        if (!result.contains(o))
                            result.add((Calibration) o);
            }
            catch (Exception ex)
            {
                Log.logWithCause("Could not read CSI references from " + file, ex);
            }
        }
        all.setAll(result);
    }

    /** Adds a reference the user defined and saves the user's references to the csindicators file. */
    public static void add(final Calibration calibration)
    {
        if (!all.contains(calibration))
        {
            all.add(calibration);
            save();
        }
    }

    /** Removes a reference the user defined (built-in ones stay) and saves the user's references. */
    public static void remove(final Calibration calibration)
    {
        if (calibration.getId() >= FIRST_USER_ID && all.remove(calibration))
            save();
    }

    private static void save()
    {
        final Set<Calibration> user = new LinkedHashSet<>();
        for (final Calibration c : all)
            if (c.getId() >= FIRST_USER_ID)
                user.add(c);
        final Path file = ProfilePaths.csIndicatorsPath();
        try (OutputStream out = Files.newOutputStream(file))
        {
            final XmlWriter writer = XmlWriter.create(out);
            new ReferenceCsiSerializer().writeCsis(writer, user);
            writer.close();
        }
        catch (Exception ex)
        {
            Log.logWithCause("Could not write CSI references to " + file, ex);
        }
    }

    /** @return every reference, NONE first, then the built-in and the user's ones */
    public static List<Calibration> getAll()
    {
        return Collections.unmodifiableList(new ArrayList<>(all));
    }

    /** @return the references a spectrum can be calibrated with (all but NONE) */
    public static List<Calibration> getTypes()
    {
        final List<Calibration> types = new ArrayList<>(all);
        types.removeIf(Calibration::isNone);
        return types;
    }

    /** @return the first reference the user defined, or null if there is none */
    public static Calibration getDefault()
    {
        for (final Calibration c : all)
            if (c.getId() >= FIRST_USER_ID)
                return c;
        return null;
    }

    /** @return the reference with the id, or null */
    public static Calibration get(final int id)
    {
        if (id == NOT_APPLICABLE_CSI.getId())
            return NOT_APPLICABLE_CSI;
        for (final Calibration c : all)
            if (c.getId() == id)
                return c;
        return null;
    }

    /** @return the id under which the reference is stored in preferences */
    public static int getId(final Calibration calibration)
    {
        return calibration.getId();
    }

    /** The listener is told when the list of references changes. */
    public static void addListener(final InvalidationListener listener)
    {
        all.addListener(listener);
    }

    public static void removeListener(final InvalidationListener listener)
    {
        all.removeListener(listener);
    }
}
