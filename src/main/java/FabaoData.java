/**
 * Item definition type that adds nothing to ItemInfo.
 */
public class FabaoData
extends ItemInfo {
}
