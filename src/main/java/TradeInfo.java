/**
 * Extends ItemInfo with an id, HP and MP amounts and percentages, a target type, an icon, several
 * flag bytes, and seven trade kind constants numbered 0 through 6.
 */
public final class TradeInfo
extends ItemInfo {
    public static final byte tradeKind0 = 0;
    public static final byte tradeKind1 = 1;
    public static final byte tradeKind2 = 2;
    public static final byte tradeKind3 = 3;
    public static final byte tradeKind4 = 4;
    public static final byte tradeKind5 = 5;
    public static final byte tradeKind6 = 6;
    byte id;
    byte tradeFlagB;
    byte effect;
    short hpAmount;
    byte hpPercent;
    short mpAmount;
    byte mpPercent;
    byte tradeFlagF;
    byte targetType;
    byte tradeFlagH;
    byte icon;
}
