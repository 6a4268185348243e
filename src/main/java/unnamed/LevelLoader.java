package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Parses stage files into groups of cells and .cif files into unit groups. data holds the raw
 * bytes only between a read and its parse.
 */
public final class LevelLoader
{
    public UnitGroup[] levels;
    private byte[] data;
    public Group[] groups;
    private int levelId;

    public final void loadStage(int stage)
    {
        // Valid indexes are 0 to 5, and the last entry is infinity mode. Any other index throws
        // ArrayIndexOutOfBoundsException.
        final String[] stageFiles =
        {
            "/stage1.dat",
            "/stage2.dat",
            "/stage3.dat",
            "/stage4.dat",
            "/stage5.dat",
            "/infinitymode.dat"
        };

        // Earlier results are dropped first. If the read then fails, data stays null and parsing
        // throws NullPointerException.
        groups = null;
        data = null;
        readResource(stageFiles[stage]);
        parseGroups();
    }

    /**
     * Layout: a group count byte, then per group a cell count, twelve bytes per cell and a
     * trailing index byte. A group of two cells takes 1 + 24 + 1 = 26 bytes. Counts are signed, so
     * a byte above 127 gives a negative array size.
     */
    private final void parseGroups()
    {
        byte count = data[0];
        int pos = 1;

        groups = new Group[count];

        for (int g = 0; g < count; g++)
        {
            groups[g] = new Group((byte)g);
            groups[g].count = data[pos++];
            groups[g].items = new Cell[groups[g].count];

            for (int c = 0; c < groups[g].count; c++)
            {
                groups[g].items[c] = new Cell((byte)c);
                groups[g].items[c].kind = data[pos++];
                groups[g].items[c].level = data[pos++];

                // Level values 3 and 4 from the file are swapped; all other values pass through.
                if (groups[g].items[c].level == 3)
                {
                    groups[g].items[c].level = 4;
                }
                else
                {
                    if (groups[g].items[c].level == 4)
                    {
                        groups[g].items[c].level = 3;
                    }
                }

                groups[g].items[c].stage = data[pos++];
                groups[g].items[c].flags = data[pos++];
                // Arguments are evaluated left to right, so the low byte is read before the high
                // byte, matching file order.
                groups[g].items[c].x = readShort(data[pos++], data[pos++]);
                groups[g].items[c].y = readShort(data[pos++], data[pos++]);
                groups[g].items[c].value = readInt(data[pos++], data[pos++], data[pos++], data[pos++]);
            }

            groups[g].index = data[pos++];
        }
    }

    public final void loadLevel(String path)
    {
        levels = null;
        data = null;

        // levelId only selects the remap rules. An unknown path gets 0, which both remaps pass
        // through unchanged.
        if (path.equals("/mrf_lgt.cif"))
        {
            levelId = 1;
        }
        else if (path.equals("/iw_lgt.cif"))
        {
            levelId = 2;
        }
        else if (path.equals("/ht_lgt.cif"))
        {
            levelId = 3;
        }
        else if (path.equals("/thing_lgt.cif"))
        {
            levelId = 4;
        }
        else
        {
            if (path.equals("/boss-5_lgt.cif"))
            {
                levelId = 5;
            }
            else
            {
                levelId = 0;
            }
        }

        readResource(path);
        parseLevel();
    }

    // Builds horizontally mirrored copies of the loaded groups
    public final UnitGroup[] buildLevels(Image[] images, Image[] extraImages)
    {
        // Positions reset to -1, and level and direction are negated. Frame, stage and state are
        // copied unchanged. Each optional array set is built only when its flag is set.
        UnitGroup[] mirrored = new UnitGroup[levels.length];

        for (int g = 0; g < mirrored.length; g++)
        {
            mirrored[g] = new UnitGroup(levels[g].count);

            for (int u = 0; u < levels[g].count; u++)
            {
                mirrored[g].units[u] = new Unit(levels[g].units[u].kind);
                mirrored[g].units[u].x = -1;
                mirrored[g].units[u].y = -1;
                mirrored[g].units[u].visible = levels[g].units[u].visible;
                mirrored[g].units[u].flipped = levels[g].units[u].flipped;
                mirrored[g].units[u].active = levels[g].units[u].active;
                mirrored[g].units[u].frame = levels[g].units[u].frame;
                mirrored[g].units[u].level = levels[g].units[u].level;
                mirrored[g].units[u].level *= -1;
                mirrored[g].units[u].stage = levels[g].units[u].stage;
                mirrored[g].units[u].direction = levels[g].units[u].direction;
                mirrored[g].units[u].direction *= -1;
                mirrored[g].units[u].state = levels[g].units[u].state;

                if (mirrored[g].units[u].flipped)
                {
                    mirrored[g].units[u].tag = levels[g].units[u].tag;
                    mirrored[g].units[u].frameX = new short[mirrored[g].units[u].tag];
                    mirrored[g].units[u].frameY = new short[mirrored[g].units[u].tag];
                    mirrored[g].units[u].frameWidth = new short[mirrored[g].units[u].tag];
                    mirrored[g].units[u].frameHeight = new short[mirrored[g].units[u].tag];

                    for (int p = 0; p < mirrored[g].units[u].tag; p++)
                    {
                        // Each pair is mirrored as left and right edges, so 2..10 becomes -10..-2
                        // and the first value stays the smaller.
                        mirrored[g].units[u].frameX[p] = (short)(-levels[g].units[u].frameWidth[p]);
                        mirrored[g].units[u].frameWidth[p] = (short)(-levels[g].units[u].frameX[p]);
                        mirrored[g].units[u].frameY[p] = levels[g].units[u].frameY[p];
                        mirrored[g].units[u].frameHeight[p] = levels[g].units[u].frameHeight[p];
                    }
                }

                if (mirrored[g].units[u].visible)
                {
                    mirrored[g].units[u].layer = levels[g].units[u].layer;
                    // The byte array is shared with the source unit, not copied, so writing
                    // through either changes both.
                    mirrored[g].units[u].data = levels[g].units[u].data;
                    mirrored[g].units[u].pointsX = new short[mirrored[g].units[u].layer];
                    mirrored[g].units[u].pointsY = new short[mirrored[g].units[u].layer];

                    for (int p = 0; p < mirrored[g].units[u].layer; p++)
                    {
                        // Points mirror about x = 0, so (5, 3) becomes (-5, 3).
                        mirrored[g].units[u].pointsX[p] = (short)(levels[g].units[u].pointsX[p] * -1);
                        mirrored[g].units[u].pointsY[p] = levels[g].units[u].pointsY[p];
                    }
                }

                if (mirrored[g].units[u].active)
                {
                    mirrored[g].units[u].group = levels[g].units[u].group;
                    mirrored[g].units[u].offsetX = new short[mirrored[g].units[u].group];
                    mirrored[g].units[u].offsetY = new short[mirrored[g].units[u].group];
                    mirrored[g].units[u].sizeWidth = new short[mirrored[g].units[u].group];
                    mirrored[g].units[u].sizeHeight = new short[mirrored[g].units[u].group];

                    for (int p = 0; p < mirrored[g].units[u].group; p++)
                    {
                        mirrored[g].units[u].offsetX[p] = (short)(-levels[g].units[u].sizeWidth[p]);
                        mirrored[g].units[u].sizeWidth[p] = (short)(-levels[g].units[u].offsetX[p]);
                        mirrored[g].units[u].offsetY[p] = levels[g].units[u].offsetY[p];
                        mirrored[g].units[u].sizeHeight[p] = levels[g].units[u].sizeHeight[p];
                    }
                }
            }
        }

        return mirrored;
    }

    /**
     * Applied to each unit's frame byte while parsing. For levelId 1, 21 becomes 12 and 11 becomes
     * 8. Values outside the listed ranges, and levelIds 0 and 5, pass through.
     */
    private final byte remapForward(byte value)
    {
        byte result = value;

        switch (levelId)
        {
            case 1:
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
                if (19 <= result)
                {
                    result -= 5;
                }
                break;

            case 3:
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
     * Applied to each visible point's data byte. For levelId 2, 4 becomes 2 and 9 becomes 5, while
     * 5 and 6 pass through. levelIds 0 and 1 change nothing.
     */
    private final byte remapBackward(byte value)
    {
        byte result = value;

        switch (levelId)
        {
            case 2:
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
                if (5 <= result)
                {
                    result -= 2;
                }
                break;

            case 4:
                if (result == 5)
                {
                    result = 4;
                }
                break;

            case 5:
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
     * Layout: a group count byte, then per group a unit count, then per unit the kind, level,
     * stage, frame, direction and state bytes. Optional blocks follow in the order flipped,
     * active, visible. The first two are a count plus eight bytes per entry, and the visible block
     * is a count plus five. A kind of 9 with two frames and three points takes 6 + 17 + 16 = 39
     * bytes.
     */
    private final void parseLevel()
    {
        int index = 0;
        int g = 0;
        byte count = data[0];
        levels = new UnitGroup[count];

        for (g = 1; index < count; index++)
        {
            levels[index] = new UnitGroup(data[g]);

            for (int u = 0; u < levels[index].count; u++)
            {
                levels[index].units[u] = new Unit(data[++g]);
                levels[index].units[u].x = -1;
                levels[index].units[u].y = -1;
                // Bit flags in the unit kind select which optional blocks follow
                levels[index].units[u].visible = (levels[index].units[u].kind & 1) == 1;
                levels[index].units[u].flipped = (levels[index].units[u].kind & 8) == 8;
                levels[index].units[u].active = (levels[index].units[u].kind & 16) == 16;
                levels[index].units[u].level = data[++g];
                levels[index].units[u].stage = data[++g];
                levels[index].units[u].frame = remapForward(data[++g]);
                levels[index].units[u].direction = data[++g];
                levels[index].units[u].state = data[++g];

                if (levels[index].units[u].flipped)
                {
                    levels[index].units[u].tag = data[++g];
                    levels[index].units[u].frameX = new short[levels[index].units[u].tag];
                    levels[index].units[u].frameY = new short[levels[index].units[u].tag];
                    levels[index].units[u].frameWidth = new short[levels[index].units[u].tag];
                    levels[index].units[u].frameHeight = new short[levels[index].units[u].tag];

                    for (int p = 0; p < levels[index].units[u].tag; p++)
                    {
                        levels[index].units[u].frameX[p] = readShort(data[++g], data[++g]);
                        levels[index].units[u].frameY[p] = readShort(data[++g], data[++g]);
                        levels[index].units[u].frameWidth[p] = readShort(data[++g], data[++g]);
                        levels[index].units[u].frameHeight[p] = readShort(data[++g], data[++g]);
                    }
                }
                else
                {
                    levels[index].units[u].tag = 0;
                }

                if (levels[index].units[u].active)
                {
                    levels[index].units[u].group = data[++g];
                    levels[index].units[u].offsetX = new short[levels[index].units[u].group];
                    levels[index].units[u].offsetY = new short[levels[index].units[u].group];
                    levels[index].units[u].sizeWidth = new short[levels[index].units[u].group];
                    levels[index].units[u].sizeHeight = new short[levels[index].units[u].group];

                    for (int p = 0; p < levels[index].units[u].group; p++)
                    {
                        levels[index].units[u].offsetX[p] = readShort(data[++g], data[++g]);
                        levels[index].units[u].offsetY[p] = readShort(data[++g], data[++g]);
                        levels[index].units[u].sizeWidth[p] = readShort(data[++g], data[++g]);
                        levels[index].units[u].sizeHeight[p] = readShort(data[++g], data[++g]);
                    }
                }
                else
                {
                    levels[index].units[u].group = 0;
                }

                if (levels[index].units[u].visible)
                {
                    levels[index].units[u].layer = data[++g];
                    levels[index].units[u].pointsX = new short[levels[index].units[u].layer];
                    levels[index].units[u].pointsY = new short[levels[index].units[u].layer];
                    levels[index].units[u].data = new byte[levels[index].units[u].layer];

                    for (int p = 0; p < levels[index].units[u].layer; p++)
                    {
                        levels[index].units[u].pointsX[p] = readShort(data[++g], data[++g]);
                        levels[index].units[u].pointsY[p] = readShort(data[++g], data[++g]);
                        levels[index].units[u].data[p] = remapBackward(data[++g]);
                    }
                }
                else
                {
                    levels[index].units[u].layer = 0;
                }
            }

            // g points at the group's last consumed byte. This moves it onto the next group's
            // count, which the group header read uses without advancing.
            g++;
        }
    }

    private final void readResource(String path)
    {
        try
        {
            // getResourceAsStream returns null for a missing resource. That case and any read
            // error are swallowed, leaving data null.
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

            // Other files that report zero get a 2000-byte buffer. The parsers read only as far as
            // their counts reach.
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

    private final int readInt(byte b0, byte b1, byte b2, byte b3)
    {
        // Little-endian, with & 0xFF stopping sign extension. Bytes 01 02 00 00 give 513, and a
        // top byte of 0x80 or more gives a negative int.
        return ((b0 & 0xFF) | (b1 & 0xFF) << 8 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 24) & 0xFFFFFFFF;
    }

    private final short readShort(byte b0, byte b1)
    {
        // Little-endian. Bytes 34 12 give 0x1234 = 4660, and FF FF gives -1 after the cast.
        return (short)((b0 & 0xFF | (b1 & 0xFF) << 8) & 0xFFFF);
    }
}
