/**
 * A plug-in started from a portal page (#IcqClient, #LJournal, #Mamba, #PGChat). PageEngine hands
 * it the events of the page it shows; App gives it its periodic call on every pass of the update loop.
 */
public interface EventHandler {
   String getName();

   boolean isBlocking();

   Object query(int id, Object arg);

   boolean onEvent(int id, Object arg);

   UiComponent loadPage(String name);

   void tick();
}
