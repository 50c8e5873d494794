/** Set when the start page could not be fetched: from then on pages are served from the cache only. */
public final class ErrorFlag {
   public static boolean failed = false;
}
