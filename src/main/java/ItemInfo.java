/**
 * Base record for a name, description, price, kind and stack limit, extended by the other info
 * classes.
 */
public class ItemInfo {
    String name;
    String description;
    short price;
    byte kind;
    byte maxStack;
}
