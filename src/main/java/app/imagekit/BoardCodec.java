package app.imagekit;

/**
 * Board save/restore encoding: the parsed board, size, mark and bomb fields
 * plus the String helpers used to build and parse saved entries.
 */
public final class BoardCodec {
    /**
     * Static and shared by every instance, so the most recently constructed codec sets the size
     * that gridToString and parseGrid use.
     */
    private static int gridRows = -1;
    private static int gridCols = -1;
    public int cellRow;
    public int cellCol;
    public int cellValue;
    public int extra;
    public int level;
    public int[][] grid;
    private int pieceCount;
    public int sizeX;
    public int sizeY;
    public int markRow;
    public int markCol;
    public int[] bombRows;
    public int[] bombCols;
    public int bombCount;

    public BoardCodec(int rows, int cols) {
        this.extra = -1;
        this.level = 0;
        this.pieceCount = 0;
        this.grid = new int[rows + 2][cols + 2];
        BoardCodec.gridRows = rows;
        BoardCodec.gridCols = cols;
    }

    /**
     * Encode the whole 2D grid as "v1,v2,..." */
    public static String gridToString(int[][] grid) {
        // Playable cells only, row-major, each followed by a comma; for example a 2x2 board gives
        // "1,0,3,2,".
        String result = "";
        for (int r = 1; r < BoardCodec.gridRows + 1; ++r) {
            for (int c = 1; c < BoardCodec.gridCols + 1; ++c) {
                result = result + grid[r][c] + ",";
            }
        }
        return result;
    }

    /**
     * Append ",row,col," to the previous string. */
    public static String appendCoords(String previous, int row, int col) {
        // For example ("a", 2, 3) gives "a,2,3,".
        return previous + new StringBuffer().append(",").append(row).append(",").append(col).append(",").toString();
    }

    /**
     * Parse a grid cell key of form "row,col,value,". */
    public final void parseCoords(String grid) {
        // The value must also end with a comma, otherwise indexOf returns -1 and substring throws.
        this.cellRow = Integer.parseInt(grid.substring(0, grid.indexOf(",")));
        final String temp = grid.substring(grid.indexOf(",") + 1, grid.length());
        this.cellCol = Integer.parseInt(temp.substring(0, temp.indexOf(",")));
        final String rest = temp.substring(temp.indexOf(",") + 1, temp.length());
        this.cellValue = Integer.parseInt(rest.substring(0, rest.indexOf(",")));
    }

    /**
     * Encode a single int as its decimal string. */
    public static String intToString(int value) {
        return new StringBuffer().append(value).toString();
    }

    /**
     * Decode a single value field "value". */
    public final void parseExtra(String value) {
        this.extra = Integer.parseInt(value);
    }

    /**
     * Encode a record as "&lt;prefix&gt;&lt;payload&gt;;"
     * where the prefix is chosen from {@code type}:
     * <ul>
     *   <li>0 → "f."</li>
     *   <li>1 → "d."</li>
     *   <li>2 → "p."</li>
     *   <li>3 → "b."</li>
     *   <li>4 → "v."</li>
     *   <li>5 → "m."</li>
     *   <li>8 → "vl."</li>
     *   <li>9 → "t."</li>
     *   <li>10 → "s."</li>
     *   <li>11 → "pc."</li>
     *   <li>12 → "rp."</li>
     *   <li>13 → "rpc."</li>
     *   <li>14 → "cs."</li>
     *   <li>15 → "re."</li>
     *   <li>16 → "cl."</li>
     *   <li>17 → "w."</li>
     *   <li>18 → "pass."</li>
     * </ul>
     * Any other type yields the payload with an empty prefix. */
    public static String buildTypedEntry(String previous, String payload, int type) {
        // Every record ends with ";", which is the separator splitEntries cuts on. Types 6 and 7
        // have no prefix.
        switch (type) {
            case 0: {
                previous += "f.";
                break;
            }
            case 1: {
                previous += "d.";
                break;
            }
            case 2: {
                previous += "p.";
                break;
            }
            case 3: {
        		 previous += "b.";
                break;
            }
            case 4: {
            	previous += "v.";
                break;
            }
            case 5: {
               previous += "m.";
               break;
           }
            case 8: {
            	previous += "vl.";
                break;
            }
            case 9: {
                previous += "t.";
                break;
            }
            case 10: {
                previous += "s.";
                break;
            }
            case 11: {
                previous += "pc.";
                break;
            }
            case 12: {
                previous += "rp.";
                break;
            }
            case 13: {
               previous += "rpc.";
               break;
           }
            case 14: {
            	previous += "cs.";
                break;
            }
            case 15: {
              previous += "re.";
              break;
           }
            case 16: {
            	previous += "cl.";
                break;
            }
            case 17: {
                previous += "w.";
                break;
           }
            case 18: {
               previous += "pass.";
               break;
            }
        }
        return previous + payload + ";";
    }

    /**
     * Encode a coordinate pair as "a,b". */
    public static String pairToString(int firstRow, int firstCol) {
        return new StringBuffer().append(firstRow).append(",").append(firstCol).toString();
    }

    /**
     * Encode a bomb set as "count-row/col,row/col,". */
    public static String bombsToString(int count, int[] rows, int[] cols) {
        String result = new StringBuffer().append(count).append("-").toString();
        for (int i = 0; i < count; ++i) {
            result = result + rows[i] + "/" + cols[i] + ",";
        }
        return result;
    }

    /**
     * Key a (row, col) pair as "row,col". */
    public static String intPairKey(int firstCoord, int secondCoord) {
        return new StringBuffer().append(firstCoord).append(",").append(secondCoord).toString();
    }

    /**
     * Key an integer as its decimal string. */
    public static String intToKey(int value) {
        return new StringBuffer().append(value).toString();
    }

    /**
     * Parse a single level field "level". */
    public final void parseLevel(String levelValue) {
        this.level = Integer.parseInt(levelValue);
    }

    /**
     * Parse a serialized grid "v1,v2,..." into the grid cells row by row. */
    public final void parseGrid(String gridStr) {
        int cellIndex = 0;
        // Each value needs a trailing comma. Parsing stops once one character or fewer is left.
        while (gridStr.length() > 1) {
            int end = gridStr.indexOf(",");
            // Row-major placement past the border, for example index 7 with 5 columns goes to
            // grid[2][3].
            this.grid[cellIndex / BoardCodec.gridCols + 1][cellIndex % BoardCodec.gridCols + 1] = Integer.parseInt(gridStr.substring(0, end));
            gridStr = gridStr.substring(gridStr.indexOf(",") + 1, gridStr.length());
            ++cellIndex;
        }
    }

    /**
     * Parse a "width,height" size field. */
    public final void parseSize(String sizeStr) {
        // For example "4,6" gives sizeX 4 and sizeY 6.
        int end = sizeStr.indexOf(",");
        this.sizeX = Integer.parseInt(sizeStr.substring(0, end));
        this.sizeY = Integer.parseInt(sizeStr.substring(end + 1, sizeStr.length()));
    }

    /**
     * Decode the bomb set "count-row/col,row/col,". */
    public final void parseBombs(String bombStr) {
        // For example "2-1/3,4/5," gives rows {1, 4} and cols {3, 5}. More pairs than the count
        // throws ArrayIndexOutOfBoundsException.
        this.bombCount = Integer.parseInt(bombStr.substring(0, bombStr.indexOf("-")));
        String remaining = bombStr.substring(bombStr.indexOf("-") + 1);
        this.bombRows = new int[this.bombCount];
        this.bombCols = new int[this.bombCount];
        for (int i = 0; remaining.length() > 1; ++i) {
            int end = remaining.indexOf("/");
            this.bombRows[i] = Integer.parseInt(remaining.substring(0, end));
            System.out.println(this.bombRows[i] + "=bombrow");
            remaining = remaining.substring(remaining.indexOf("/") + 1, remaining.length());
            System.out.println(remaining + "=s");
            this.bombCols[i] = Integer.parseInt(remaining.substring(0, remaining.indexOf(",")));
            System.out.println(this.bombCols[i] + "=bombcol");
            System.out.println(remaining + "=s");
            remaining = remaining.substring(remaining.indexOf(",") + 1, remaining.length());
        }
    }

    /**
     * Parse the mark field "row,col". */
    public final void parseMark(String markStr, int value) {
        int end = markStr.indexOf(",");
        // For example "3,7" gives markRow 3 and markCol 7.
        this.markRow = Integer.parseInt(markStr.substring(0, end));
        this.markCol = Integer.parseInt(markStr.substring(end + 1, markStr.length()));
    }

    /**
     * Split ";"-terminated entries into the entry array. */
    public final String[] splitEntries(String original) {
        // For example "f.x;d.y;" gives {"f.x", "d.y"}. Text after the last ';' is dropped.
        int count = 0;
        for (int i = 0; i < original.length(); ++i) {
            if (original.charAt(i) == ';') {
                ++count;
            }
        }
        final String[] entries = new String[count];
        for (int i = 0; i < count; ++i) {
            entries[i] = original.substring(0, original.indexOf(";"));
            original = original.substring(original.indexOf(';') + 1);
        }
        return entries;
    }
}
