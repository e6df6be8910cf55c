package bratenia.ccma.core.io.xcpd;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.Compound2;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.io.compound.CompoundDetailsFormat;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads and writes single compound files in the compound XML format (V1 for compounds with
 * clusters, V2 for library details), through {@link CompoundDetailsFormat}.
 */
public final class CompExporter
{
    /**
     * @param source a path, stream, reader or XML text
     * @return the compound, or null if the source holds none or can't be parsed
     */
    public Object read(final Object source)
    {
        if (source instanceof Path)
        {
            try (InputStream in = Files.newInputStream((Path) source))
            {
                return toCompound(new CompoundDetailsFormat().convert(in));
            }
            catch (IOException ex)
            {
                Log.logWithCause("Could not read compound file " + source, ex);
                return null;
            }
        }
        return toCompound(new CompoundDetailsFormat().convert(source));
    }

    /** The callers take a Compound; library details read as a BaseCompound are carried into one. */
    public static Object toCompound(final Object read)
    {
        if (!(read instanceof BaseCompound))
        {
            return read;
        }
        final BaseCompound details = (BaseCompound) read;
        final Compound compound = new Compound();
        compound.setId(details.getKey().getUuid());
        compound.setTimestamp(details.getKey().getVersion());
        compound.setName(details.getName());
        compound.setMethod(details.getAnalysisMethod());
        compound.setSpecFrequency(details.getMagnetFrequencyMHz());
        compound.setPulseSequence(details.getPulseSequence());
        compound.setPhRange(details.getPhRange());
        compound.setComment(details.getComment());
        compound.setCcid(details.getRecordCcid());
        compound.setAuthor(details.getLabel());
        return compound;
    }

    /**
     * Writes the compound to the stream, which stays open (such as the current entry of a zip).
     * @return false if it can't be written
     */
    public boolean write(final Object compound, final OutputStream out)
    {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (XmlWriter writer = XmlWriter.create(buffer))
        {
            new CompoundDetailsFormat().write(writer, (Compound2) compound);
        }
        catch (Exception ex)
        {
            Log.logWithCause("Could not write compound " + compound, ex);
            return false;
        }
        try
        {
            buffer.writeTo(out);
            return true;
        }
        catch (IOException ex)
        {
            Log.logWithCause("Could not write compound " + compound, ex);
            return false;
        }
    }

    /** Writes the compound to the file. @return false if it can't be written */
    public boolean exportTo(final Object compound, final Path file)
    {
        try (OutputStream out = Files.newOutputStream(file); XmlWriter writer = XmlWriter.create(out))
        {
            new CompoundDetailsFormat().write(writer, (Compound2) compound);
            return true;
        }
        catch (Exception ex)
        {
            Log.logWithCause("Could not write compound file " + file, ex);
            return false;
        }
    }
}
