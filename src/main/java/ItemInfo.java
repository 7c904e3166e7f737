public class ItemInfo {
    String nameA;
    String nameB;
    short valueA;
    byte kindA;
    byte kindB;
}
