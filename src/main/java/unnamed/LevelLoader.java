/*
 * Loads a bundled resource into data and decodes it into object graphs. loadStage picks one of six
 * stage files by index and builds waves, a Group per wave holding its Cell entries. loadAnimations
 * sets remapSet from the path, then builds animations, one UnitGroup of Unit frames per action.
 * Both methods null their output and data before reading, and both parsers walk data with a single
 * cursor, so every field must be read in file order. buildMirroredAnimations reads animations, so
 * it needs a prior loadAnimations call, and multi-byte values are little-endian.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Parses stage files into groups of cells and .cif files into per-action animations. data holds the raw
 * bytes only between a read and its parse.
 */
public final class LevelLoader
{
    /**
     * One UnitGroup per action, replaced on each loadAnimations call.
     */
    public UnitGroup[] animations;
    private byte[] data;
    /**
     * One Group per wave of the last loaded stage, in file order.
     */
    public Group[] waves;
    /**
     * Holds 0 to 5. loadAnimations sets it before parsing, and both remap methods read it.
     */
    private int remapSet;

    /**
     * stage indexes stageFiles, so only 0 to 5 are valid, and index 5 loads the infinity mode
     * file. Any other value throws ArrayIndexOutOfBoundsException.
     */
    public final void loadStage(int stage)
    {
        final String[] stageFiles =
        {
            "/stage1.dat",
            "/stage2.dat",
            "/stage3.dat",
            "/stage4.dat",
            "/stage5.dat",
            "/infinitymode.dat"
        };

        waves = null;
        data = null;
        readResource(stageFiles[stage]);
        parseWaves();
    }

    /**
     * Stage layout is a wave count byte, then per wave a cell count byte, twelve bytes per cell
     * (kind, level, lifeCount, dropItem, two-byte x, two-byte y, four-byte spawnDelay) and a
     * closing bossIndex byte. A wave of two cells takes 1 + 24 + 1 = 26 bytes. Counts are signed
     * bytes, so only 0 to 127 are usable.
     */
    private final void parseWaves()
    {
        byte count = data[0];
        int pos = 1;

        waves = new Group[count];

        for (int g = 0; g < count; g++)
        {
            waves[g] = new Group((byte)g);
            waves[g].count = data[pos++];
            waves[g].cells = new Cell[waves[g].count];

            for (int c = 0; c < waves[g].count; c++)
            {
                waves[g].cells[c] = new Cell((byte)c);
                waves[g].cells[c].kind = data[pos++];
                waves[g].cells[c].level = data[pos++];

                // Levels 3 and 4 are swapped on load, so a stored 3 becomes 4 and a stored 4
                // becomes 3, and any other value is kept.
                if (waves[g].cells[c].level == 3)
                {
                    waves[g].cells[c].level = 4;
                }
                else
                {
                    if (waves[g].cells[c].level == 4)
                    {
                        waves[g].cells[c].level = 3;
                    }
                }

                waves[g].cells[c].lifeCount = data[pos++];
                waves[g].cells[c].dropItem = data[pos++];
                // Java evaluates arguments left to right, so the first pos++ supplies the low byte
                // that readShort expects.
                waves[g].cells[c].x = readShort(data[pos++], data[pos++]);
                waves[g].cells[c].y = readShort(data[pos++], data[pos++]);
                // The four spawnDelay bytes run lowest first, so 0xE8, 0x03, 0, 0 gives 1000.
                waves[g].cells[c].spawnDelay = readInt(data[pos++], data[pos++], data[pos++], data[pos++]);
            }

            // The byte after the last cell is bossIndex, and reading it leaves pos on the next
            // wave's cell count.
            waves[g].bossIndex = data[pos++];
        }
    }

    /**
     * Matching is exact and case-sensitive, so the leading slash is required for any remap to
     * apply.
     */
    public final void loadAnimations(String path)
    {
        animations = null;
        data = null;

        // remapSet only selects the remap rules. An unknown path gets 0, which both remaps pass
        // through unchanged.
        if (path.equals("/mrf_lgt.cif"))
        {
            remapSet = 1;
        }
        else if (path.equals("/iw_lgt.cif"))
        {
            remapSet = 2;
        }
        else if (path.equals("/ht_lgt.cif"))
        {
            remapSet = 3;
        }
        else if (path.equals("/thing_lgt.cif"))
        {
            remapSet = 4;
        }
        else
        {
            if (path.equals("/boss-5_lgt.cif"))
            {
                remapSet = 5;
            }
            else
            {
                remapSet = 0;
            }
        }

        // remapSet is chosen before this point because parseAnimations applies the remaps to each
        // byte as it reads.
        readResource(path);
        parseAnimations();
    }

    // Builds horizontally mirrored copies of the loaded groups
    public final UnitGroup[] buildMirroredAnimations(Image[] images, Image[] extraImages)
    {
        // Sound cues reset to -1, and stepX and anchorX are negated. imageIndex, stepY and footOffset are
        // copied unchanged. Each optional array set is built only when its flag is set.
        UnitGroup[] mirrored = new UnitGroup[animations.length];

        for (int g = 0; g < mirrored.length; g++)
        {
            // Each mirrored group is created with its source group's frame count.
            mirrored[g] = new UnitGroup(animations[g].count);

            for (int u = 0; u < animations[g].count; u++)
            {
                // The flags byte goes to the Unit constructor, while the three has flags are
                // copied from the source rather than decoded again.
                mirrored[g].frames[u] = new Unit(animations[g].frames[u].flags);
                mirrored[g].frames[u].soundId = -1;
                mirrored[g].frames[u].soundPriority = -1;
                mirrored[g].frames[u].hasOverlays = animations[g].frames[u].hasOverlays;
                mirrored[g].frames[u].hasAttackBoxes = animations[g].frames[u].hasAttackBoxes;
                mirrored[g].frames[u].hasBodyBoxes = animations[g].frames[u].hasBodyBoxes;
                mirrored[g].frames[u].imageIndex = animations[g].frames[u].imageIndex;
                mirrored[g].frames[u].stepX = animations[g].frames[u].stepX;
                // Negating stepX turns horizontal movement around, so a step of 3 becomes -3,
                // while stepY keeps its sign.
                mirrored[g].frames[u].stepX *= -1;
                mirrored[g].frames[u].stepY = animations[g].frames[u].stepY;
                mirrored[g].frames[u].anchorX = animations[g].frames[u].anchorX;
                mirrored[g].frames[u].anchorX *= -1;
                mirrored[g].frames[u].footOffset = animations[g].frames[u].footOffset;

                if (mirrored[g].frames[u].hasAttackBoxes)
                {
                    mirrored[g].frames[u].attackBoxCount = animations[g].frames[u].attackBoxCount;
                    mirrored[g].frames[u].attackLeft = new short[mirrored[g].frames[u].attackBoxCount];
                    mirrored[g].frames[u].attackTop = new short[mirrored[g].frames[u].attackBoxCount];
                    mirrored[g].frames[u].attackRight = new short[mirrored[g].frames[u].attackBoxCount];
                    mirrored[g].frames[u].attackBottom = new short[mirrored[g].frames[u].attackBoxCount];

                    for (int p = 0; p < mirrored[g].frames[u].attackBoxCount; p++)
                    {
                        // Left and right trade places as well as changing sign, so each box keeps
                        // left no greater than right: a box from -4 to 10 becomes -10 to 4.
                        mirrored[g].frames[u].attackLeft[p] = (short)(-animations[g].frames[u].attackRight[p]);
                        mirrored[g].frames[u].attackRight[p] = (short)(-animations[g].frames[u].attackLeft[p]);
                        mirrored[g].frames[u].attackTop[p] = animations[g].frames[u].attackTop[p];
                        mirrored[g].frames[u].attackBottom[p] = animations[g].frames[u].attackBottom[p];
                    }
                }

                if (mirrored[g].frames[u].hasOverlays)
                {
                    mirrored[g].frames[u].overlayCount = animations[g].frames[u].overlayCount;
                    // overlayIndices is assigned, not copied, so both groups share one array and a
                    // change through either shows in both.
                    mirrored[g].frames[u].overlayIndices = animations[g].frames[u].overlayIndices;
                    mirrored[g].frames[u].overlayX = new short[mirrored[g].frames[u].overlayCount];
                    mirrored[g].frames[u].overlayY = new short[mirrored[g].frames[u].overlayCount];

                    for (int p = 0; p < mirrored[g].frames[u].overlayCount; p++)
                    {
                        // An overlay is a single point, so its x offset is only negated: 6 becomes
                        // -6.
                        mirrored[g].frames[u].overlayX[p] = (short)(animations[g].frames[u].overlayX[p] * -1);
                        mirrored[g].frames[u].overlayY[p] = animations[g].frames[u].overlayY[p];
                    }
                }

                if (mirrored[g].frames[u].hasBodyBoxes)
                {
                    mirrored[g].frames[u].bodyBoxCount = animations[g].frames[u].bodyBoxCount;
                    mirrored[g].frames[u].bodyLeft = new short[mirrored[g].frames[u].bodyBoxCount];
                    mirrored[g].frames[u].bodyTop = new short[mirrored[g].frames[u].bodyBoxCount];
                    mirrored[g].frames[u].bodyRight = new short[mirrored[g].frames[u].bodyBoxCount];
                    mirrored[g].frames[u].bodyBottom = new short[mirrored[g].frames[u].bodyBoxCount];

                    for (int p = 0; p < mirrored[g].frames[u].bodyBoxCount; p++)
                    {
                        // Body boxes flip the same way as attack boxes, with left and right
                        // swapped and negated.
                        mirrored[g].frames[u].bodyLeft[p] = (short)(-animations[g].frames[u].bodyRight[p]);
                        mirrored[g].frames[u].bodyRight[p] = (short)(-animations[g].frames[u].bodyLeft[p]);
                        mirrored[g].frames[u].bodyTop[p] = animations[g].frames[u].bodyTop[p];
                        mirrored[g].frames[u].bodyBottom[p] = animations[g].frames[u].bodyBottom[p];
                    }
                }
            }
        }

        return mirrored;
    }

    /**
     * Applied to each frame's imageIndex byte while parsing. For remapSet 1, 21 becomes 12 and 11 becomes
     * 8. Values outside the listed ranges, and every value under remapSet 0 or 5, pass through.
     */
    private final byte remapForward(byte value)
    {
        byte result = value;

        switch (remapSet)
        {
            case 1:
                // For remapSet 1, 11 to 13 map to 8 to 10 and 20 to 25 map to 11 to 16, while 14
                // to 19 are untouched.
                if (11 <= result && result <= 13)
                {
                    result -= 3;
                }
                else
                {
                    if (20 <= result && result <= 25)
                    {
                        result -= 9;
                    }
                }
                break;

            case 2:
                // Every value from 19 up drops by 5, so 19 becomes 14 and 24 becomes 19.
                if (19 <= result)
                {
                    result -= 5;
                }
                break;

            case 3:
                // 7 to 10 shift down one to 6 to 9, and 17 or more drop by 7, so 17 becomes 10.
                // Values 11 to 16 are untouched.
                if (7 <= result && result <= 10)
                {
                    result -= 1;
                }
                else
                {
                    if (17 <= result)
                    {
                        result -= 7;
                    }
                }
                break;

            case 4:
                // 8 to 13 become 7 to 12, and 18 and 19 become 13 and 14, while 14 to 17 are
                // untouched.
                if (8 <= result && result <= 13)
                {
                    result -= 1;
                }
                else
                {
                    if (result == 18)
                    {
                        result = 13;
                    }
                    else if (result == 19)
                    {
                        result = 14;
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Applied to each overlay's image index byte. For remapSet 2, 4 becomes 2 and 9 becomes 5, while
     * 5 and 6 pass through. remapSet 0 or 1 changes nothing.
     */
    private final byte remapBackward(byte value)
    {
        byte result = value;

        switch (remapSet)
        {
            case 2:
                // In remapSet 2 any value from 7 up drops by 4, so 7 becomes 3.
                if (result == 4)
                {
                    result = 2;
                }
                else if (7 <= result)
                {
                    result -= 4;
                }
                break;

            case 3:
                // Any value from 5 up drops by 2, so 5 becomes 3.
                if (5 <= result)
                {
                    result -= 2;
                }
                break;

            case 4:
                // Only 5 changes, becoming 4.
                if (result == 5)
                {
                    result = 4;
                }
                break;

            case 5:
                // 6 to 8 become 5 to 7 and 11 to 13 become 8 to 10, while 9 and 10 pass through.
                if (6 <= result && result <= 8)
                {
                    result -= 1;
                }
                else
                {
                    if (11 <= result && result <= 13)
                    {
                        result -= 3;
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Layout: a group count byte, then per group a frame count, then per frame the flags, stepX,
     * stepY, imageIndex, anchorX and footOffset bytes. Optional blocks follow in the order attack
     * boxes, body boxes, overlays. The first two are a count plus eight bytes per entry, and the
     * overlay block is a count plus five. Flags of 9 with two boxes and three overlays take 6 + 17 + 16 = 39
     * bytes.
     */
    private final void parseAnimations()
    {
        int action = 0;
        int pos = 0;
        byte count = data[0];
        animations = new UnitGroup[count];

        // pos starts on the first group's frame count byte. Every read inside a group
        // pre-increments, so pos rests on the last byte consumed.
        for (pos = 1; action < count; action++)
        {
            // The count is read without advancing, and the first frame's ++pos then steps past it
            // to the flags byte.
            animations[action] = new UnitGroup(data[pos]);

            for (int u = 0; u < animations[action].count; u++)
            {
                // Sound cues are not read from the file and start at -1.
                animations[action].frames[u] = new Unit(data[++pos]);
                animations[action].frames[u].soundId = -1;
                animations[action].frames[u].soundPriority = -1;
                // Bit flags in the frame's flags select which optional blocks follow
                animations[action].frames[u].hasOverlays = (animations[action].frames[u].flags & 1) == 1;
                animations[action].frames[u].hasAttackBoxes = (animations[action].frames[u].flags & 8) == 8;
                animations[action].frames[u].hasBodyBoxes = (animations[action].frames[u].flags & 16) == 16;
                animations[action].frames[u].stepX = data[++pos];
                animations[action].frames[u].stepY = data[++pos];
                // The frame's imageIndex goes through remapForward, while overlay indices use
                // remapBackward.
                animations[action].frames[u].imageIndex = remapForward(data[++pos]);
                animations[action].frames[u].anchorX = data[++pos];
                animations[action].frames[u].footOffset = data[++pos];

                if (animations[action].frames[u].hasAttackBoxes)
                {
                    animations[action].frames[u].attackBoxCount = data[++pos];
                    animations[action].frames[u].attackLeft = new short[animations[action].frames[u].attackBoxCount];
                    animations[action].frames[u].attackTop = new short[animations[action].frames[u].attackBoxCount];
                    animations[action].frames[u].attackRight = new short[animations[action].frames[u].attackBoxCount];
                    animations[action].frames[u].attackBottom = new short[animations[action].frames[u].attackBoxCount];

                    for (int p = 0; p < animations[action].frames[u].attackBoxCount; p++)
                    {
                        animations[action].frames[u].attackLeft[p] = readShort(data[++pos], data[++pos]);
                        animations[action].frames[u].attackTop[p] = readShort(data[++pos], data[++pos]);
                        animations[action].frames[u].attackRight[p] = readShort(data[++pos], data[++pos]);
                        animations[action].frames[u].attackBottom[p] = readShort(data[++pos], data[++pos]);
                    }
                }
                else
                {
                    // Absent blocks get a count of 0, so a loop over the count runs no times, and
                    // their arrays are not allocated here.
                    animations[action].frames[u].attackBoxCount = 0;
                }

                if (animations[action].frames[u].hasBodyBoxes)
                {
                    animations[action].frames[u].bodyBoxCount = data[++pos];
                    animations[action].frames[u].bodyLeft = new short[animations[action].frames[u].bodyBoxCount];
                    animations[action].frames[u].bodyTop = new short[animations[action].frames[u].bodyBoxCount];
                    animations[action].frames[u].bodyRight = new short[animations[action].frames[u].bodyBoxCount];
                    animations[action].frames[u].bodyBottom = new short[animations[action].frames[u].bodyBoxCount];

                    for (int p = 0; p < animations[action].frames[u].bodyBoxCount; p++)
                    {
                        animations[action].frames[u].bodyLeft[p] = readShort(data[++pos], data[++pos]);
                        animations[action].frames[u].bodyTop[p] = readShort(data[++pos], data[++pos]);
                        animations[action].frames[u].bodyRight[p] = readShort(data[++pos], data[++pos]);
                        animations[action].frames[u].bodyBottom[p] = readShort(data[++pos], data[++pos]);
                    }
                }
                else
                {
                    animations[action].frames[u].bodyBoxCount = 0;
                }

                if (animations[action].frames[u].hasOverlays)
                {
                    animations[action].frames[u].overlayCount = data[++pos];
                    animations[action].frames[u].overlayX = new short[animations[action].frames[u].overlayCount];
                    animations[action].frames[u].overlayY = new short[animations[action].frames[u].overlayCount];
                    animations[action].frames[u].overlayIndices = new byte[animations[action].frames[u].overlayCount];

                    for (int p = 0; p < animations[action].frames[u].overlayCount; p++)
                    {
                        animations[action].frames[u].overlayX[p] = readShort(data[++pos], data[++pos]);
                        animations[action].frames[u].overlayY[p] = readShort(data[++pos], data[++pos]);
                        // Only the index byte is remapped; the offsets are kept as read.
                        animations[action].frames[u].overlayIndices[p] = remapBackward(data[++pos]);
                    }
                }
                else
                {
                    animations[action].frames[u].overlayCount = 0;
                }
            }

            // pos points at the group's last consumed byte. This moves it onto the next group's
            // count, which the group header read uses without advancing.
            pos++;
        }
    }

    /**
     * Sizes data from available(). When that reports 0, a fixed size is used for four known .cif
     * paths and 2000 bytes for any other path. Reading stops when the buffer is full or the stream
     * ends, and any exception ends the method with no error raised.
     */
    private final void readResource(String path)
    {
        try
        {
            InputStream stream = getClass().getResourceAsStream(path);
            int size = stream.available();

            // Fallback sizes for when available() reports zero
            if (size == 0)
            {
                if (path.equals("/mrf_lgt.cif"))
                {
                    size = 910;
                }
                else if (path.equals("/iw_lgt.cif"))
                {
                    size = 1167;
                }
                else if (path.equals("/ht_lgt.cif"))
                {
                    size = 1069;
                }
                else if (path.equals("/thing_lgt.cif"))
                {
                    size = 1020;
                }
            }

            // Bytes past the end of a shorter stream stay zero.
            data = new byte[size == 0 ? 2000 : size];
            // read may return fewer bytes than asked, so it repeats until the buffer is full or
            // the stream ends.
            for (int n = 0, got; n < data.length && (got = stream.read(data, n, data.length - n)) > 0; n += got)
            {
            }
            stream.close();
        }
        catch (Exception ex){}
    }

    /**
     * b0 is the lowest byte. Masking with 0xFF stops sign extension, so bytes 0xFF, 0, 0, 0 give
     * 255, not -1.
     */
    private final int readInt(byte b0, byte b1, byte b2, byte b3)
    {
        return (b0 & 0xFF) | (b1 & 0xFF) << 8 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 24;
    }

    /**
     * Low 0x2C with high 0x01 gives 300. The cast keeps 16 bits, so 0xFF, 0xFF gives -1.
     */
    private final short readShort(byte low, byte high)
    {
        return (short)(low & 0xFF | (high & 0xFF) << 8);
    }
}
