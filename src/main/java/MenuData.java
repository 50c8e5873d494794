/** Menu structure for predefined menus */
public final class MenuData
{

  /** Hierarchical menu structure and scripts for predefined menus */
  public static final Object[] menuItems =
  {
    // [0] main menu
    new String[][]
    {
      {"mRight", "0", "0", "\u00cc\u00e5\u00ed\u00fe"},
      {"\u00cd\u00e0\u00e7\u00e0\u00e4", "#ljBackN*", ""},
      {"\u00cc\u00ee\u00e9 \u00e6\u00f3\u00f0\u00ed\u00e0\u00eb", "#list*", ""},
      {"\u00c4\u00ee\u00e1\u00e0\u00e2\u00e8\u00f2\u00fc \u00e7\u00e0\u00ef\u00e8\u00f1\u00fc", "#postForm*", ""},
      {"\u00c4\u00f0\u00f3\u00e3\u00e8\u00e5 \u00e6\u00f3\u00f0\u00ed\u00e0\u00eb\u00fb", "#otherForm*", ""},
      {"\u00c2\u00fb\u00f5\u00ee\u00e4 \u00e2 \u00ec\u00e5\u00ed\u00fe", "#Idea", ""},
    },
    // [1] sub-menu
    new String[][]
    {
      {"subM", "10", "4", "\u00cf\u00ee\u00eb\u00fc\u00e7\u00ee\u00e2\u00e0\u00f2\u00e5\u00eb\u00fc"},
      {"\u00c6\u00c6_11", "#w@subM:0", ""},
      {"\u00c6\u00c6_12", "#w@subM:1", ""},
      {"\u00c6\u00c6_13", "#w@subM:2", ""},
    },

  };

}
