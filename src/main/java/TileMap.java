/*
 * Reads tile maps from binary resource files and answers tile lookups on them. All three loaders
 * parse the same header with DataInputStream: version, width, height, layer count, string count
 * and one more byte, then a short from version 4 on, four bytes from version 5 on, and the strings
 * themselves. loadMap allocates tiles and fills each layer densely or as run-coded rows. loadLayer
 * copies a further file's cells into the existing tiles at an offset, and loadLevelIndex scans the
 * numbered level files and records their header bytes in shared tables. getTile and setTile read
 * every row as run-coded, which also matches dense rows whose values are below 0x80.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class TileMap extends AppHost {
    public byte[][][] tiles;
    public short tileWidth;
    public short tileHeight;
    
    /**
     * Requires loadMap to have allocated tiles with enough layers and wide enough rows: file layer
     * i is written to tiles[i] from row startY and column startX. Every layer is read as width
     * times height dense bytes; for example, a 4x2 file placed at (10,3) fills columns 10 to 13 of
     * rows 3 and 4.
     */
    public final void loadLayer(int startX, int startY, String path) throws Exception {
        final InputStream input;
        if ((input = getClass().getResourceAsStream(path)) == null) {
            throw new Exception(path);
        }
        
        final DataInputStream stream;
        short version = (stream = new DataInputStream(input)).readShort();
        short width = stream.readShort();
        short height = stream.readShort();
        short layerCount = stream.readShort();
        byte stringCount = stream.readByte();
        stream.readByte();
        
        if (version >= 4) {
            stream.readShort();
        }
        
        if (version >= 5) {
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
        }
        
        for (int i = 0; i < stringCount; i++) {
            stream.readUTF();
        }
        
        for (int i = 0; i < layerCount; i++) {
            // Version 7 layers carry a byte and a flag, older ones a short; both are skipped here.
            if (version >= 7) {
                stream.readByte();
                stream.readBoolean();
            } else {
                stream.readShort();
            }
            
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < width; k++) {
                    byte tileValue = stream.readByte();
                    this.tiles[i][startY + j][startX + k] = tileValue;
                }
            }
        }
        
        stream.close();
    }
    
    /**
     * Probes /L_0.ctm up to tileSetCount-1, skipping missing numbers, and packs each file found
     * into the next entry of the shared tables; only the header is read.
     */
    public final void loadLevelIndex() throws Exception {
        int tileCount = 0;
        int[] slotCounts = new int[10];
        
        // Declared outside the loop, so a file below version 5 reuses the group and slot of the
        // previous file found.
        byte tileGroup = 0;
        byte tileSlot = 0;
        
        for (int i = 0; i < tileSetCount; i++) {
            String path = new StringBuffer().append("/L_").append(i).append(".ctm").toString();
            
            InputStream inputStream;
            if ((inputStream = this.getClass().getResourceAsStream(path)) != null) {
                // levelIds maps each packed entry back to its file number; for example, if
                // only L_0 and L_2 exist, entry 1 holds 2.
                levelIds[tileCount] = (byte) i;
                
                DataInputStream dataInputStream;
                short version = (dataInputStream = new DataInputStream(inputStream)).readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readByte();
                dataInputStream.readByte();
                
                if (version >= 4) {
                    dataInputStream.readShort();
                }
                
                if (version >= 5) {
                    tileGroup = dataInputStream.readByte();
                    stageTypes[tileCount] = dataInputStream.readByte();
                    tileSlot = dataInputStream.readByte();
                    dataInputStream.readByte();
                }
                
                dataInputStream.close();
                // Only groups 0 to 3 are stored; any other value leaves the stageThemes entry as
                // it was.
                for (int j = 0; j < 4; j++) {
                    if (tileGroup == j) {
                        stageThemes[tileCount] = (byte) tileGroup;
                    }
                }
                
                // For slots 0 to 9, the suffix is the running count within that slot: the first
                // file in slot 2 gets 1, the second gets 2. Any other slot value records nothing.
                for (int j = 0; j < 10; j++) {
                    if (tileSlot == j) {
                        nameIndex[tileCount] = (byte) tileSlot;
                        slotCounts[j]++;
                        suffixes[tileCount] = (byte) slotCounts[j];
                    }
                }
                tileCount++;
            }
        }
        
        // Each limit is the file count of a pair of slots; slots 6 to 9 are counted but feed no
        // limit.
        stageLimits[0] = slotCounts[0] + slotCounts[1];
        stageLimits[1] = slotCounts[2] + slotCounts[3];
        stageLimits[2] = slotCounts[4] + slotCounts[5];
        stageCount = (byte) tileCount;
    }
    
    /**
     * Replaces tiles with the file's layers and takes tileWidth and tileHeight from its header.
     */
    public final void loadMap(String path) throws Exception {
        InputStream inputStream;
        if ((inputStream = this.getClass().getResourceAsStream(path)) == null) {
            throw new Exception(path);
        }
        
        DataInputStream dataInputStream;
        short version = (dataInputStream = new DataInputStream(inputStream)).readShort();
        tileWidth = dataInputStream.readShort();
        tileHeight = dataInputStream.readShort();

        short layerCount = dataInputStream.readShort();
        byte stringCount = dataInputStream.readByte();
        dataInputStream.readByte();
        
        if (version >= 4) {
            dataInputStream.readShort();
        }
        
        if (version >= 5) {
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
        }
        
        tiles = new byte[layerCount][][];
        for (int i = 0; i < stringCount; i++) {
            dataInputStream.readUTF();
        }
        
        for (int i = 0; i < layerCount; i++) {
            boolean sparse;
            if (version >= 7) {
                dataInputStream.readByte();
                sparse = dataInputStream.readBoolean();
            } else {
                dataInputStream.readShort();
                sparse = false;
            }
            
            // A sparse row begins with its entry count and then holds that many run-coded bytes,
            // so rows may differ in length.
            if (sparse) {
                tiles[i] = new byte[tileHeight][];
                
                for (int j = 0; j < tileHeight; j++) {
                    short rowLength = dataInputStream.readShort();
                    tiles[i][j] = new byte[rowLength];
                    for (int k = 0; k < rowLength; k++) {
                        tiles[i][j][k] = dataInputStream.readByte();
                    }
                }
            } else {
                tiles[i] = new byte[tileHeight][tileWidth];
                for (int j = 0; j < tileHeight; j++) {
                    for (int k = 0; k < tileWidth; k++) {
                        byte tileValue = dataInputStream.readByte();
                        tiles[i][j][k] = tileValue;
                    }
                }
            }
        }
        
        dataInputStream.close();
    }
    
    // Row entries with the high bit set skip (entry & 0x7F) empty columns.
    public final int getTile(int layer, int col, int row) {
        if (layer >= tiles.length) {
            return 0;
        }
        
        byte[] runs = tiles[layer][row];
        int pos = 0;
        
        // Each plain entry occupies the column at pos. For example, the row {0x82, 5, 0x81, 7}
        // gives 0 at columns 0 and 1, 5 at column 2, 0 at column 3 and 7 at column 4. Columns past
        // the row's end also give 0, as does a layer index past the end, but a row outside the
        // layer throws.
        for (int i = 0; i < runs.length; i++) {
            byte entry;
            if (((entry = runs[i]) & 0x80) != 0) {
                pos += entry & 0x7F;
                if (col < pos) {
                    return 0;
                }
            } else {
                if (col == pos) {
                    return entry;
                }
                pos++;
            }
        }
        
        return 0;
    }
    
    /**
     * Overwrites only a column that already has a plain entry; columns inside a skip or past the
     * row's end are left unchanged. The value is masked to 7 bits so it cannot become a skip; for
     * example, 0x85 is stored as 5.
     */
    public final void setTile(byte layer, int col, int row, byte value) {
        if (layer >= tiles.length) {
            return;
        }
        
        byte[] runs = tiles[layer][row];
        int pos = 0;
        
        for (int i = 0; i < runs.length; i++) {
            byte entry;
            if (((entry = runs[i]) & 0x80) != 0) {
                pos += entry & 0x7F;
            } else {
                if (col == pos) {
                    runs[i] = (byte) (value & 0x7F);
                    return;
                }
                pos++;
            }
        }
    }
}
