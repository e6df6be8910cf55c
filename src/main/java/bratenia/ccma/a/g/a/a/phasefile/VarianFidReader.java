package bratenia.ccma.a.g.a.a.phasefile;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.ccma.effect.Phasing;
import bratenia.utils.events.FxThreads;
import bratenia.utils.math.DataPoint;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class VarianFidReader extends VarianProcparReader
{
  private final ConversionSettings settings;
  private final Path fidFile;

  /**
   * Safely create a wrapper around an Agilent FID file.
   *
   * @param fidFile (not null)
   * @return the reader, or null if it could not be created
   */
  public static final Spectrum create(final Path fidFile, final ConversionSettings settings)
  {
    Spectrum result = null;
    try
    {
      result = new VarianFidReader(fidFile, settings);
    }
    catch (final Throwable t)
    {
      Log.logThrowable(t);
    }

    return result;
  }

  /**
   * Check if, given the FID file, a procpar can be found. No guarantees (or logging) are made
   * regarding the readability of the procpar.
   *
   * @param fidFile (not null)
   * @return whether a procpar file associated with the FID file exists.
   */
  public static final boolean canOpen(final Path fidFile)
  {
    return findProcpar(fidFile) != null;
  }

  public static final ConversionOptionsView createOptionsView()
  {
    return new VarianFidOptionsView();
  }

  // Instance definition

  private VarianFidReader(final Path fidFile, final ConversionSettings options)
  {
    // findProcpar yields null for a non-fid path or a missing procpar, and the super constructor
    // then rejects it with a NullPointerException.
    super(findProcpar(fidFile), findTextFile(fidFile));

    // Probably taken care of by the super call
    assert isFidFile(fidFile) : "the call to super shouldn't allow this";

    if (options == null)
    {
      throw new IllegalArgumentException();
    }

    this.fidFile = fidFile;
    this.settings = options;
  }

  /**
   * Search on the same level as the given file for a file named \b procpar. The file must exist.
   *
   * @param fidFile
   * @return A non-null Path if the file is found; null otherwise.
   */
  private static Path findProcpar(final Path fidFile)
  {
    Path result = null;
    if (isFidFile(fidFile))
    {
      final Path dir = fidFile.toAbsolutePath().getParent();
      if (dir != null)
      {
        result = dir.resolve("procpar");
        if (!Files.exists(result))
        {
          result = null;
        }
      }
    }

    return result;
  }

  /**
   * Search on the same level as the given file for a file named \b text.
   *
   * @param fidFile
   * @return The Path if it exists; null otherwise.
   */
  private static Path findTextFile(final Path fidFile)
  {
    Path result = null;
    if (isFidFile(fidFile))
    {
      final Path dir = fidFile.toAbsolutePath().getParent();
      if (dir != null)
      {
        result = dir.resolve("text");
        if (!Files.exists(result))
        {
          result = null;
        }
      }
    }

    return result;
  }

  /**
   * Verify that the file is named "fid".
   *
   * @param raw
   * @return whether the Path is not a directory AND named "fid"
   */
  private static boolean isFidFile(final Path raw)
  {
    return raw != null && !java.nio.file.Files.isDirectory(raw)
        && FileUtils.getFileNameOrSelf(raw).toString().toLowerCase().equals("fid");
  }

  @Override
  public DataPoint[] getTimeDomainPoints()
  {
    assert fidFile != null;

    FxThreads.checkFxThread(false);

    DataPoint[] result = null;

    // true asks for time-domain data: readDatapoints then wants the SPEC status bit clear.
    final double[] nmrRaw = readDatapoints(fidFile, true);
    if (nmrRaw != null)
    {
      // Data alternates real and imaginary values; an odd trailing value is dropped. Example: 8
      // values give 4 points.
      final int arraylen = nmrRaw.length / 2;
      // Load real and imaginaries into dataPoints array of DataPoints.
      result = new DataPoint[arraylen];
      int index = 0;

      for (int i = 0; i < arraylen; i++)
      {
        final double real = nmrRaw[index++];
        final double imaginary = nmrRaw[index++];
        result[i] = new DataPoint(real, imaginary);
      }
    }

    return result;
  }

  @Override
  public boolean isComplex()
  {
    return true;
  }

  @Override
  public List getEffects()
  {
    // A missing extras entry parses as false.
    final boolean returnVnmrPhaseValues = Boolean.valueOf(settings.getExtras().get("agilent.fid.data.import.phasing"));
    // Guards the same exclusivity the settings classes enforce when saving and loading.
    if (returnVnmrPhaseValues && settings.isPhaseCorrection())
    {
      throw new IllegalStateException("cannot import VNMR phasing and do auto phasing!");
    }

    final List phasings = Lists.newArrayList();
    if (returnVnmrPhaseValues)
    {
      // Only one phasing entry is ever added, built from the procpar rp and lp angles in radians.
      phasings.add(new Phasing(getReceiverPhase(), getLeftPhase()));
    }

    return phasings;
  }
}
