/**
 * Item record that adds a public amount field.
 */
public class NpcInfo
extends ItemInfo {
    public int amount;
}
