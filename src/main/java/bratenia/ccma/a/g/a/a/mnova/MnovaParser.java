/*
 * Walks a .mnova document from the top down by file offsets. readFileHeader yields page offsets;
 * readPageHeader uses one of them to yield item offsets; readItemHeader gives an item's type;
 * readSpectraList reads the spectrum offsets of a type-109 item; and readSpectrum decodes one
 * spectrum's block header. Each step takes the structure returned by the step before, so calls
 * must follow that order, and an index outside the previous step's offset array throws. All reads
 * go through read, which fills a new big-endian buffer at an absolute channel position and leaves
 * the channel's own position unchanged. Every count passes checkCount before any array is sized
 * from it.
 */
package bratenia.ccma.a.g.a.a.mnova;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the structure of a .mnova document: a file header with a table of page offsets, pages
 * with tables of item offsets, items (type 109 holds a list of spectra), and spectrum blocks whose
 * header tells where the points are and how they are stored. All structure values are big-endian;
 * the points use the byte order named in their block header.
 */
final class MnovaParser {
    /** Item type of a list of spectra. */
    static final int SPECTRA_LIST_ITEM = 109;

    static final class FileHeader {
        int version;
        int pageCount;
        long[] pageOffsets;
    }

    static final class PageHeader {
        int itemCount;
        long[] itemOffsets;
    }

    static final class ItemHeader {
        int type;
        int size;
        /**
         * Position of the item's payload, which starts just past the item's 8-byte type and size
         * fields.
         */
        long dataOffset;
    }

    static final class SpectraList {
        int spectrumCount;
        long[] spectrumOffsets;
    }

    static final class SpectrumDimension {
        double observeFrequency;
        double sweepWidth;
        float reference;
        int pointCount;
    }

    static final class BlockHeader {
        /** 0 big-endian, else little-endian */
        int byteOrder;
        boolean compressed;
        boolean realOnly;
        /** 0 frequency domain, else time domain */
        int domain;
        int dimensionCount;
        /** 1-based: dimensions[1] is the first dimension, dimensions[0] is unused */
        SpectrumDimension[] dimensions;
        int dataSize;
        /**
         * Taken from the block's trailing 12 bytes; readSpectrum stores it but reads no point
         * data.
         */
        long dataOffset;
    }

    static final class SpectrumBlock {
        BlockHeader header;
    }

    private MnovaParser() {
    }

    static FileHeader readFileHeader(FileChannel channel) throws IOException {
        // The first 8 bytes hold the version and the page count; the page offset table starts
        // directly after them, at byte 8.
        final ByteBuffer b = read(channel, 0, 8);
        final FileHeader h = new FileHeader();
        h.version = b.getInt();
        h.pageCount = checkCount(b.getInt());
        h.pageOffsets = readOffsets(channel, 8, h.pageCount);
        return h;
    }

    static PageHeader readPageHeader(FileChannel channel, FileHeader file, int pageIndex) throws IOException {
        final long at = file.pageOffsets[pageIndex];
        final PageHeader h = new PageHeader();
        // A page begins with a 4-byte item count, and its table of 8-byte item offsets follows.
        h.itemCount = checkCount(read(channel, at, 4).getInt());
        h.itemOffsets = readOffsets(channel, at + 4, h.itemCount);
        return h;
    }

    static ItemHeader readItemHeader(FileChannel channel, PageHeader page, int itemIndex) throws IOException {
        final long at = page.itemOffsets[itemIndex];
        final ByteBuffer b = read(channel, at, 8);
        final ItemHeader h = new ItemHeader();
        h.type = b.getInt();
        h.size = b.getInt();
        h.dataOffset = at + 8;
        return h;
    }

    static SpectraList readSpectraList(FileChannel channel, ItemHeader item) throws IOException {
        final SpectraList list = new SpectraList();
        list.spectrumCount = checkCount(read(channel, item.dataOffset, 4).getInt());
        list.spectrumOffsets = readOffsets(channel, item.dataOffset + 4, list.spectrumCount);
        return list;
    }

    static SpectrumBlock readSpectrum(FileChannel channel, SpectraList list, int index) throws IOException {
        long at = list.spectrumOffsets[index];
        ByteBuffer b = read(channel, at, 8);
        final BlockHeader h = new BlockHeader();
        // The four flag bytes are read as signed bytes, and only compressed and realOnly are
        // reduced to booleans here; the byte order is recorded but not applied to this buffer.
        h.byteOrder = b.get();
        h.compressed = b.get() != 0;
        h.realOnly = b.get() != 0;
        h.domain = b.get();
        h.dimensionCount = checkCount(b.getInt());
        at += 8;
        // Slot 0 is left null so dimension d sits at index d. Example: with 2 dimensions, the
        // entries start 8 bytes in, take 2 × 24 = 48 bytes, and the 12-byte data fields begin 56
        // bytes past the block start.
        h.dimensions = new SpectrumDimension[h.dimensionCount + 1];
        for (int d = 1; d <= h.dimensionCount; d++) {
            b = read(channel, at, 24);
            final SpectrumDimension dim = new SpectrumDimension();
            dim.observeFrequency = b.getDouble();
            dim.sweepWidth = b.getDouble();
            dim.reference = b.getFloat();
            dim.pointCount = b.getInt();
            h.dimensions[d] = dim;
            at += 24;
        }
        // An int data size followed by a long data offset, both big-endian.
        b = read(channel, at, 12);
        h.dataSize = b.getInt();
        h.dataOffset = b.getLong();
        final SpectrumBlock block = new SpectrumBlock();
        block.header = h;
        return block;
    }

    private static long[] readOffsets(FileChannel channel, long at, int count) throws IOException {
        // checkCount caps count at 1,048,576, so this size is at most 8,388,608 bytes and 8 *
        // count can't overflow an int.
        final ByteBuffer b = read(channel, at, 8 * count);
        final long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = b.getLong();
        }
        return offsets;
    }

    private static int checkCount(int count) throws IOException {
        // A negative count or one above 2^20 is rejected as an unreadable document before any
        // allocation.
        if (count < 0 || count > 1 << 20) {
            throw new IOException("Not a readable Mnova document (count " + count + ")");
        }
        return count;
    }

    private static ByteBuffer read(FileChannel channel, long position, int size) throws IOException {
        final ByteBuffer b = ByteBuffer.allocate(size);
        while (b.hasRemaining()) {
            // A positional read may fill only part of the buffer, so the loop resumes at position
            // plus bytes already read; a return of -1 means the file ended before size bytes.
            if (channel.read(b, position + b.position()) < 0) {
                throw new EOFException("Mnova document ends early");
            }
        }
        // Flipping sets the read position back to 0, so callers decode from the first byte.
        b.flip();
        return b;
    }
}
