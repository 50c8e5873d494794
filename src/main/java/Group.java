/**
 * A group of the server-side contact list (SSI item type 1).
 */
public final class Group {

    public int id;
    public String name;

    public Group(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
