/**
 * Holds static string tables, lookup arrays, and storage for the status-name /
 * status-code mappings used throughout the client.
 */
public final class AppConstants {

    /**
     * Raw status values. Index-aligned with {@link #statusNames}.
     */
    public static final long[] statusFlags = {
            1L,
            32L,
            2L,
            256L,
            4L,
            16L,
            0xFFFFFFFFFFFFFFFFL,
            0L
    };

    /** Status name keys, aligned with {@link #statusFlags}. */
    public static final String[] statusNames = {
            "status_away",      // 0
            "status_chat",      // 1
            "status_dnd",       // 2
            "status_invisible", // 3
            "status_na",        // 4
            "status_occupied",  // 5
            "status_offline",   // 6
            "status_online"     // 7
    };

    public static final String[] titles = {
            "\u00d1\u00ea\u00f0\u00fb\u00f2\u00fc \u00ee\u00f4\u00f4\u00eb\u00e0\u00e9\u00ed \u00e3\u00f0\u00f3\u00ef\u00ef\u00f3",
            "\u00c0\u00e2\u00f2\u00ee\u00f1\u00ee\u00e5\u00e4\u00e8\u00ed\u00e5\u00ed\u00e8\u00e5",
            "\u00c7\u00e2\u00f3\u00ea\u00ee\u00e2\u00ee\u00e5 \u00ee\u00ef\u00ee\u00e2\u00e5\u00f9\u00e5\u00ed\u00e8\u00e5"
    };

    /**
     * Menu tables. The first row of each table is a header (id, two numbers
     * and a label); every further row is {@code {label, command, icon file}}.
     */
    public static final Object[] menuData = {
            new String[][]{
                    {"mRight", "0", "0", "\u00cc\u00e5\u00ed\u00fe"},
                    {"\u00cf\u00ee\u00eb\u00fc\u00e7\u00ee\u00e2\u00e0\u00f2\u00e5\u00eb\u00fc...", "wind:subM", "icq7x.png"},
                    {"\u00cd\u00e0\u00f1\u00f2\u00f0\u00ee\u00e9\u00ea\u00e8...", "#mSys", "icq6x.png"},
                    {"\u00c2\u00fb\u00f5\u00ee\u00e4 \u00e2 \u00f4\u00ee\u00ed", "#w@mSys:1", "icq7a.png"},
                    {"\u00cf\u00ee\u00e2\u00f2\u00ee\u00f0 \u00eb\u00ee\u00e3\u00e8\u00ed\u00e0", "#reset", ""}
            },
            new String[][]{
                    {"subM", "10", "4", "\u00cf\u00ee\u00eb\u00fc\u00e7\u00ee\u00e2\u00e0\u00f2\u00e5\u00eb\u00fc"},
                    {"\u00cb\u00ee\u00e3 \u00f7\u00e0\u00f2\u00e0", "#w@subM:0", "icq5a.png"},
                    {"\u00cd\u00e0\u00ef\u00e8\u00f1\u00e0\u00f2\u00fc", "#w@subM:1", "icq0x.png"},
                    {"\u00c8\u00ed\u00f4\u00ee\u00f0\u00ec\u00e0\u00f6\u00e8\u00ff", "#w@subM:2", "icq4b.png"}
            }
    };

    /**
     * Stored as bytes, so any value added here must stay within -128..127.
     */
    public static final byte[] levelCodes = {10, 5, 8};

    /**
     * Holds 23 strings. Four of them occur twice: the 11th and 19th, the 12th and 20th, the 13th
     * and 21st, and the 15th and 23rd. A label alone therefore does not tell which position it
     * came from.
     */
    public static final String[] labels = {
            "\u00cd\u00e8\u00ea",
            "\u00c8\u00ec\u00ff",
            "\u00cf\u00ee\u00eb",
            "\u00c2\u00ee\u00e7\u00f0\u00e0\u00f1\u00f2",
            "\u00cf\u00ee\u00f7\u00f2\u00ee\u00e2\u00fb\u00e9 \u00e0\u00e4\u00f0\u00e5\u00f1",
            "\u00c4\u00e5\u00ed\u00fc \u00f0\u00ee\u00e6\u00e4\u00e5\u00ed\u00e8\u00ff",
            "\u00cc\u00ee\u00e1\u00e8\u00eb\u00fc\u00ed\u00fb\u00e9 \u00f2\u00e5\u00eb\u00e5\u00f4\u00ee\u00ed",
            "\u00c4\u00ee\u00ec\u00e0\u00f8\u00ed\u00ff\u00ff \u00f1\u00f2\u00f0\u00e0\u00ed\u00e8\u00f6\u00e0",
            "\u00cf\u00f0\u00e8\u00ec\u00e5\u00f7\u00e0\u00ed\u00e8\u00ff",
            "\u00c8\u00ed\u00f2\u00e5\u00f0\u00e5\u00f1\u00fb",
            "\u00c3\u00ee\u00f0\u00ee\u00e4",
            "\u00ce\u00e1\u00eb\u00e0\u00f1\u00f2\u00fc",
            "\u00c0\u00e4\u00f0\u00e5\u00f1",
            "\u00c4\u00ee\u00ec\u00e0\u00f8\u00ed\u00e8\u00e9 \u00f2\u00e5\u00eb\u00e5\u00f4\u00ee\u00ed",
            "\u00d4\u00e0\u00ea\u00f1",
            "\u00cc\u00e5\u00f1\u00f2\u00ee \u00f0\u00e0\u00e1\u00ee\u00f2\u00fb",
            "\u00ce\u00f2\u00e4\u00e5\u00eb",
            "\u00c4\u00ee\u00eb\u00e6\u00ed\u00ee\u00f1\u00f2\u00fc",
            "\u00c3\u00ee\u00f0\u00ee\u00e4",
            "\u00ce\u00e1\u00eb\u00e0\u00f1\u00f2\u00fc",
            "\u00c0\u00e4\u00f0\u00e5\u00f1",
            "\u00d2\u00e5\u00eb\u00e5\u00f4\u00ee\u00ed",
            "\u00d4\u00e0\u00ea\u00f1"
    };

    /**
     * Contains each number from 1 to 23 exactly once, so it is a one-based ordering of 23
     * positions, the same count as labels. Used as a zero-based index, each value needs one
     * subtracted. For example, the third entry, 11, would select index 10.
     */
    public static final int[] sortOrder = {1, 2, 11, 10, 3, 13, 9, 12, 22, 23, 4, 5, 8, 6, 7, 19, 20, 21, 14, 15, 18, 16, 17};

    /** Mode flags. Index 0 makes the packet reader wait for available data, index 2 selects how the socket is opened. */
    public static byte[] flags = new byte[3];

    static {
        // These are local to the static block, so they are not reachable from outside it. The
        // first and third entries repeat the first and third row labels of the subM menu table.
        String[] itemLabels = {"\u00cb\u00ee\u00e3 \u00f7\u00e0\u00f2\u00e0",
                "\u00cf\u00ee\u00f1\u00eb\u00e0\u00f2\u00fc \u00f1\u00ee\u00ee\u00e1\u00f9\u00e5\u00ed\u00e8\u00e5",
                "\u00c8\u00ed\u00f4\u00ee\u00f0\u00ec\u00e0\u00f6\u00e8\u00ff"};
        // Aligned by position with itemLabels, and in the same order as the icon files of the
        // three subM menu rows.
        String[] itemIcons = {"icq5a.png", "icq0x.png", "icq4b.png"};
        // A new byte array already starts at zero, so these writes keep the defaults. With index 0
        // at zero, PacketConnection.run reads headers straight away instead of polling available()
        // every 250 ms.
        AppConstants.flags[0] = 0;
        AppConstants.flags[1] = 0;
        // Zero makes PacketConnection.connect call openSocket. With the value 1, nothing is
        // opened, so the null checks there report failure through IcqClient.checkError(63).
        AppConstants.flags[2] = 0;
    }
}
