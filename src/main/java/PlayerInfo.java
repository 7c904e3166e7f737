/**
 * Item record that adds no fields to ItemInfo.
 */
public class PlayerInfo
extends ItemInfo {
}
