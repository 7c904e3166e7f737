
/**
 * Runs scripted walkthroughs of game menus and scenes. startStage prepares the screen or scene for
 * one of eleven stages and loads that stage's step table. drawOverlay is called once per frame; it
 * advances the script through updateStep and then draws the script's overlays. Each step is a
 * short array whose first entry is an opcode. A step sets stepDelay, which either counts frames
 * down or, for a text bubble, waits until the player dismisses the bubble through onKeyEvent. Key
 * steps feed presses straight into the game canvas, so the real menus react to them. All state is
 * static and shared by these methods.
 */
public final class Tutorial {

    static final byte SOFT_KEY_RIGHT = 2;
    /**
     * Index in textChars of the first character on the bubble's current page. When the player
     * advances past a full page it moves forward by exactly 26.
     */
    static int pageStart;
    /**
     * Number of characters revealed so far, counted from the start of the message rather than the
     * page. It never exceeds pageStart + 26 or the message length.
     */
    static int shownChars;
    /**
     * Set by onKeyEvent and consumed on the next drawTextBox call. That call only happens while a
     * bubble is open, which is also the only time the flag can be set.
     */
    static boolean advanceRequested;
    // Script opcodes: the first entry of every script step.
    static final byte OP_SHOW_HINT = 0;
    /**
     * Step layout is {1, message index, alignment}. It opens a bubble showing MESSAGES[index],
     * with alignment stored in textAlign.
     */
    static final byte OP_SHOW_BUBBLE = 1;
    /**
     * Step layout is {2, key index}. The index, 0 to 6, picks a code from the table in updateStep;
     * a press and a release are both sent in the same frame, and then the step waits two frames.
     */
    static final byte OP_SIMULATE_KEY = 2;
    /**
     * Step layout is {3, x, y, width, height}. It sets an outline box in view-relative
     * coordinates, which drawOverlay blinks until a later OP_PANEL step replaces it.
     */
    static final byte OP_PANEL = 3;
    /**
     * Step layout is {4, x, y}. It sets the point, and while the point is set drawOverlay cycles
     * animTick.
     */
    static final byte OP_DOT = 4;
    /**
     * Step layout is {5, frames} and is a plain wait. A value of 0 would leave stepDelay at 0, so
     * the same row would be dispatched again on every frame and the script would not move on.
     */
    static final byte OP_DELAY = 5;
    /**
     * Hint position from OP_SHOW_HINT, whose step layout is {0, x, y}. -1 in both coordinates
     * means no hint; loadScript resets both to -1.
     */
    static short hintX = -1;
    static short hintY = -1;
    /**
     * Outline box from OP_PANEL. loadScript does not touch these four fields; only an OP_PANEL
     * step changes them.
     */
    static short boxX = -1;
    static short boxY = -1;
    static short boxWidth = -1;
    static short boxHeight = -1;
    /**
     * Point from OP_DOT, with -1 in both coordinates meaning none. loadScript resets both.
     */
    static short pointX = -1;
    static short pointY = -1;
    /**
     * Step table of the running stage, chosen by loadScript. Each row is one step, and row[0] is
     * one of the OP_ constants.
     */
    static short[][] script;
    /**
     * Taken from the third entry of the current bubble step. drawTextBox places the box 73 pixels
     * below viewY when this is 0, and 320 pixels below it for any other value.
     */
    static short textAlign;
    /**
     * Row of script to run next. It advances when a positive delay counts down to zero or when a
     * bubble is dismissed; once it reaches script.length the tutorial ends.
     */
    static int stepIndex;
    /**
     * A positive value is the number of frames left before stepIndex advances. Zero means the
     * current row is dispatched on the next updateStep. A negative value means a bubble is open,
     * and only drawTextBox can move the script on.
     */
    static int stepDelay;
    /**
     * Runs 0, 10, ..., 90 while a point is set, stepping by 10 per frame and wrapping at 100.
     */
    static int animTick;
    /**
     * Filled by GameCanvas.parseText. Row 0 holds the bubble's characters; row 1 holds a code per
     * character, which drawTextBox passes to GameCanvas.getCharColor.
     */
    static char[][] textChars = new char[2][];

    /**
     * Bubble texts, indexed by the second entry of an OP_SHOW_BUBBLE step. An index past the end
     * throws ArrayIndexOutOfBoundsException when that step runs.
     */
    static String[] MESSAGES = {
        "\u6309#B\u5de6\u8f6f\u952e#A\u8fdb\u5165\u6e38\u620f\u83dc\u5355\uff0c#B\u4e0a\u4e0b\u952e#A\u9009\u62e9\u9879\u76ee\uff0c#B5\u952e/\u4e2d\u952e/\u5de6\u8f6f\u952e#A=\u786e\u8ba4\uff0c#B\u53f3\u8f6f\u952e#A=\u8fd4\u56de\u3002",
        "\u70b9\u51fb#B\u786e\u8ba4#A\u8fdb\u5165\uff0c\u53ef\u67e5\u770b\u6218\u6597\u961f\u4f0d\u4e2d\u6240\u6709\u6210\u5458\u7684\u5404\u9879\u60c5\u62a5\u3002",
        "\u961f\u5458\u60c5\u62a5\u5171\u56db\u9879\uff1a#B\u4eba\u7269\uff0c\u88c5\u5907\uff0c\u6b66\u529f\uff0c\u4f4d\u7f6e#A\u6309#B\u786e\u8ba4#A\u53ef\u4ee5\u67e5\u770b\u6bcf\u9879\u7684\u8be6\u7ec6\u5185\u5bb9\u3002",
        "\u8fd9\u91cc\u663e\u793a\u4eba\u7269\u7684#B\u79f0\u53f7\u548c\u540d\u79f0#A\u3002",
        "\u4e0b\u9762\u662f\u4eba\u7269\u7684#B\u7b49\u7ea7\u548c\u7ecf\u9a8c#A\uff0c\u7ecf\u9a8c\u69fd\u6ee1\u4eba\u7269\u5c31\u4f1a\u5347\u7ea7\u3002",
        "#B\u529b\u91cf#A\uff1a\u5f71\u54cd\u5404\u79cd\u653b\u51fb\u3002#B\u6839\u9aa8#A\uff1a\u5f71\u54cd\u6c14\u8840\u548c\u9632\u5fa1\u3002#B\u609f\u6027#A\uff1a\u5f71\u54cd\u638c\u63e1\u6b66\u529f\u6570\u91cf\u53ca\u6b66\u529f\u5347\u7ea7\u7684\u5feb\u6162\u3002",
        "#B\u6c14\u8840#A\uff1a\u4eba\u7269\u7684\u8840\u91cf\uff0c\u6218\u6597\u4e2d\u51cf\u52300\u4eba\u7269\u9000\u51fa\u6218\u6597\u3002",
        "#B\u62f3\u6cd5#A\uff1a\u4f7f\u7528\u62f3\u6cd5\u6b66\u529f\u7684\u5a01\u529b\u3002#B\u5251\u6cd5#A\uff1a\u4f7f\u7528\u5251\u6cd5\u6b66\u529f\u7684\u5a01\u529b\u3002#B\u6697\u5668#A\uff1a\u4f7f\u7528\u6697\u5668\u6b66\u529f\u7684\u5a01\u529b\u3002#B\u533b\u672f#A\uff1a\u63d0\u9ad8\u4f7f\u7528\u56de\u590d\u9053\u5177\u7684\u6548\u679c\u3002#B\u9632\u5fa1#A\uff1a\u51cf\u5c11\u53d7\u5230\u7684\u6240\u6709\u4f24\u5bb3\u3002",
        "\u67e5\u770b\u5b8c\u6bd5\u540e\uff0c\u6309#B\u8fd4\u56de#A\uff0c\u56de\u5230\u961f\u4f0d\u83dc\u5355\u3002",
        "\u961f\u4f0d\u83dc\u5355\u6309#B\u4e0a\u4e0b\u952e#A\uff0c\u53ef\u4ee5\u67e5\u770b\u5176\u4ed6\u961f\u5458\u7684\u60c5\u62a5\u3002",
        "\u6ce8\u610f\u6797\u745b\u7684#B\u62f3\u6cd5\u662f\u2014\u2014#A\uff0c\u8fd9\u8bf4\u660e\u4ed6\u4e0d\u80fd\u4f7f\u7528\u62f3\u6cd5\u6b66\u529f\u3002",
        "\u961f\u4f0d\u83dc\u5355\u6309#B\u5de6\u53f3#A\u952e\u53ef\u4ee5\u5207\u6362\u9879\u76ee\uff0c\u4e0d\u8fc7\u73b0\u5728\u8fd8\u6ca1\u6709\u83b7\u5f97\u88c5\u5907\u548c\u6b66\u529f\uff0c\u4e5f\u4e0d\u9700\u8981\u8c03\u6574\u4f4d\u7f6e\u3002",
        "\u4e00\u76f4\u6309#B\u8fd4\u56de#A\u53ef\u4ee5\u56de\u5230\u6e38\u620f\uff0c\u540e\u9762\u6211\u4eec\u4f1a\u4ecb\u7ecd\u88c5\u5907\u548c\u6b66\u529f\u7684\u3002",
        "\u8fdb\u5165\u83dc\u5355\u9009\u62e9#B\u7269\u54c1#A\uff0c\u5373\u53ef\u67e5\u770b\u83b7\u5f97\u7684\u5404\u79cd\u7269\u54c1\u3002",
        "\u7269\u54c1\u51715\u7c7b\uff0c\u6309#B\u5de6\u53f3#A\u9009\u62e9\u7c7b\u522b\uff0c#B\u4e0a\u4e0b#A\u9009\u62e9\u5177\u4f53\u7269\u54c1\u3002",
        "\u6240\u6709\u7269\u54c1\u4e2d\uff0c#B\u53ea\u6709\u9053\u5177#A\u53ef\u4ee5#B\u4f7f\u7528#A\u3002",
        "\u9009\u62e9\u9053\u5177\u6309#B\u786e\u8ba4#A\u5373\u53ef\u4f7f\u7528\uff0c\u5982\u679c\u662f\u56de\u590d\u7c7b\u9053\u5177\u4f1a#B\u8981\u6c42\u9009\u62e9\u4f7f\u7528\u5bf9\u8c61#A\u3002",
        "\u6b66\u5668\u88c5\u5907\uff0c\u5728\u7269\u54c1\u83dc\u5355\u4e2d\u53ea\u80fd\u67e5\u770b\u5c5e\u6027\u3002",
        "\u5404\u79cd\u6b66\u529f\u79d8\u7c4d\u3002",
        "\u7528\u4e8e\u5236\u4f5c\u7269\u54c1\u7684\u5404\u79cd\u6750\u6599\u3002",
        "\u5305\u62ec\u4efb\u52a1\u9053\u5177\u7b49\u7a00\u6709\u5b9d\u7269\u3002",
        "\u8fdb\u5165\u961f\u4f0d\u9009\u62e9\u88c5\u5907\u540e\uff0c\u6309#B\u786e\u8ba4#A\u952e,\u8fdb\u5165\u88c5\u5907\u83dc\u5355\u3002",
        "\u9009\u62e9\u4efb\u610f\u4f4d\u7f6e\uff0c\u6309#B\u786e\u8ba4#A\u952e\uff0c\u5373\u53ef\u6253\u5f00\u88c5\u5907\u5217\u8868\u3002",
        "\u5217\u8868\u4e2d\u4f1a\u663e\u793a\u4f60\u5df2\u83b7\u5f97\uff0c\u5e76\u53ef\u4ee5\u88c5\u5907\u7684\u7269\u54c1\uff0c#B\u4e0a\u4e0b#A\u9009\u62e9\u7269\u54c1\u3002",
        "\u9009\u4e2d\u7269\u54c1\u540e\uff0c\u4e0b\u65b9\u663e\u793a\u7269\u54c1\u7684\u8bf4\u660e\u3002\u5305\u62ec\u6548\u679c\u548c\u88c5\u5907\u7b49\u7ea7\u3002",
        "\u53f3\u4fa7\u663e\u793a\u6570\u503c\u53d8\u5316\uff0c#B\u7eff\u8272#A\u589e\u52a0\uff0c#B\u7ea2\u8272#A\u51cf\u5c11\u3002",
        "\u9009\u62e9\u5b8c\u6bd5\u540e#B\u786e\u8ba4#A\u5373\u53ef\u5b8c\u6210\u7269\u54c1\u7684\u88c5\u5907\u3002",
        "\u4e0b\u9762\u8fd4\u56de\u961f\u4f0d\u83dc\u5355\uff0c\u7528\u540c\u6837\u7684\u64cd\u4f5c\uff0c\u53ef\u4ee5\u8ba9\u89d2\u8272\u5b66\u4e60\u65b0\u7684\u6b66\u529f\u3002",
        "\u8fdb\u5165#B\u6b66\u529f\u83dc\u5355#A\uff0c\u4f1a\u53d1\u73b0\u4e3b\u89d2\u53ea\u80fd\u88c5\u59073\u4e2a\u6b66\u529f\uff0c\u968f\u7740#B\u609f\u6027\u7684\u589e\u52a0\uff0c\u6b66\u529f\u680f\u4e5f\u4f1a\u589e\u52a0#A\u3002",
        "\u540c\u88c5\u5907\u4e00\u6837\uff0c\u9009\u62e9\u4e00\u4e2a\u4f4d\u7f6e\u6309#B\u786e\u8ba4#A,\u4f1a\u6253\u5f00\u4f60\u5df2\u83b7\u5f97\uff0c\u5e76\u53ef\u4ee5\u5b66\u4e60\u7684\u6b66\u529f\u3002",
        "\u5b66\u4f1a\u7684\u65b0\u6b66\u529f\u7acb\u523b\u51fa\u73b0\u5728\u5217\u8868\u4e2d\uff0c\u4f46\u53ea\u6709\u4e00\u91cd\uff0c\u9700\u8981#B\u901a\u8fc7\u6218\u6597\u63d0\u5347\u7b49\u7ea7#A\uff0c#B\u5916\u529f#A\u9700\u8981\u4e3b\u52a8\u4f7f\u7528\uff0c#B\u5185\u529f#A\u6218\u6597\u7ed3\u675f\u81ea\u52a8\u589e\u52a0\u7ecf\u9a8c\u3002",
        "\u6700\u540e\u8981\u6ce8\u610f\uff0c\u6b66\u529f\u662f#B\u4e0d\u80fd\u66ff\u6362#A\u7684\uff0c\u5728\u4e00\u4e2a\u6709\u6b66\u529f\u7684\u4f4d\u7f6e\u5b66\u4e60\u65b0\u6b66\u529f\uff0c\u65e7\u7684\u6b66\u529f\u5c06\u88ab#B\u6c38\u4e45\u9057\u5fd8#A\u3002",
        "\u5f53\u961f\u4f0d\u4eba\u6570\u8f83\u591a\u65f6\uff0c\u6211\u4eec\u53ef\u4ee5\u8c03\u6574\u6218\u6597\u4f4d\u7f6e\uff0c\u8ba9\u89d2\u8272\u53d1\u6325\u81ea\u5df1\u7684\u7279\u6027\u3002",
        "\u5728\u961f\u4f0d\u83dc\u5355\u4e2d\u5207\u6362\u5230\u4f4d\u7f6e\u8fd9\u4e00\u9879\uff0c\u7136\u540e\u9009\u62e9\u8981\u8c03\u6574\u4f4d\u7f6e\u7684\u961f\u5458\u6309#B\u786e\u8ba4#A\u3002",
        "\u4eba\u7269#B\u95ea\u70c1#A\uff0c\u4ee3\u8868\u88ab\u9009\u4e2d\u3002",
        "\u6309#B\u4e0a\u4e0b#A\u952e\u9009\u62e9\u5408\u9002\u7684\u4f4d\u7f6e\uff0c\u9009\u62e9\u5230\u5408\u9002\u7684\u4f4d\u7f6e\u540e\u6309#B\u786e\u5b9a#A\u5373\u53ef\u3002\u5982\u679c\u8be5\u4f4d\u7f6e\u6709\u4eba\u5219\u4ea4\u6362\u4f4d\u7f6e\u3002",
        "\u8c03\u6574\u4eba\u7269\u4f4d\u7f6e\u65f6\u9700\u8981\u6ce8\u610f\u89d2\u8272\u7684\u6b66\u529f\u548c\u80fd\u529b\u3002",
        "\u8fdb\u5165\u6218\u6597\u540e\u5de6\u4fa7\u51fa\u73b0\u654c\u4eba\uff0c\u753b\u9762\u4e0b\u65b9\u663e\u793a#B\u5171\u7528\u6c14\u573a#A\uff0c#B\u4e0a\u4e0b\u952e#A\u9009\u62e9\u89d2\u8272\u6309#B\u786e\u8ba4\u952e#A\u5f39\u51fa\u6307\u4ee4\u83dc\u5355\uff0c#B\u9009\u62e9\u89d2\u8272\u7684\u987a\u5e8f#A\u51b3\u5b9a\u4e86\u540e\u9762\u4eba\u7269#B\u884c\u52a8\u987a\u5e8f#A\u3002",
        "\u6307\u4ee4\u83dc\u5355\u4e2d#B\u5de6\u53f3#A\u5207\u6362#B\u6b66\u529f\u3001\u9053\u5177\u548c\u5f85\u673a#A\uff0c#B\u4e0a\u4e0b#A\u9009\u62e9\u5177\u4f53\u6307\u4ee4\u3002",
        "\u9009\u62e9\u6b66\u529f\u65f6\u5de6\u4fa7\u663e\u793a\u6d88\u8017\u7684\u6c14\u573a\uff0c\u7eff\u8272\u7684+\u6570\u5b57\u4ee3\u8868\u8be5\u6b66\u529f\u53ef\u4ee5#B\u589e\u52a0\u6c14\u573a#A\u3002",
        "\u6240\u6709\u961f\u5458\u4f7f\u7528#B\u6b66\u529f\u90fd\u5173\u7cfb\u5230\u6c14\u573a\u7684\u589e\u51cf#A\uff0c\u53ea\u6709\u5f53\u6c14\u573a\u7d2f\u79ef\u5230\u4e00\u5b9a\u7a0b\u5ea6\u624d\u80fd\u4f7f\u7528#B\u6d88\u8017\u6c14\u573a\u7684\u6b66\u529f#A\u3002",
        "\u5f53\u6240\u6709\u6211\u65b9\u89d2\u8272\u7684\u6307\u4ee4\u4e0b\u8fbe\u5b8c\u6bd5\uff0c\u6211\u65b9\u5f00\u59cb\u884c\u52a8\uff0c\u6211\u65b9\u884c\u52a8\u540e\u654c\u65b9\u5f00\u59cb\u884c\u52a8\u3002\u7b2c\u4e8c\u8f6e\u8bd5\u7740\u81ea\u5df1\u63a7\u5236\u6253\u5012\u654c\u4eba\u5427\u3002",
        "\u5f53\u961f\u4f0d\u4eba\u6570\u8d85\u8fc74\u4eba\uff0c\u4e14\u638c\u63e1\u4e86\u4e00\u4e9b\u5f3a\u529b\u6b66\u529f\u540e\u3002\u5c31\u6709\u673a\u4f1a\u6253\u51fa\u6218\u6597\u5956\u52b1\u3002",
        "\u5408\u51fb\uff1a#B4\u4eba\u4ee5\u4e0a\u540c\u65f6#A\u653b\u51fb\u4e00\u4e2a\u76ee\u6807\u3002\u8fde\u51fb\uff1a\u7d2f\u79ef\u7684\u8fde\u51fb\u6570#B\u8fbe\u52306\u8fde#A\u4ee5\u4e0a\u3002\u706d\u6740\u7edd\u6740\u7cfb\u5217\uff1a\u7d2f\u79ef\u7684\u4f24\u5bb3#B\u8d85\u8fc7\u654c\u4eba\u6700\u5927HP\u7684\u51e0\u500d#A\uff0c\u8fbe\u5230\u4ee5\u4e0a\u6761\u4ef6\u90fd\u4f1a\u83b7\u5f97\u5956\u52b1\u3002",
        "\u6218\u6597\u7ed3\u675f\u540e\uff0c\u83b7\u5f97\u7684\u5956\u52b1\u4f1a\u4e00\u4e00\u7ed3\u7b97\uff0c\u800c\u53ea\u6709\u6253\u51fa#B\u51fb\u6740#A\u4ee5\u4e0a\u7684\u4f24\u5bb3\u624d\u4f1a#B\u83b7\u5f97\u91d1\u94b1#A\uff0c\u5e76\u63d0\u9ad8\u83b7\u5f97\u5b9d\u7269\u7684\u51e0\u7387\u3002\u8bd5\u7740\u81ea\u5df1\u63a7\u5236\u6253\u51fa\u5404\u79cd\u5956\u52b1\u5427\u3002",
        "\u516c\u544a\u680f\u7684\u4efb\u52a1\u5217\u8868\u4e2d\u4f1a\u51fa\u73b0\u5404\u79cd\u7c7b\u578b\u7684\u4efb\u52a1\uff0c\u53f3\u4fa7\u662f#B\u4efb\u52a1\u7684\u96be\u5ea6#A\uff0c\u4e0b\u65b9\u662f#B\u76f8\u5173\u5956\u52b1#A\u3002",
        "\u6309#B\u786e\u8ba4#A\u9009\u62e9\u4efb\u52a1\u53ef\u4ee5\u770b\u5230\u8be6\u7ec6\u7684\u4efb\u52a1\u8bf4\u660e\u3002",
        "\u5982\u679c\u53ef\u4ee5\u5b8c\u6210\u5c31\u6309#B\u786e\u8ba4#A\u63a5\u4efb\u52a1\uff0c\u5426\u5219\u6309#B\u8fd4\u56de#A\u91cd\u65b0\u9009\u62e9\u3002#B\u6ce8\u610f#A\uff1a\u6bcf\u79cd\u7c7b\u578b\u7684\u4efb\u52a1\u53ea\u80fd\u540c\u65f6\u63a5\u4e00\u4e2a\u3002",
        "\u5728\u7b49\u7ea7\u4f4e\u65f6\u8bf7\u6ce8\u610f#B\u4efb\u52a1\u7684\u96be\u5ea6#A\uff0c\u5982\u679c\u63a5\u4e86\u4e0d\u53ef\u80fd\u5b8c\u6210\u7684\u4efb\u52a1\u53ef\u4ee5#B\u5728\u65e5\u8bb0\u652f\u7ebf\u4efb\u52a1\u4e2d\u63093\u6b21\u786e\u5b9a#A\u653e\u5f03\u4efb\u52a1\u3002",
        "\u6240\u6709\u53ef\u4ee5\u62db\u52df\u7684\u6c5f\u6e56\u5927\u4fa0\uff0c\u90fd\u4f1a\u5728\u4e0b\u65b9\u5217\u51fa\uff0c\u4e0a\u65b9\u662f\u4ed6\u4eec\u7684\u80fd\u529b\u3001\u7b49\u7ea7\u4ee5\u53ca\u62db\u52df\u8d39\u7528\uff0c\u94f6\u4e24\u8db3\u591f\u7684\u8bdd\uff0c\u6309#B\u786e\u8ba4#A\u5373\u53ef\u8ba9\u4ed6\u4eec\u52a0\u5165\u3002",
        "\u6ce8\u610f\uff1a\u961f\u4f0d\u4eba\u6570#B\u6700\u5927\u4e3a5\u4eba#A,\u5728\u4f60\u83b7\u5f97\u9a6c\u8f66\u4e4b\u524d\u5982\u679c\u961f\u4f0d\u6ee1\u4e86\uff0c\u52a0\u5165\u7684\u4eba\u7269\u4f1a#B\u81ea\u52a8\u8fdb\u5165\u9a6c\u8f66#A\u7b49\u4f60\u83b7\u5f97\u9a6c\u8f66\u4e4b\u540e\u5c31\u53ef\u4ee5\u8ba9\u4ed6\u4eec\u52a0\u5165\u6218\u6597\u4e86\u3002",
        "\u6240\u6709\u53ef\u4ee5\u62db\u52df\u7684\u6c5f\u6e56\u5927\u4fa0\uff0c\u90fd\u4f1a\u5728\u4e0b\u65b9\u5217\u51fa\u3002\u4e0a\u65b9\u662f\u4ed6\u4eec\u7684\u80fd\u529b\u3001\u7b49\u7ea7\u4ee5\u53ca\u62db\u52df\u8d39\u7528\uff0c\u94f6\u4e24\u8db3\u591f\u7684\u8bdd\u6309#B\u786e\u8ba4#A\u5373\u53ef\u8ba9\u4ed6\u4eec\u52a0\u5165",
        "\u5982\u679c\u805a\u8d24\u5e84\u4e2d\u7684\u5927\u4fa0\uff0c\u4e0d\u6b62\u4e00\u4eba\u6309#B\u5de6\u53f3#A\u9009\u62e9\u5404\u5927\u4fa0\u3002",
        "#B\u6ce8\u610f:#A\u961f\u4f0d\u4eba\u6570\u6700\u5927\u4e3a5\u4eba\u3002\u5728\u4f60\u83b7\u5f97\u9a6c\u8f66\u4e4b\u524d\uff0c\u5982\u679c\u961f\u4f0d\u6ee1\u4e86\u52a0\u5165\u7684\u4eba\u7269\uff0c\u4f1a\u81ea\u52a8\u8fdb\u5165\u9a6c\u8f66\u3002\u7b49\u4f60\u83b7\u5f97\u9a6c\u8f66\u4e4b\u540e\uff0c\u5c31\u53ef\u4ee5\u8ba9\u4ed6\u4eec\u52a0\u5165\u6218\u6597\u4e86\u3002",
        "\u83dc\u5355\u5de6\u4fa7\u662f\u6240\u6709#B\u9053\u5177\u7684\u5217\u8868#A\uff0c\u53f3\u4fa7\u662f#B\u6240\u9700\u7684\u6750\u6599#A\uff08X\u8868\u793a\u6ca1\u6709\u6750\u6599\uff09\u3002\u5982\u679c\u6750\u6599\u8db3\u591f\u7684\u8bdd#B\u6309\u786e\u8ba4#A\u5373\u53ef\u3002",
        "\u953b\u9020\u9664\u4e86\u82b1\u94b1\u5916\u8fd8\u9700\u8981\u6d88\u8017\u4e00\u4e2a\u77ff\u77f3\u6750\u6599\u3002\u8db3\u591f\u7684\u8bdd#B\u6309\u786e\u8ba4#A\u53ef\u4ee5\u953b\u9020\uff0c\u953b\u9020\u540e\u88c5\u5907\u63d0\u5347\u4e00\u4e2a\u7b49\u7ea7\u3002",
        "#B\u64cd\u4f5c\u65b9\u6cd5#A\uff1a\u9762\u5411\u706f\u7b3c\u548c\u706b\u76c6#B\u6309\u786e\u5b9a\u952e#A\u5c31\u53ef\u4ee5\u63a8\u52a8\u3002#B\u706f\u7b3c#A\uff1a\u6bcf\u6b21\u63a8\u52a8\u90fd\u4f1a\u76f4\u7ebf\u79fb\u52a8\uff0c\u9047\u5230\u969c\u788d\u624d\u4f1a\u505c\u4e0b\u3002#B\u706b\u76c6#A\uff1a\u50cf\u8df3\u68cb\u4e00\u6837\uff0c\u53ea\u6709\u5f53\u524d\u65b9\u6709\u7269\u4f53\u65f6\u624d\u80fd\u7a7f\u8fc7\u7269\u4f53\u3002",
        "\u5982\u679c\u51fa\u73b0\u4e86\u64cd\u4f5c\u5931\u8bef\u6216\u8005\u65e0\u6cd5\u5b8c\u6210\uff0c\u53ef\u4ee5#B\u6309\u8fd4\u56de#A\u6253\u5f00\u83dc\u5355\uff0c#B\u9009\u62e9\u91cd\u7f6e\u6216\u4f5c\u5f0a#A\u3002",
        "\u4e0b\u9762\u81ea\u5df1\u8bd5\u7740\u70b9\u4eae\u6240\u6709\u7684\u706f\u7b3c\u5427\u3002"
    };
    /**
     * True from loadScript until updateStep runs past the last row. While it is false, updateStep
     * and drawOverlay do nothing.
     */
    static boolean running;
    /**
     * True while a bubble is open. It gates both drawing the bubble and accepting advance presses
     * in onKeyEvent.
     */
    static boolean textActive;
    /**
     * Rows run in order. For example, {3, 79, 42, 86, 27} outlines an 86 by 27 box at (79, 42) and
     * holds for 10 frames; the following {1, 1, 1} then opens bubble 1 while that box keeps
     * blinking. {2, 4} sends key code -6 from the table in updateStep.
     */
    static short[][] STAGE_TEAM = {{5, 1}, {1, 0, 1}, {5, 1}, {3, 79, 42, 86, 27}, {5, 1}, {1, 1, 1}, {5, 1}, {3, 0, 0, 0, 0}, {2, 4}, {5, 1}, {3, 19, 136, 200, 35}, {1, 2, 1}, {5, 1}, {2, 4}, {3, 92, 4, 117, 31}, {1, 3, 1}, {5, 1}, {3, 84, 35, 65, 24}, {1, 4, 1}, {5, 1}, {3, 83, 61, 61, 50}, {1, 5, 1}, {5, 1}, {3, 3, 112, 139, 18}, {1, 6, 1}, {5, 1}, {3, 153, 35, 81, 98}, {1, 7, 1}, {5, 1}, {3, 167, 290, 80, 40}, {1, 8, 0}, {5, 1}, {2, 5}, {1, 9, 0}, {5, 3}, {2, 0}, {5, 3}, {3, 153, 35, 81, 98}, {1, 10, 1}, {5, 1}, {3, 0, 0, 0, 0}, {1, 11, 1}, {5, 1}, {1, 12, 1}, {5, 1}};
    /**
     * Key steps here are mostly followed by five-frame waits. A {2, k} row takes 3 frames and {5,
     * 5} takes 6, so such a pair spans 9 frames before the next row runs.
     */
    static short[][] STAGE_ITEMS = {{5, 1}, {1, 13, 1}, {5, 1}, {2, 1}, {5, 5}, {2, 4}, {5, 5}, {3, 83, 2, 146, 32}, {1, 14, 1}, {3, 0, 0, 0, 0}, {5, 1}, {1, 15, 1}, {5, 1}, {2, 4}, {1, 16, 1}, {2, 5}, {5, 5}, {2, 3}, {5, 5}, {1, 17, 1}, {2, 3}, {5, 5}, {1, 18, 1}, {2, 3}, {5, 5}, {1, 19, 1}, {2, 3}, {5, 5}, {1, 20, 1}, {2, 5}, {5, 3}, {2, 5}};
    /**
     * Bubble 24 uses alignment 0, so it is drawn 73 pixels below the view top while the box {3,
     * 10, 221, 224, 63} is outlined. Every other bubble in this table uses alignment 1.
     */
    static short[][] STAGE_EQUIP_SKILLS = {{5, 1}, {1, 21, 1}, {5, 5}, {2, 4}, {5, 10}, {2, 3}, {5, 5}, {2, 4}, {3, 9, 35, 123, 97}, {1, 22, 1}, {3, 0, 0, 0, 0}, {5, 5}, {2, 4}, {5, 5}, {3, 6, 33, 136, 140}, {1, 23, 1}, {2, 1}, {5, 5}, {3, 10, 221, 224, 63}, {1, 24, 0}, {3, 146, 32, 91, 156}, {1, 25, 1}, {1, 26, 1}, {5, 5}, {2, 4}, {5, 5}, {1, 27, 1}, {2, 5}, {5, 5}, {2, 3}, {5, 5}, {3, 85, 113, 69, 27}, {1, 28, 1}, {5, 5}, {2, 4}, {5, 5}, {3, 0, 0, 0, 0}, {1, 29, 1}, {5, 5}, {2, 1}, {5, 5}, {2, 4}, {5, 5}, {1, 30, 1}, {1, 31, 1}, {5, 5}, {2, 4}};
    /**
     * {1, 34, 1} and {1, 35, 1} sit back to back. Dismissing the first sets stepDelay to 0, so the
     * second opens on the very next frame.
     */
    static short[][] STAGE_FORMATION = {{5, 5}, {1, 32, 1}, {2, 4}, {5, 5}, {2, 3}, {5, 5}, {2, 3}, {5, 5}, {2, 3}, {1, 33, 1}, {2, 4}, {5, 5}, {1, 34, 1}, {1, 35, 1}, {5, 5}, {2, 1}, {5, 5}, {2, 1}, {5, 5}, {2, 1}, {5, 5}, {2, 4}, {5, 5}, {3, 10, 35, 134, 97}, {1, 36, 1}, {3, 0, 0, 0, 0}};
    /**
     * Every bubble in this table uses alignment 0, placing it 73 pixels below the view top.
     */
    static short[][] STAGE_BATTLE = {{5, 5}, {1, 37, 0}, {5, 5}, {2, 4}, {3, 21, 49, 118, 58}, {1, 38, 0}, {2, 3}, {5, 5}, {2, 2}, {5, 5}, {3, 0, 0, 0, 0}, {2, 1}, {5, 5}, {3, 148, 79, 48, 50}, {1, 39, 0}, {3, 0, 0, 0, 0}, {5, 5}, {2, 4}, {1, 40, 0}, {5, 5}, {2, 4}, {5, 5}, {2, 4}, {1, 41, 0}, {5, 5}, {2, 4}, {5, 5}, {2, 4}};
    /**
     * Repeats key index 4 with three-frame waits between groups. Later, {5, 150} holds for 151
     * frames before bubble 43 opens.
     */
    static short[][] STAGE_BATTLE_REWARDS = {{5, 1}, {1, 42, 0}, {5, 3}, {2, 4}, {5, 3}, {2, 4}, {2, 4}, {5, 3}, {2, 4}, {5, 3}, {2, 4}, {2, 4}, {5, 3}, {2, 4}, {5, 3}, {2, 4}, {2, 4}, {5, 3}, {2, 4}, {5, 3}, {2, 4}, {2, 4}, {5, 3}, {2, 4}, {5, 3}, {2, 4}, {2, 4}, {5, 3}, {2, 4}, {5, 3}, {2, 4}, {2, 4}, {5, 3}, {5, 150}, {1, 43, 0}, {5, 3}, {1, 44, 0}};
    /**
     * Bubbles 45 to 48 appear here with alignment 1. Between them, key steps with five-frame waits
     * are sent to the screen that startStage opened.
     */
    static short[][] STAGE_TASK_BOARD = {{5, 1}, {1, 45, 1}, {5, 1}, {1, 46, 1}, {5, 3}, {2, 1}, {5, 5}, {2, 4}, {5, 5}, {1, 47, 1}, {5, 5}, {2, 4}, {5, 5}, {2, 4}, {5, 5}, {2, 5}, {2, 5}, {2, 4}, {5, 5}, {2, 1}, {5, 5}, {2, 1}, {2, 4}, {5, 5}, {2, 3}, {1, 48, 1}, {5, 5}, {2, 4}, {2, 4}, {5, 5}, {2, 4}};
    /**
     * Three bubbles with no waits between them, each opening on the frame after the previous one
     * closes. No keys are simulated.
     */
    static short[][] STAGE_RECRUIT = {{5, 1}, {1, 51, 1}, {1, 52, 1}, {1, 53, 1}};
    /**
     * This table and the forging table hold one bubble each after the initial wait. Once that
     * bubble is dismissed, stepIndex reaches the table length, and the next frame ends the
     * tutorial.
     */
    static short[][] STAGE_CRAFTING = {{5, 1}, {1, 54, 1}};
    static short[][] STAGE_FORGING = {{5, 1}, {1, 55, 1}};
    /**
     * Mostly pairs of a key step and a one-frame wait. A {2, k}, {5, 1} pair spans 3 + 2 = 5
     * frames, so moves are replayed at a steady pace between bubbles 56, 57 and 58.
     */
    static short[][] STAGE_PUZZLE = {{5, 1}, {2, 1}, {1, 56, 1}, {2, 3}, {2, 0}, {5, 1}, {2, 0}, {5, 1}, {2, 0}, {5, 1}, {2, 3}, {5, 1}, {2, 1}, {5, 1}, {2, 4}, {5, 1}, {2, 3}, {5, 1}, {2, 1}, {5, 1}, {2, 1}, {5, 1}, {2, 1}, {5, 1}, {2, 1}, {5, 1}, {2, 2}, {5, 1}, {2, 0}, {5, 1}, {2, 4}, {5, 1}, {2, 2}, {5, 1}, {2, 2}, {5, 1}, {2, 2}, {5, 1}, {2, 0}, {5, 1}, {2, 0}, {5, 1}, {2, 0}, {5, 1}, {2, 3}, {5, 1}, {2, 4}, {5, 1}, {2, 0}, {5, 1}, {2, 3}, {5, 1}, {2, 3}, {5, 1}, {2, 3}, {5, 1}, {2, 3}, {5, 1}, {2, 1}, {5, 1}, {2, 2}, {5, 1}, {2, 4}, {5, 1}, {2, 0}, {5, 1}, {2, 2}, {5, 1}, {2, 2}, {5, 1}, {2, 0}, {5, 1}, {2, 2}, {5, 1}, {2, 4}, {1, 57, 1}, {5, 1}, {2, 5}, {5, 5}, {2, 1}, {5, 5}, {2, 4}, {5, 5}, {2, 4}, {1, 58, 1}};

    /**
     * Prepares the game for the chosen stage, loads its script, then sets stepDelay to 10. That
     * assignment must follow loadScript, which clears stepDelay. Because a positive delay reaching
     * zero advances stepIndex, these 10 frames replace row 0 of every table, an OP_DELAY that is
     * therefore never dispatched. A value outside 0 to 10 matches no case and changes nothing.
     */
    static void startStage(int stage) {
        switch (stage) {
            case TUTORIAL_TEAM:
                GameCanvas.mainMenuCursor = 0;
                GameCanvas.setScreen((byte) 29);
                loadScript(0);
                stepDelay = 10;
                break;
            case TUTORIAL_ITEMS:
                GameCanvas.mainMenuCursor = 0;
                GameCanvas.setScreen((byte) 29);
                loadScript(1);
                stepDelay = 10;
                break;
            case TUTORIAL_EQUIP_SKILLS:
                GameCanvas.mainMenuCursor = 0;
                GameCanvas.setScreen((byte) 29);
                loadScript(2);
                stepDelay = 10;
                break;
            case TUTORIAL_FORMATION:
                GameCanvas.mainMenuCursor = 0;
                GameCanvas.setScreen((byte) 29);
                loadScript(3);
                stepDelay = 10;
                break;
            case TUTORIAL_BATTLE:
                // Three pending changes that differ only in their last argument (7, 9, 11) are
                // queued before enterScene and runFinish are called.
                GameMain.addPendingChange(36, 1, 5, 7);
                GameMain.addPendingChange(36, 1, 5, 9);
                GameMain.addPendingChange(36, 1, 5, 11);
                GameMain.enterScene(false, true);
                GameMain.runFinish();
                loadScript(4);
                stepDelay = 10;
                break;
            case TUTORIAL_BATTLE_REWARDS:
                GameMain.addPendingChange(64, 1, 1, 7);
                GameMain.addPendingChange(33, 1, 1, 9);
                GameMain.addPendingChange(33, 1, 1, 11);
                GameMain.enterScene(false, true);
                GameState.scriptVar = 1;
                GameMain.runFinish();
                loadScript(5);
                stepDelay = 10;
                break;
            case TUTORIAL_TASK_BOARD:
                (new TaskQueue()).rebuildSlots(true);
                GameCanvas.listIndex = 0;
                GameCanvas.listScroll = 0;
                // slotLabels can still be null after the rebuild. In that case the stage only logs
                // to the console and still opens the screen and loads the script.
                if (TaskQueue.slotLabels != null) {
                    GameCanvas.parseText(TaskQueue.slotLabels[0][1], GameCanvas.hintChars);
                } else {
                    System.out.println(" command openBBS  RndTask.rndtasks  error !!!!");
                }

                GameCanvas.setScreen((byte) 60);
                GameMain.runFinish();
                loadScript(6);
                stepDelay = 10;
                break;
            case TUTORIAL_RECRUIT:
                // With no recruit list, the stage queues a notice and does not switch screens, but
                // the recruit script still loads and its bubbles still appear.
                if (GameMain.recruitList != null) {
                    GameCanvas.showRecruit(GameMain.recruitList[0]);
                    GameCanvas.setScreen((byte) 62);
                } else {
                    GameCanvas.queueText("聚贤庄中暂时没有大侠可以招募");
                }

                loadScript(7);
                stepDelay = 10;
                break;
            case TUTORIAL_CRAFTING:
                // Hands over a fixed list of six item ids, 3 to 8, with the cursor at 0, before
                // the screen switch.
                GameCanvas.game.setCraftList(new short[]{3, 4, 5, 6, 7, 8}, 0);
                GameCanvas.game.refreshStats();
                GameCanvas.setScreen((byte) 65);
                loadScript(8);
                stepDelay = 10;
                break;
            case TUTORIAL_FORGING:
                // The cursor is reset before GameMain's equipment and material lists are handed to
                // the forge screen.
                GameCanvas.game.resetCursor();
                GameCanvas.game.setForgeLists(GameMain.equipItems, GameMain.materialItems);
                GameCanvas.setScreen((byte) 64);
                loadScript(9);
                stepDelay = 10;
                break;
            case TUTORIAL_PUZZLE:
                // Starts level 0 at rank 0 and marks it started before the script begins replaying
                // key presses.
                GameCanvas.startLevelWithRank(0, 0);
                GameCanvas.levelStarted = true;
                loadScript(10);
                stepDelay = 10;
        }

    }

    /**
     * Puts the runner at the start of a script and selects the table for the stage. The hint and
     * point fields, animTick, stepDelay and textActive are cleared. An unknown stage keeps
     * whatever table was set before, while running is still set true.
     */
    static void loadScript(int stage) {
        running = true;
        stepIndex = 0;
        stepDelay = 0;
        textActive = false;
        hintX = -1;
        hintY = -1;
        animTick = 0;
        pointX = -1;
        pointY = -1;
        switch (stage) {
            case TUTORIAL_TEAM:
                script = STAGE_TEAM;
                break;
            case TUTORIAL_ITEMS:
                script = STAGE_ITEMS;
                break;
            case TUTORIAL_EQUIP_SKILLS:
                script = STAGE_EQUIP_SKILLS;
                break;
            case TUTORIAL_FORMATION:
                script = STAGE_FORMATION;
                break;
            case TUTORIAL_BATTLE:
                script = STAGE_BATTLE;
                break;
            case TUTORIAL_BATTLE_REWARDS:
                script = STAGE_BATTLE_REWARDS;
                break;
            case TUTORIAL_TASK_BOARD:
                script = STAGE_TASK_BOARD;
                break;
            case TUTORIAL_RECRUIT:
                script = STAGE_RECRUIT;
                break;
            case TUTORIAL_CRAFTING:
                script = STAGE_CRAFTING;
                break;
            case TUTORIAL_FORGING:
                script = STAGE_FORGING;
                break;
            case TUTORIAL_PUZZLE:
                script = STAGE_PUZZLE;
        }

    }

    /**
     * Runs one script tick, then draws this frame's overlays. Calling updateStep first means a row
     * dispatched this frame is drawn in the same frame. The box is offset by viewX and viewY,
     * while the bubble is placed from MapRenderer.viewX and MapRenderer.viewY.
     */
    static void drawOverlay(int viewX, int viewY, int depth) {
        updateStep();
        if (running) {
            if (pointX != -1 && pointY != -1) {
                // One full 0 to 90 cycle takes 10 frames.
                animTick += 10;
                if (animTick >= 100) {
                    animTick = 0;
                }
            }

            if (hintX != -1 && hintY != -1) {
            }

            if (boxX != -1 && boxY != -1) {
                // tickCount % 4 / 2 is 0 for ticks 0 and 1 and 1 for ticks 2 and 3, so the outline
                // switches colour every two ticks. For tick 6, 6 % 4 = 2 and 2 / 2 = 1, which
                // gives the second colour.
                int color = GameMIDlet.tickCount % 4 / 2 == 0 ? 4282114 : 12386048;
                SpritePool.addShapeChecked((byte) 1, boxX + viewX, boxY + viewY, boxWidth, boxHeight, false, 20, color, depth);
            }

            // drawTextBox is also where a dismissal advances the script, so closing a bubble
            // depends on this call running while textActive is true.
            if (textActive) {
                drawTextBox(MapRenderer.viewX, MapRenderer.viewY, depth);
            }

        }
    }

    /**
     * Does at most one dispatch per call, and a non-zero delay blocks dispatch. A {5, 3} row runs
     * as follows: the first call sets 3, the next three calls count down to 0 and the last of them
     * advances stepIndex, and the next row is dispatched on the fifth call.
     */
    static void updateStep() {
        if (running) {
            if (stepDelay != 0) {
                // A negative delay waits for the player to close the text bubble.
                if (stepDelay > 0) {
                    --stepDelay;
                    if (stepDelay == 0) {
                        if (lastSimulatedKey) {
                        }

                        // The press flag from OP_SIMULATE_KEY is cleared once its wait is over, so
                        // the next key step sends a fresh press.
                        lastSimulatedKey = false;
                        ++stepIndex;
                    }
                }

            } else {
                // Past the last row, a closing notice is queued and running turns false. That
                // stops every later update and draw, so the notice is queued only once.
                if (stepIndex >= script.length) {
                    GameCanvas.queueText("教学结束");
                    running = false;
                } else {
                    switch (script[stepIndex][0]) {
                        case OP_SHOW_HINT:
                            hintX = script[stepIndex][1];
                            hintY = script[stepIndex][2];
                            // -1 in both coordinates clears the hint and waits one frame; any
                            // other position holds for 10 frames.
                            stepDelay = hintX == -1 && hintY == -1 ? 1 : 10;
                            break;
                        case OP_SHOW_BUBBLE:
                            textActive = true;
                            // -1 halts the countdown. drawTextBox sets it back to 0 and advances
                            // stepIndex when the player dismisses the bubble.
                            stepDelay = -1;
                            pageStart = 0;
                            shownChars = 0;
                            GameCanvas.parseText(MESSAGES[script[stepIndex][1]], textChars);
                            textAlign = script[stepIndex][2];
                            break;
                        case OP_SIMULATE_KEY:
                            stepDelay = 2;
                            // Index 6 maps to GameCanvas.KEY_NUM0; an index above 6 throws
                            // ArrayIndexOutOfBoundsException.
                            int[] keyCodes = new int[]{-1, -2, -3, -4, -6, -7, GameCanvas.KEY_NUM0};
                            // keyPressed and keyReleased reach the game in the same call, because
                            // lastSimulatedKey is already true when the release check runs.
                            if (!lastSimulatedKey) {
                                GameCanvas.game.keyPressed(keyCodes[script[stepIndex][1]]);
                                lastSimulatedKey = true;
                            }

                            if (lastSimulatedKey) {
                                GameCanvas.game.keyReleased(keyCodes[script[stepIndex][1]]);
                            }
                            break;
                        case OP_PANEL:
                            boxX = script[stepIndex][1];
                            boxY = script[stepIndex][2];
                            boxWidth = script[stepIndex][3];
                            boxHeight = script[stepIndex][4];
                            // As with the hint, -1 in both x and y clears the box after a
                            // one-frame wait. {3, 0, 0, 0, 0} does not count as a clear: it holds
                            // for 10 frames and leaves a zero-sized box at the view origin.
                            stepDelay = boxX == -1 && boxY == -1 ? 1 : 10;
                            break;
                        case OP_DOT:
                            pointX = script[stepIndex][1];
                            pointY = script[stepIndex][2];
                            stepDelay = pointX == -1 && pointY == -1 ? 1 : 10;
                            break;
                        case OP_DELAY:
                            // The frame count comes straight from the row; see OP_DELAY for what a
                            // 0 here does.
                            stepDelay = script[stepIndex][1];
                    }

                }
            }
        }
    }

    /**
     * Turns a confirm press into a request to advance the bubble. Key code 53 is the MIDP value of
     * Canvas.KEY_NUM5. A press made while no bubble is open is dropped rather than stored, so it
     * has no effect on the next bubble.
     */
    static void onKeyEvent(int key) {
        switch (key) {
            case -5:
            case 53:
                if (textActive) {
                    advanceRequested = true;
                }
            default:
        }
    }

    // Reveals the message one character per frame, 13 characters per row, 26 per page.
    private static void drawTextBox(int viewX, int viewY, int depth) {
        // The whole message length; at most 26 of these characters are on screen at once.
        int totalChars = textChars[0].length;
        // An advance press does one of three things. If every character is shown, it closes the
        // bubble, resets stepDelay to 0, advances stepIndex and returns without drawing, so the
        // next row runs on the next frame. If the page is still revealing, it jumps to the page
        // end. If the page is full, it starts a new page at shownChars, which then reveals from
        // empty.
        if (advanceRequested) {
            advanceRequested = false;
            if (shownChars >= totalChars) {
                stepDelay = 0;
                textActive = false;
                ++stepIndex;
                return;
            }

            // For a 40-character message: a press at 10 shows up to 26; the next press sets
            // pageStart to 26 and the reveal restarts; a press at 30 jumps to min(52, 40) = 40;
            // and the press after that closes the bubble.
            if (shownChars < pageStart + 26) {
                shownChars = Math.min(pageStart + 26, totalChars);
            } else {
                pageStart = shownChars;
            }
        }

        int left = viewX;
        int top = viewY + (textAlign == 0 ? 73 : 320);
        GameCanvas.game.drawPanel(left, top, depth);
        int ox = left + 6;
        // Characters start 6 pixels right of the panel's left edge, and the heading sits 20 pixels
        // above the first row, one depth level above the characters.
        int oy = top - 34 + GameCanvas.fontHeight / 2;
        SpritePool.addTextDirs((byte) 4, "教学提示:", ox, oy - 20, 36, 0, 12386048, depth + 1);
        int rowStart = pageStart;
        int row = 0;
        int sliceEnd;

        // Draws the revealed characters from pageStart to shownChars, one slice per row. The
        // do-while runs once even when nothing is revealed yet. With pageStart 26 and shownChars
        // 40, the first row covers indices 26 to 38 and the second covers index 39, and the loop
        // stops because 40 < 40 is false.
        do {
            sliceEnd = Math.min(rowStart + 13, shownChars);

            for (int i = rowStart; i < sliceEnd; ++i) {
                // A character whose code is 'A' goes through addText with the colour for 'A'. Any
                // other code goes through addTextDirs with its own colour. Each character advances
                // x by fontHeight, and rows sit 20 pixels apart.
                if (textChars[1][i] != 'A') {
                    SpritePool.addTextDirs((byte) 4, "" + textChars[0][i], ox + (i - rowStart) * GameCanvas.fontHeight, oy + 20 * row, 36,
                            0, GameCanvas.getCharColor(textChars[1][i]), depth);
                } else {
                    SpritePool.addText((byte) 4, "" + textChars[0][i], ox + (i - rowStart) * GameCanvas.fontHeight, oy + 20 * row, 36,
                            GameCanvas.getCharColor('A'), depth);
                }
            }

            rowStart = sliceEnd;
            ++row;
        } while (sliceEnd < shownChars);

        // Reveals one more character per frame until the page or the message is full, so a full
        // 26-character page takes 26 frames to appear.
        if (shownChars < Math.min(pageStart + 26, totalChars)) {
            ++shownChars;
        }

    }

    /**
     * Stage numbers accepted by startStage and loadScript. Each selects the table in the same
     * order, from 0 for STAGE_TEAM up to 10 for STAGE_PUZZLE.
     */
    static final byte TUTORIAL_TEAM = 0;
    static final byte TUTORIAL_ITEMS = 1;
    static final byte TUTORIAL_EQUIP_SKILLS = 2;
    static final byte TUTORIAL_FORMATION = 3;
    static final byte TUTORIAL_BATTLE = 4;
    static final byte TUTORIAL_BATTLE_REWARDS = 5;
    static final byte TUTORIAL_TASK_BOARD = 6;
    static final byte TUTORIAL_RECRUIT = 7;
    static final byte TUTORIAL_CRAFTING = 8;
    static final byte TUTORIAL_FORGING = 9;
    static final byte TUTORIAL_PUZZLE = 10;

    static final byte ENTER_KEY = 13;

    /**
     * Set by OP_SIMULATE_KEY once it has sent a press, and cleared in updateStep when that step's
     * wait ends.
     */
    static boolean lastSimulatedKey = false;
}
