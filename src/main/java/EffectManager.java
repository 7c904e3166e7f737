/*
 * Keeps two static lists of running visual effects, each entry an int array, and draws and
 * advances them once per call. For each active entry, updateEffects decodes the current frame from
 * the packed per-type motion banks in GameData with getMotionValue, queues the sprite in
 * SpritePool, and counts down a frame timer before stepping, looping or dropping the entry. Each
 * pending entry is drawn from a cell table, moved by a fixed step that computeStep can derive, and
 * removed after a set number of updates. The constructor must run before any update, since
 * updateEffects looks up sprites through owner.
 */
import java.util.Vector;

public final class EffectManager {
    /**
     * Static and set by each constructor call, so the most recently built instance's GameMain is
     * the one all static methods use.
     */
    static GameMain owner;
    public static final byte motionKind0 = 0;
    public static final byte motionKind1 = 1;
    public static final byte motionKind2 = 2;
    public static final byte motionKind3 = 3;
    public static final byte motionKind4 = 4;
    public static final byte motionKind5 = 5;
    public static final byte motionKind6 = 6;
    public static final byte motionKind7 = 7;
    public static final byte motionKind8 = 8;
    public static final byte actionKind0 = 0;
    public static final byte actionKind1 = 1;
    public static final byte actionKind2 = 2;
    public static final byte actionKind3 = 3;
    public static final byte actionKind4 = 4;
    public static final byte actionKind5 = 5;
    public static final byte actionKind6 = 6;
    public static final byte actionKind7 = 7;
    public static final byte actionKind8 = 8;
    public static final byte actionKind9 = 9;
    public static final byte actionKind10 = 10;
    public static final byte actionKind11 = 11;
    public static final byte actionKind12 = 12;
    public static final byte actionKind13 = 13;
    public static final byte actionKind14 = 14;
    public static final byte actionKind15 = 15;
    public static final byte actionKind16 = 16;
    public static final byte actionKind17 = 17;
    public static final byte actionKind18 = 18;
    public static final byte actionKind19 = 19;
    public static final byte actionKind20 = 20;
    public static final byte actionKind21 = 21;
    public static final byte actionKind22 = 22;
    public static final byte actionKind23 = 23;
    public static final byte actionKind24 = 24;
    public static final byte actionKind25 = 25;
    public static final byte actionKind26 = 26;
    public static final byte actionKind27 = 27;
    public static final byte actionKind28 = 28;
    public static final byte actionKind29 = 29;
    public static final byte actionKind30 = 30;
    public static final byte actionKind31 = 31;
    public static final byte actionKind32 = 32;
    public static final byte actionKind33 = 33;
    public static final byte actionKind34 = 34;
    public static final byte actionKind35 = 35;
    public static final byte actionKind36 = 36;
    public static final byte actionKind37 = 37;
    public static final byte actionKind38 = 38;
    public static final byte actionKind39 = 39;
    public static final byte actionKind40 = 40;
    public static final byte actionKind42 = 42;
    public static final byte actionKind43 = 43;
    public static final byte actionKind44 = 44;
    public static final byte actionKind45 = 45;
    public static final byte actionKind46 = 46;
    public static final byte actionKind47 = 47;
    public static final byte actionKind48 = 48;
    public static final byte actionKind49 = 49;
    public static final byte actionKind50 = 50;
    public static final byte actionKind51 = 51;
    public static final byte actionKind52 = 52;
    public static final byte actionKind53 = 53;
    public static final byte actionKind54 = 54;
    public static final byte actionKind55 = 55;
    public static final byte actionKind56 = 56;
    public static final byte actionKind57 = 57;
    public static final byte actionKind58 = 58;
    public static final byte actionKind59 = 59;
    public static final byte actionKind60 = 60;
    public static final byte actionKind61 = 61;
    public static final byte actionKind62 = 62;
    public static final byte actionKind63 = 63;
    public static final byte actionKind64 = 64;
    public static final byte actionKind65 = 65;
    public static final byte actionKind66 = 66;
    public static final byte actionKind67 = 67;
    public static final byte actionKind68 = 68;
    public static final byte actionKind69 = 69;
    public static final byte actionKind70 = 70;
    public static final byte actionKind71 = 71;
    public static final byte actionKind72 = 72;
    public static final byte actionKind73 = 73;
    public static final byte actionKind74 = 74;
    public static final byte actionKind75 = 75;
    public static final byte stepKind0 = 0;
    public static final byte stepKind1 = 1;
    public static final byte stepKind2 = 2;
    public static final byte stepKind3 = 3;
    public static final byte stepKind4 = 4;
    public static final byte stepKind5 = 5;
    public static final byte stepKind6 = 6;
    /**
     * Shared, mutable list of int[9] entries in the layout noted at addEffectWithRepeat; the
     * update loops remove entries while walking it by index.
     */
    public static Vector activeEffects = new Vector();
    static Vector pendingEffects = new Vector();
    /**
     * A pending effect is removed once its frame counter, incremented each update, exceeds this
     * value, so one starting at frame 0 is drawn nine times.
     */
    static final int maxFrames = 8;

    public EffectManager(GameMain gameMain) {
        owner = gameMain;
    }

    // fields 3..6 are signed 10-bit values packed into bytes 2..6
    static int getMotionValue(byte[] data, int field) {
        // Field 0 is the top six bits of byte 0 (0..63), field 1 is its low two bits (0..3), and
        // field 2 is byte 1 as a signed Java byte.
        switch (field) {
            case 0: {
                return data[0] >> 2 & 0x3F;
            }
            case 1: {
                return data[0] & 3;
            }
            case 2: {
                return data[1];
            }
            case 3: 
            case 4: 
            case 5: 
            case 6: {
                // Bytes 2..6 are joined into a 40-bit value in a long, because 40 bits do not fit
                // in an int; field 3 is the highest ten bits (shift 30) and field 6 the lowest
                // (shift 0).
                int packed = (int)(((long)SpritePool.unsignedByte(data[2]) << 32 | (long)SpritePool.unsignedByte(data[3]) << 24 | (long)SpritePool.unsignedByte(data[4]) << 16 | (long)SpritePool.unsignedByte(data[5]) << 8 | (long)SpritePool.unsignedByte(data[6])) >> 30 - (field - 3) * 10 & 0x3FFL);
                // Bit 9 is a sign flag over a 9-bit magnitude, not two's complement, so values run
                // from -511 to 511; for example 0x205 gives -5 and 0x005 gives 5.
                return (packed & 0x200) == 0 ? packed & 0x1FF : -(packed & 0x1FF);
            }
        }
        // Any field index outside 0..6 reaches here and yields Integer.MAX_VALUE.
        System.out.println("getMotionValue error!");
        return Integer.MAX_VALUE;
    }

    public static void updateEffects() {
        // After a removal, i is stepped back so the entry that shifts into slot i is not skipped.
        for (int i = 0; i < activeEffects.size(); ++i) {
            byte layerBonus;
            int[] effect = (int[])activeEffects.elementAt(i);
            byte type = (byte)effect[3];
            // The sprite is found by name, so an effect of type 12 looks up "eft12".
            short spriteId = owner.findImageIndex(new StringBuffer().append("eft").append(effect[3]).toString());
            // some effects reuse the sprite of another one
            if (spriteId == 85) {
                spriteId = 158;
            }
            if (spriteId == 91) {
                spriteId = 89;
            }
            if (spriteId == 92) {
                spriteId = 90;
            }
            if (spriteId == 97 || spriteId == 98) {
                spriteId = 96;
            }
            if (spriteId == 100) {
                spriteId = 157;
            }
            if (spriteId == 107) {
                spriteId = 139;
            }
            if (spriteId == 110) {
                spriteId = 109;
            }
            if (spriteId == 116) {
                spriteId = 115;
            }
            if (spriteId == 132 || spriteId == 133) {
                spriteId = 131;
            }
            if (spriteId == 154 || spriteId == 155) {
                spriteId = 153;
            }
            if (spriteId == 156) {
                spriteId = 143;
            }
            // A type with no matching image is dropped without drawing.
            if (spriteId == -1) {
                activeEffects.removeElementAt(i);
                --i;
                continue;
            }
            int layer = effect[5];
            // The current frame row is effectBanks[type][0][effect[2]]; field 0 selects the cell
            // or frame index and field 1 the flip bits.
            byte imageIndex = (byte)EffectManager.getMotionValue(GameData.effectBanks[type][0][effect[2]], 0);
            byte flipMode = (byte)EffectManager.getMotionValue(GameData.effectBanks[type][0][effect[2]], 1);
            // A flip flag of 1 in the entry toggles the low flip bit the frame itself specifies.
            flipMode = effect[4] == 1 ? (byte)(flipMode ^ 1) : flipMode;
            // Offsets are negated; field 3 applies when the entry is unflipped and field 4 when it
            // is flipped, while field 5 is the vertical offset.
            short offsetX = (short)(EffectManager.getMotionValue(GameData.effectBanks[type][0][effect[2]], 3) * -1);
            short mirroredOffsetX = (short)(EffectManager.getMotionValue(GameData.effectBanks[type][0][effect[2]], 4) * -1);
            short offsetY = (short)(EffectManager.getMotionValue(GameData.effectBanks[type][0][effect[2]], 5) * -1);
            // Without a cell table the whole image is drawn; with cells but no frame table one
            // cell is drawn; with both, the composed frame imageIndex is drawn.
            if (GameData.effectCells[type] == null) {
                SpritePool.addImage(spriteId, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, 36, flipMode, layer + 40);
            } else if (GameData.effectFrames[type] == null) {
                SpritePool.addImageBytes(spriteId, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, GameData.effectCells[type][imageIndex], 36, flipMode, layer + 40);
            } else {
                layerBonus = 0;
                // Effects drawn with sprite 131, which 132 and 133 are remapped to above, sit 50
                // layers higher.
                if (spriteId == 131 || spriteId == 132 || spriteId == 133) {
                    layerBonus = 50;
                }
                SpritePool.addFramesBytes(spriteId, GameData.effectFrames[type], GameData.effectCells[type], effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, imageIndex, flipMode != 0, layer + 40 + layerBonus);
            }
            // A timer at zero or below loads the frame's duration from field 2. New entries start
            // with a timer of 1, so frame 0 shows for one update and each later frame for its own
            // duration, with at least one update each.
            if (effect[6] <= 0) {
                effect[6] = EffectManager.getMotionValue(GameData.effectBanks[type][0][effect[2]], 2);
            }
            // advance the frame; a repeat count of -1 loops forever
            if (--effect[6] <= 0 && ++effect[2] >= GameData.effectBanks[type][0].length) {
                if (effect[7] == -1) {
                    effect[2] = 0;
                    continue;
                }
                // Without looping, the repeat count drops on each wrap, so a count of 2 plays the
                // sequence twice and then removes the entry.
                if (--effect[7] == 0) {
                    activeEffects.removeElementAt(i);
                    --i;
                    continue;
                }
                effect[2] = 0;
                continue;
            }
        }
    }

    public static void removeEffectsByOwner(int ownerId) {
        // Walks backwards so removals never shift an entry that has not yet been checked. Effects
        // added through addEffect carry owner -1, so passing -1 removes all of them.
        for (int i = activeEffects.size() - 1; i >= 0; --i) {
            int[] effect = (int[])activeEffects.elementAt(i);
            if (effect[8] != ownerId) continue;
            activeEffects.removeElementAt(i);
        }
    }

    public static void addEffect(int x, int y, int type, int flip, int layer) {
        // Plays the sequence once, with no owner id.
        EffectManager.addEffectWithRepeat(x, y, type, flip, layer, 1, -1);
    }

    // entry: x, y, frame, type, flip, layer, frame timer, repeats, owner id
    public static void addEffectWithRepeat(int x, int y, int type, int flip, int layer, int repeat, int ownerId) {
        // Frame index starts at 0 and the frame timer at 1.
        activeEffects.addElement(new int[]{x, y, 0, type, flip, layer, 1, repeat, ownerId});
    }

    public static int[] computeStep(int fromX, int fromY, int toX, int toY, int steps) {
        // Each result is (to - from) / steps with integer division truncating toward zero; from 10
        // to 0 in 3 steps gives -10 / 3 = -3. A steps value of 0 throws ArithmeticException.
        fromX = -(fromX - toX) / steps;
        fromY = -(fromY - toY) / steps;
        return new int[]{fromX, fromY};
    }

    // entry: sprite id, x, y, dx, dy, frame, facing, layer, type
    public static void addPendingEffect(int spriteId, int x, int y, int dx, int dy, int frame, int facing, int layer, int type) {
        pendingEffects.addElement(new int[]{spriteId, x, y, dx, dy, frame, facing, layer, type});
    }

    public static void updatePendingEffects() {
        for (int i = 0; i < pendingEffects.size(); ++i) {
            int[] effect = (int[])pendingEffects.elementAt(i);
            int x = effect[1];
            int y = effect[2];
            int frame = effect[5];
            int facing = effect[6];
            int layer = effect[7];
            short spriteId = (short)effect[0];
            int type = effect[8];
            // Only four cells cycle, chosen by frame % 4; facing 1 draws with flip 0 and any other
            // facing with flip 1.
            SpritePool.addImageBytes(spriteId, x, y, GameData.effectCells[type][frame % 4], 20, facing == 1 ? (byte)0 : (byte)1, layer);
            if (spriteId == 127) {
                // Each update of sprite 127 also starts a one-shot active effect of type 36, 55
                // pixels below the current position.
                EffectManager.addEffect(x, y + 32 + 23, 36, facing, layer);
            }
            // The step is applied after drawing, so the first draw is at the starting position.
            effect[1] += effect[3];
            effect[2] += effect[4];
            if (++effect[5] <= maxFrames) continue;
            pendingEffects.removeElementAt(i);
            --i;
        }
    }
}
