/*
 * Converts a compact palette-image record read from a stream into a complete PNG byte array built
 * by hand. The constructor reads size, bit depth, palette, transparent indices and packed row
 * data. applyTransform can flip rows or mirror pixels in place, and toPng then assembles the
 * signature, header, palette, optional transparency, data and closing chunks. Each chunk is framed
 * as a big-endian length, a type code, the data and a CRC-32 over type and data, written through
 * writeInt32 and crc32. Pixel data is not compressed: each row gets a zero filter byte and the
 * whole goes into one stored deflate block with an Adler-32 trailer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PngImage {
  public int width;
  public int height;
  public int bytesPerRow;
  public byte bitDepth; // Bit depth
  public int paletteSize;
  public byte[] palette;
  public int transparentCount;
  public byte[] transparentIndices;
  public byte[] rowData; // idat


  private static int[] crcTable = null;

  /**
   * Record layout: width and height as signed shorts, bit depth byte, unsigned palette entry
   * count, three bytes per entry, unsigned transparent-index count, those indices, then a 32-bit
   * data length and the data. A read error or a truncated record throws an IOException.
   */
  public PngImage(DataInputStream in, long offset) throws IOException {
    if (offset > 0) {
      // Skips offset bytes to reach the record; zero or a negative offset skips nothing.
      in.skipBytes((int) offset);
    }
    this.width = in.readShort();
    this.height = in.readShort();
    this.bitDepth = in.readByte();
    // Bytes per row, rounded up, with 8 / bitDepth pixels per byte. Example: width 5 at depth 4
    // gives 5 / 2 = 2, plus 1 for the remainder, so 3. Depth 8 gives width itself; a depth of 0 or
    // above 8 throws ArithmeticException.
    this.bytesPerRow = this.width / (8 / this.bitDepth) + (this.width % (8 / this.bitDepth) == 0 ? 0 : 1);
    this.paletteSize = in.readUnsignedByte();
    this.palette = new byte[this.paletteSize * 3];
    in.readFully(this.palette, 0, this.palette.length);
    // A count of 0 leaves transparentIndices null; toPng checks transparentCount before using it.
    this.transparentCount = in.readUnsignedByte();

    if (this.transparentCount > 0) {
      this.transparentIndices = new byte[this.transparentCount];
      in.readFully(this.transparentIndices, 0, this.transparentIndices.length);
    }

    // rowData should hold height * bytesPerRow bytes, because makeDataChunk and flipRows index it
    // that way.
    int dataLen = in.readInt();
    this.rowData = new byte[dataLen];
    in.readFully(this.rowData, 0, dataLen);
  }

  public final byte[] toPng() {
    // The fixed eight bytes every PNG file starts with.
    byte[] pngSignature = new byte[] {
        -119, 80, 78, 71, 13, 10, 26, 10
    };
    byte[] header = makeHeaderChunk(this.width, this.height, this.bitDepth);
    byte[] paletteChunk = makePaletteChunk(this.palette);
    byte[] transparencyChunk = null;
    byte[] dataChunk = makeDataChunk();
    // Fixed 12-byte chunk that ends the file.
    byte[] iendChunk = new byte[] {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };
    int totalLength = pngSignature.length + header.length + paletteChunk.length + dataChunk.length + iendChunk.length;

    // The transparency chunk is built and counted only when the record listed transparent indices.
    if (this.transparentCount > 0) {
      transparencyChunk = makeTransparencyChunk(this.transparentIndices, this.paletteSize);
      totalLength += transparencyChunk.length;
    }

    // Chunks are copied in the order PNG requires: header first, palette before transparency, both
    // before data, and the closing chunk last.
    byte[] pngData = new byte[totalLength];
    int writeOffset = 0;
    System.arraycopy(pngSignature, 0, pngData, writeOffset, pngSignature.length);
    writeOffset += pngSignature.length;
    System.arraycopy(header, 0, pngData, writeOffset, header.length);
    writeOffset += header.length;
    System.arraycopy(paletteChunk, 0, pngData, writeOffset, paletteChunk.length);
    writeOffset += paletteChunk.length;

    if (this.transparentCount > 0) {
      System.arraycopy(transparencyChunk, 0, pngData, writeOffset, transparencyChunk.length);
      writeOffset += transparencyChunk.length;
    }

    System.arraycopy(dataChunk, 0, pngData, writeOffset, dataChunk.length);
    writeOffset += dataChunk.length;
    System.arraycopy(iendChunk, 0, pngData, writeOffset, iendChunk.length);

    return pngData;
  }

  private static final byte[] makeHeaderChunk(int width, int height, int bitDepth) {
    // 25 bytes: 4 for length, 4 for type, 13 of data (width, height, bit depth, color type, and
    // three zero bytes for compression, filter and interlace), then 4 for the CRC.
    byte[] headerChunk = new byte[25];
    writeInt32(headerChunk, 0, 13);
    writeInt32(headerChunk, 4, 1229472850);
    writeInt32(headerChunk, 8, width);
    writeInt32(headerChunk, 12, height);
    headerChunk[16] = (byte) bitDepth;
    // Color type 3 is indexed color, so each pixel is a palette index.
    headerChunk[17] = 3;
    // The CRC covers type and data, bytes 4 to 20, and never the length field.
    int crc = crc32(headerChunk, 4, 17);
    writeInt32(headerChunk, 21, crc);
    return headerChunk;
  }

  private static final byte[] makePaletteChunk(byte[] palette) {
    // Adds 12 bytes for length, type and CRC around the palette, which is copied as is at three
    // bytes per entry.
    byte[] paletteChunk = new byte[palette.length + 12];
    writeInt32(paletteChunk, 0, palette.length);
    writeInt32(paletteChunk, 4, 1347179589);
    System.arraycopy(palette, 0, paletteChunk, 8, palette.length);
    int crc = crc32(paletteChunk, 4, palette.length + 4);
    writeInt32(paletteChunk, paletteChunk.length - 4, crc);
    return paletteChunk;
  }

  /**
   * Writes one alpha byte per palette entry: 255 (opaque), or 0 at each listed index. Only
   * transparentIndices[i] is compared at each entry, so the indices must be listed in ascending order.
   */
  private static final byte[] makeTransparencyChunk(byte[] transparentIndices, int paletteSize) {
    byte[] transparencyChunk = new byte[paletteSize + 4 + 4 + 4];
    int offset = 8;

    writeInt32(transparencyChunk, 0, paletteSize);
    writeInt32(transparencyChunk, 4, 1951551059);

    // Example: paletteSize 4 with indices {1, 3} gives alpha bytes 255, 0, 255, 0.
    for (int i = 0; offset < paletteSize + 8; ++offset) {
      transparencyChunk[offset] = -1;

      if (i < transparentIndices.length && offset - 8 == (transparentIndices[i] & 0xFF)) {
        transparencyChunk[offset] = 0;
        ++i;
      }
    }

    // The CRC covers the type plus paletteSize alpha bytes. After the loop, offset equals
    // paletteSize + 8, which is where the CRC goes.
    int crc = crc32(transparencyChunk, 4, transparencyChunk.length - 8);
    writeInt32(transparencyChunk, offset, crc);
    return transparencyChunk;
  }

  private final byte[] makeDataChunk() {
    byte[] pixelData;
    // Each row gets one extra leading byte, so pixelData is rowData plus height bytes. The 23
    // extra chunk bytes are 8 for length and type, 2 for the zlib header, 1 block header, 4 for
    // the block length and its complement, 4 for Adler-32 and 4 for the CRC.
    byte[] dataChunk = new byte[(pixelData = new byte[this.rowData.length + this.height]).length + 11 + 12];

    int offset;
    for (offset = 0; offset < this.height; ++offset) {
      // Filter byte 0 stores the row unfiltered.
      pixelData[offset * (this.bytesPerRow + 1)] = 0;
      System.arraycopy(this.rowData, offset * this.bytesPerRow, pixelData, offset * (this.bytesPerRow + 1) + 1, this.bytesPerRow);
    }

    // offset is reused for the low byte of the block length. Only 16 bits are written, so one
    // stored block holds at most 65535 bytes of pixelData. Example: 300 bytes give 44 and 1, with
    // complements 211 and 254.
    offset = pixelData.length & 255;
    int secondByte = pixelData.length >>> 8;

    // zlib header followed by a single stored (uncompressed) deflate block
    dataChunk[8] = 120;
    dataChunk[9] = -38;
    dataChunk[10] = 1;
    dataChunk[11] = (byte) offset;
    dataChunk[12] = (byte) secondByte;
    dataChunk[13] = (byte) (offset ^ 255);
    dataChunk[14] = (byte) (secondByte ^ 255);
    System.arraycopy(pixelData, 0, dataChunk, 15, pixelData.length);

    // Adler-32 of the uncompressed bytes, written big-endian right after them at offset 15 +
    // pixelData.length.
    long checksum = adler32(pixelData, 0, pixelData.length);
    writeInt32(dataChunk, 8 + pixelData.length + 7, (int) checksum);
    // The chunk's data length counts the 11 zlib framing bytes around pixelData.
    writeInt32(dataChunk, 0, pixelData.length + 11);
    writeInt32(dataChunk, 4, 1229209940);
    int crc = crc32(dataChunk, 4, dataChunk.length - 8);
    writeInt32(dataChunk, dataChunk.length - 4, crc);
    return dataChunk;
  }

  public static final byte[] packNibbles(byte[] pixels, int width, int height) {
    int srcOffset;
    int dstOffset = srcOffset = 0;

    int halfWidth = width >> 1;
    boolean isOdd = width % 2 == 1;

    // Two 4-bit pixels per byte, the first in the high nibble; an odd width pads each row's last
    // byte with a zero low nibble. Pixel values must be 0 to 15 because they are ORed together.
    // Example: width 3 row {1, 2, 3} becomes {0x12, 0x30}.
    byte[] out = new byte[((width + 1) >> 1) * height];

    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < halfWidth; ++x) {
        out[dstOffset++] = (byte) (pixels[srcOffset] << 4 | pixels[srcOffset + 1]);
        srcOffset += 2;
      }

      if (isOdd) {
        out[dstOffset++] = (byte) (pixels[srcOffset] << 4);
        ++srcOffset;
      }
    }

    return out;
  }

  private static final byte[] unpackNibbles(byte[] pixels, int width, int height) {
    // Reverses packNibbles into one byte per pixel and drops the pad nibble of an odd-width row,
    // so {0x12, 0x30} at width 3 gives {1, 2, 3}.
    int rowBytes = width + 1 >> 1;
    boolean isOdd = width % 2 == 1;

    int srcOffset = 0;
    int dstOffset = 0;
    byte[] out = new byte[width * height];

    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < rowBytes; ++x) {
        out[dstOffset++] = (byte) (pixels[srcOffset] >>> 4 & 0xf);

        if (x != rowBytes - 1 || !isOdd) {
          out[dstOffset++] = (byte) (pixels[srcOffset] & 0xf);
        }

        ++srcOffset;
      }
    }

    return out;
  }

  public final void applyTransform(int transform) {
    // 1 reverses the row order, and 2 mirrors each row, which only 4-bit and 8-bit data support.
    // 4-bit rows are unpacked first because nibbles cannot be swapped as whole bytes, then
    // repacked. Any other value changes nothing.
    if (transform == 1) {
      flipRows();
    } else if (transform == 2) {
      if (this.bitDepth == 4) {
        this.rowData = unpackNibbles(this.rowData, this.width, this.height);
        mirrorRows(this.rowData, this.width, this.height);
        this.rowData = packNibbles(this.rowData, this.width, this.height);
      } else if (this.bitDepth == 8) {
        mirrorRows(this.rowData, this.width, this.height);
      }
    }
  }

  /**
   * Expects one byte per pixel and width bytes per row; an odd width leaves the middle pixel in
   * place.
   */
  public static final void mirrorRows(byte[] pixels, int width, int height) {
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width >> 1; ++x) {
        byte temp = pixels[y * width + x];
        pixels[y * width + x] = pixels[y * width + width - 1 - x];
        pixels[y * width + width - 1 - x] = temp;
      }
    }
  }

  /**
   * Swaps row y with row height - 1 - y through a temporary row. This works at any bit depth
   * because whole rows move, and the middle row of an odd height stays put.
   */
  private final void flipRows() {
    byte[] row = new byte[this.width];

    for (int y = 0; y < this.height / 2; ++y) {
      System.arraycopy(this.rowData, y * this.bytesPerRow, row, 0, this.bytesPerRow);
      System.arraycopy(this.rowData, (this.height - y - 1) * this.bytesPerRow, this.rowData, y * this.bytesPerRow, this.bytesPerRow);
      System.arraycopy(row, 0, this.rowData, (this.height - y - 1) * this.bytesPerRow, this.bytesPerRow);
    }
  }

  /**
   * Big-endian, most significant byte first, as PNG requires.
   */
  public static final void writeInt32(byte[] buffer, int offset, int value) {
    buffer[offset + 3] = (byte) (value & 255);
    buffer[offset + 2] = (byte) (value >> 8 & 255);
    buffer[offset + 1] = (byte) (value >> 16 & 255);
    buffer[offset + 0] = (byte) (value >> 24 & 255);
  }

  /**
   * Table for the reflected CRC-32 with polynomial 0xedb88320, built lazily on the first crc32
   * call and shared by all instances.
   */
  private static final void buildCrcTable() {
    crcTable = new int[256];

    for (int i = 0; i < 256; ++i) {
      int crc = i;

      for (int j = 0; j < 8; ++j) {
        if ((crc & 1) == 1) {
          crc = 0xedb88320 ^ crc >>> 1;
        } else {
          crc >>>= 1;
        }
      }

      crcTable[i] = crc;
    }
  }

  private static final int crc32(byte[] data, int offset, int length) {
    // Starts from all ones and inverts at the end, the standard CRC-32 that PNG uses.
    int crc = -1;

    if (crcTable == null) {
      buildCrcTable();
    }

    for (int i = 0; i < length; ++i) {
      crc = crcTable[(crc ^ data[i + offset]) & 255] ^ crc >>> 8;
    }

    return ~crc;
  }

  private static final long adler32(byte[] data, int offset, int length) {
    long adler = 1;
    long sum = 0;

    while (length > 0) {
      // Blocks of 5552 bytes keep the sums small between reductions modulo 65521, as zlib does;
      // the 16-byte inner loop only unrolls the stepping. Example: a single byte 0x01 gives adler
      // 2 and sum 2, so the result is 0x00020002.
      int blockSize = length < 5552 ? length : 5552;
      length -= blockSize;

      for (; blockSize >= 16; blockSize -= 16) {
        for (int i = 0; i < 16; ++i) {
          adler += data[offset++] & 255;
          sum += adler;
        }
      }

      if (blockSize != 0) {
        do {
          adler += data[offset++] & 255;
          sum += adler;
        } while (--blockSize != 0);
      }

      adler %= 65521;
      sum %= 65521;
    }

    return sum << 16 | adler;
  }
}
