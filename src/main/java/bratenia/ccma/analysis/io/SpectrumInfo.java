package bratenia.ccma.analysis.io;

import bratenia.ccma.convert.Fid;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.PH;
import bratenia.utils.export.ZipArchive;
import bratenia.utils.log.Log;
import bratenia.utils.math.DataPoint;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.ZipEntry;

/**
 * The spectrum of a legacy CNX file, read from its {@code spectrum.stat} entry: a properties
 * text with the acquisition values (spectralWidth, magnetFrequency, freqDomainSize,
 * acquisitionDate, pulseSequence, transients, temperature, firstDelay, comment, ph) and the FID as
 * {@code fid}: Base64 of big-endian doubles, real and imaginary part of each point in turn.
 */
final class SpectrumInfo implements CnxFile.Disposable {
    private static final String ENTRY = "spectrum.stat";

    private Properties values = new Properties();

    SpectrumInfo(final CnxFile archive) throws IOException {
        if (archive == null) {
            throw new IllegalArgumentException("SpectrumInfo constructor got null argument");
        }
        final ZipArchive reader = archive.getReader();
        final ZipEntry entry = reader == null ? null : reader.findEntry(ENTRY);
        if (entry == null) {
            throw new IOException("No " + ENTRY + " in archive");
        }
        try (InputStream input = reader.openEntry(entry)) {
            values.load(input);
        }
    }

    private double number(String key, double missing) {
        final String text = values.getProperty(key);
        return text == null ? missing : Double.parseDouble(text.trim());
    }

    /** @return the spectrum, or null if the stored values can't be read */
    public SpectralAxis buildSpectrum() {
        try {
            final byte[] bytes = Base64.getDecoder().decode(values.getProperty("fid", "").trim());
            final ByteBuffer buffer = ByteBuffer.wrap(bytes);
            final DataPoint[] points = new DataPoint[bytes.length / 16];
            for (int i = 0; i < points.length; i++) {
                points[i] = new DataPoint(buffer.getDouble(), buffer.getDouble());
            }
            if (points.length == 0) {
                Log.log("Legacy spectrum has no FID");
                return null;
            }
            final SpectralAxis axis = new SpectralAxis();
            axis.setSpectralWidth(number("spectralWidth", -1));
            axis.setMagnetFreq(number("magnetFrequency", -1));
            axis.setAcquisitionDate((long) number("acquisitionDate", -1));
            axis.setPulseSequence(values.getProperty("pulseSequence", ""));
            axis.setNumTransients((int) number("transients", -1));
            axis.setTemperature(number("temperature", -1));
            axis.setFirstDelay(number("firstDelay", -1));
            axis.setComment(values.getProperty("comment", ""));
            final double ph = number("ph", Double.NaN);
            if (!Double.isNaN(ph)) {
                axis.setPh(new PH(ph));
            }
            axis.setReadOnlyFid(Fid.fromPoints(points));
            axis.setFreqDomainSize((int) number("freqDomainSize", points.length * 2));
            axis.updateDataArrays(true, true);
            return axis;
        } catch (RuntimeException e) {
            Log.logWithCause("Could not read the legacy spectrum", e);
            return null;
        }
    }

    @Override
    public void dispose() {
        values = new Properties();
    }
}
