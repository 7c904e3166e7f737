/*
 * Builds six task offers for the player and keeps the list of accepted tasks, each stored as a
 * ten-byte row. rebuildSlots draws a code per slot, fillSlot turns each code into a row from
 * per-tier pools, deriveSlotValues adds reward values, and describeTask turns rows into display
 * text. addTask copies an offer into the static tasks Vector. advanceTask, syncItemTasks and
 * updateTeamState track progress from game events, and claimRewards pays out finished tasks and
 * removes them. Row bytes: 0 kind, 1 target id, 2 progress or region column, 3 required count, 4
 * done flag, 5 tier, 6 alignment, 7 to 9 derived values.
 */
import java.util.Vector;

public class TaskQueue {
   static final byte SLOT_COUNT = 6;      //生成任务数量
   /**
    * fillSlot splits each code into a task kind (code % stride) and a tier (code / stride); the
    * codes from the previous rebuild stay here and pickSlotKind checks new draws against them.
    */
   static byte[] slotKinds = new byte[SLOT_COUNT];                      //生成任务类型
   /**
    * Holds byte[] rows copied by addTask; addTask's kind check keeps it to at most one task per
    * kind.
    */
   public static Vector tasks = new Vector();                               //当前执行的任务
   static String[][] slotLabels;
   static String[][] taskLabels ;
   /**
    * Holds one row per offered slot; fillSlot rewrites the row in place on every rebuild, so
    * outside code must copy a row before keeping it.
    */
   static byte[][] slotData = new byte[SLOT_COUNT][10];
   static final byte KIND_0 = 0;             //孤立敌方小队
   static final byte KIND_1 = 1;             //俘虏队员
   static final byte KIND_2 = 2;             //物品收集
   static final byte KIND_3 = 3;             //资金押解
   static final byte KIND_4 = 4;             //安排暗杀
   static final byte KIND_5 = 5;
   static final byte KIND_6 = 6;
   static final byte KIND_7 = 7;
   static final byte KIND_8 = 8;
   static final byte KIND_9 = 9;
   /**
    * A tier spans groupSize hero levels and holds stride kinds, so a slot code equals tier *
    * stride + kind.
    */
   byte groupSize = 25;
   byte stride = 5;
   byte randomLimit = 24;                        //队列可生成的任务类型号为0到randomLimit
   static final byte MODE_0 = 0;    //连表各数字
   static final byte MODE_1 = 1;    //连表各数字
   static final byte MODE_2 = 2;    //连表各数字
   static final byte MODE_3 = 3;    //连表各数字
   static final byte MODE_4 = 4;    //连表各数字
   /**
    * In every pool, the row index is the tier read from byte 5 and the entries are the target ids
    * a slot of that tier can draw.
    */
   byte[][] pool0; //孤立敌方小队
   byte[][] pool1; //俘虏队员
   byte[][] pool2; //物品收集细节
   byte status =0;
   byte[][] pool4; //安排暗杀
   /**
    * Rows follow the tier and columns follow the pool4 column that fillSlot stores in byte 2, so
    * each assassination target is tied to one place.
    */
   static String[][] regionNames = {{"药王谷","东海海滨","恶人谷"},{"东海海滨","药王谷","洛阳沙漠"},{"五毒教","海底断崖","海底洞穴"},{"蝙蝠洞","蝙蝠洞","白骨洞"},{"忘忧岛","昆仑山","五毒教"},{"白云城","黑木崖","黑木崖"}};
   static final byte TIER_0 = 0;
   static final byte TIER_1 = 1;
   static final byte TIER_2 = 2;
   /**
    * Alignment for the next rebuild: fillSlot copies it into byte 6 as 0 for good and 1 for bad,
    * and deriveSlotValues negates fame when it is false.
    */
   static boolean isGood = true;
   static String[] unusedLabels = new String[6];
   /**
    * updateTeamState sets this when the member it checks is a rescue target who is not in the
    * team.
    */
   static boolean hasPendingRescue = false;
   /**
    * claimRewards sets this when at least one task was paid during that call.
    */
   static boolean rewardGiven = false;

   public TaskQueue() {
      this.initTables();
   }

   /**
    * Every table is indexed by tier, so each needs six rows; pool4 rows have three entries to
    * match the three regionNames columns.
    */
   public void initTables() {
      this.pool0 = new byte[][]{
            {36, 41, 37, 42, 60},
            {45, 40, 63, 50, 52},
            {38, 46, 50, 33, 15},
            {55, 53, 51, 58, 9},
            {66, 57, 47, 59, 54},
            {68, 64, 65, 67, 56}};

      this.pool1 = new byte[][]{
            {65, 52},
            {68, 34},
            {25, 69},
            {43, 36},
            {42, 63},
            {71,71}};

      this.pool2 = new byte[][]{
            {0, 1, 8},
            {4, 9, 10},
            {2, 16, 3},
            {5, 15, 11},
            {12, 17, 6},
            {19, 18, 18}};

      this.pool4 = new byte[][]{
            {16, 22, 23},
            {1, 19, 5},
            {4, 7, 17},
            {25, 11, 13},
            {12, 26, 25},
            {24, 6, 6}};
   }

   public void clearHook() {
   }

   /**
    * Slots 0 to 2 draw from the tier of the hero whose heroId is 0, and slots 3 to 5 draw from any
    * code up to randomLimit. The steps run in order because each one reads the output of the one
    * before: kinds, then rows, then labels.
    */
   public void rebuildSlots(boolean good) {
      // If no hero has heroId 0, this stays 0, and pickSlotKind then uses the open random draw for
      // the first three slots as well.
      byte topLevel =0;
      for (int i=0;i<GameMain.heroes.length;i++){
         if(GameMain.heroes[i] != null && GameMain.heroes[i].heroId == 0){
            topLevel = GameMain.heroes[i].level;
         }
      }
      isGood = good;
      this.pickSlotKind(0, topLevel);
      this.pickSlotKind(1, topLevel);
      this.pickSlotKind(2, topLevel);

      for(int i = 3; i < SLOT_COUNT; i++) {
         this.pickSlotKind(i, 0);
      }

      this.fillSlots();
      buildSlotLabels();
   }

   public void fillSlots() {
      for(int i = 0; i < slotKinds.length; i++) {
         this.fillSlot(slotKinds[i], i);
      }

   }

   public void buildSlotLabels() {
      slotLabels = new String[slotData.length][2];

      for(int i = 0; i < slotData.length; i++) {
         slotLabels[i] = describeTask(slotData[i]);
      }

   }

   /**
    * Returns {fame, mode, reward} from the kind in byte 0 and the tier in byte 5. Example: kind 0
    * at tier 2 gives level 3, fame 12 and reward 4, which claimRewards pays as 400 gold; when
    * isGood is false the fame becomes -12. It reads the static isGood rather than byte 6, so it
    * gives the right sign only when called just after fillSlot sets both from the same flag.
    */
   public static byte[] deriveSlotValues(byte[] slot) {
      byte kind = slot[0];
      byte level = (byte)(slot[5] + 1);
      byte[] values = new byte[]{0, 0, 0};
      // This default stays for kinds 2 and 4, which set only the mode and the reward.
      values[0] = (byte)(3 * level);
      switch(kind) {
         case 0:
            values[0] = (byte)(4 * level);
            values[1] = MODE_0;
            values[2] = (byte)(1 + 1 * level);
            break;
         case 1:
            values[0] = (byte)(3 * level);
            values[1] = MODE_0;
            values[2] = (byte)(1 + 2 * level);
            break;
         case 2:
            values[1] = MODE_2;
            // The row is level - 1, which covers tiers 0 to 5; claimRewards later passes the
            // chosen value to GameMain.addEquipment.
            byte[][] table = new byte[][]{
                  {18, 10, 2,29,24,24},
                  {19,11,3,30,34,39},
                  {20,12,4,31,37,38},
                  {21,13,5,35,26,26},
                  {22,14,6,32,36,36},
                  {40,41,42,43,40,41}};
            int pick = GameMain.randomUpTo(table[level-1].length - 1);
            values[2] = table[level-1][pick];
            values[1] = MODE_2;
            break;
         case 3:
            values[0] = (byte)(2 * (level + 1));
            values[1] = MODE_0;
            values[2] = (byte)(3 * level);
            break;
         case 4:
            values[1] = MODE_1;
            // claimRewards later passes the chosen value to GameMain.addStack with tradeDefs as
            // the kind-4 reward.
            table = new byte[][]{
                  {8,9,2},
                  {3,7,4},
                  {17,5,12},
                  {13,10,6},
                  {18,30,16},
                  {23,24,25}};
            pick = GameMain.randomUpTo(table[level-1].length - 1);
            values[2] = table[level-1][pick];
            values[1] = MODE_1;
            break;
      }

      if(!isGood){
         values[0] = (byte)-values[0];
      }
      return values;
   }

   /**
    * Keeps taskLabels index-aligned with tasks and sets it to null when there are no tasks, so
    * readers must check for null.
    */
   public static void refreshTaskLabels() {
      if(tasks.size() <= 0) {
         taskLabels = null;
      } else {
         taskLabels = new String[tasks.size()][4];

         for(int i = 0; i < tasks.size(); i++) {
            taskLabels[i] = describeTask((byte[])tasks.elementAt(i));
         }

      }
   }

   /**
    * Returns {title, message, progress, "/count"}. Progress and suffix stay empty for kinds 1, 3
    * and 4, which have no counter. When byte 6 is 0 the good-side wording is used, otherwise the
    * bad-side wording.
    */
   public static String[] describeTask(byte[] task) {
      String title = "";
      String message = "";
      String valueText = "";
      String suffix = "";
      byte kind = task[0];
      byte id = task[1];
      byte count = task[3];
      int goodFlag = task[6] == 0?1:0;
      switch(kind) {
         case 0:
            String fighterName = GameData.fighterNames[id];
            title = goodFlag != 0?"为民除害":"大屠杀";
            String msgGood = "最近野外越来越危险，希望有人可以消灭#B" + count + "个" + fighterName + "#A恢复下秩序。";
            String msgBad = "有人出高价要求除掉#B" + count + "个" + fighterName + "#A，谁愿意去消灭哪些碍眼的家伙。";
            message = goodFlag != 0?msgGood:msgBad;
            valueText = new StringBuffer().append("").append(task[2]).toString();
            suffix = new StringBuffer().append("/").append(count).toString();
            break;
         case 1:
            String prisonerName = GameData.fighterNames[id];
            title = goodFlag != 0?"营救":"劫狱";
            msgGood = new StringBuffer().append("#B").append(prisonerName).append("#A被陷害入狱，关在#B紫禁城天牢#A，请求各位大侠前去搭救。").toString();
            msgBad = new StringBuffer().append("#B").append(prisonerName).append("#A被捉住关在#B紫禁城天牢#A，我们需要能够去劫狱的高手带他出来。").toString();
            message = goodFlag != 0?msgGood:msgBad;
            break;
         case 2:
            String name = GameMain.materialDefs[id].name;
            title = goodFlag != 0?"收集":"夺取";
            msgGood = new StringBuffer().append("富商们正高价收集#B").append(name).append(count).append("个#A，希望有人可以尽快找到。").toString();
            msgBad = new StringBuffer().append("无论用什么方法都要得到#B").append(name).append(count).append("个#A，即使用抢也可以。").toString();
            message = goodFlag != 0?msgGood:msgBad;
            valueText = new StringBuffer().append("").append(task[2]).toString();
            suffix = new StringBuffer().append("/").append(count).toString();
            break;
         case 3:
            title = "押镖";
            fighterName = GameData.fighterNames[id];
            message = new StringBuffer().append("护送镖银至").append(fighterName).toString();
            break;
         case 4:
            String wantedName = GameData.fighterNames[id];
            // The tier byte selects the regionNames row and byte 2 selects the column, which
            // together give the place named in the message.
            byte region = task[5];
            title = goodFlag != 0?"通缉逃犯":"实行暗杀";
            msgGood = new StringBuffer().append("有人冒充#B").append(wantedName).append("#A在#B").append(regionNames[region][task[2]]).append("#A一带为非作歹，官府出重金悬赏此通缉犯。").toString();
            msgBad = new StringBuffer().append("在#B").append(regionNames[region][task[2]]).append("#A一带活动的#B").append(wantedName).append("#A已经暴露了身份，正被通缉，必须除掉他。").toString();
            message = goodFlag != 0?msgGood:msgBad;
            break;
      }
      return new String[]{title, message, valueText, suffix};
   }


   /**
    * index is a slot code from slotKinds and row is the slot to fill. Example: code 13 gives kind
    * 3 at tier 2, and kind 3 is then redrawn as kind 0 or kind 2 before the row is built.
    */
   public void fillSlot(int index, int row) {
      int kind = index % this.stride;
      int group = index / this.stride;
      int pick;
      if(kind == MODE_3) {
         pick = GameMain.randomUpTo(1);
         switch(pick) {
            case 0:
               kind = KIND_0;
               break;
            case 1:
               kind = KIND_2;
         }
      }

      // Bytes 2 to 4 are cleared because the row is reused between rebuilds; the kind 3 and kind 4
      // cases then set byte 2 again.
      slotData[row][2] = 0;
      slotData[row][3] = 0;
      slotData[row][4] = 0;
      slotData[row][5] = (byte)group;
      slotData[row][6] = (byte)(isGood?0:1);
      byte value;
      switch(kind) {
         case 0:
            pick = GameMain.randomUpTo(this.pool0[group].length - 1);
            value = this.pool0[group][pick];
            slotData[row][0] = KIND_0;
            slotData[row][1] = value;
            // The kill target count is drawn between 8 and 15, as these bounds are passed to
            // GameMain.randomBetween.
            slotData[row][3] = (byte)GameMain.randomBetween(8, 15);
            break;
         case 1:
            pick = GameMain.randomUpTo(this.pool1[group].length - 1);
            value = this.pool1[group][pick];
            slotData[row][0] = KIND_1;
            slotData[row][1] = value;
            slotData[row][3] = MODE_1;
            break;
         case 2:
            pick = GameMain.randomUpTo(this.pool2[group].length - 1);
            value = this.pool2[group][pick];
            slotData[row][0] = KIND_2;
            slotData[row][1] = value;
            slotData[row][3] = (byte)GameMain.randomBetween(4, 6);
            break;
         case 3:
            slotData[row][0] = KIND_3;
            slotData[row][1] = MODE_2;
            slotData[row][2] = MODE_1;
            slotData[row][3] = MODE_1;
            break;
         case 4:
            pick = GameMain.randomUpTo(this.pool4[group].length - 1);
            value = this.pool4[group][pick];
            // The pool column is stored here so that describeTask can pick the matching
            // regionNames entry.
            slotData[row][2] = (byte)pick;
            slotData[row][0] = KIND_4;
            slotData[row][1] = value;
            slotData[row][3] = MODE_1;
      }

      // The values are derived last because deriveSlotValues reads bytes 0 and 5, which are set
      // above.
      byte[] values = deriveSlotValues(slotData[row]);
      slotData[row][7] = values[0];
      slotData[row][8] = values[1];
      slotData[row][9] = values[2];
   }

   /**
    * Keeps drawing until the value differs from every code held in slots 0 to 2, including codes
    * left from the last rebuild. Slots 3 to 5 are never compared, so codes there can repeat. A
    * positive level limits the draw to that level's tier; otherwise any code up to randomLimit can
    * come up.
    */
   public void pickSlotKind(int slot, int level) {
      boolean found = false;
      while(!found) {
         found = true;
         byte value = (byte)(level > 0?this.pickGroupValue(level):GameMain.randomUpTo(this.randomLimit));
         for(int j = 0; j < slotKinds.length; j++) {
            if(j < SLOT_COUNT /2 && slotKinds[j] == value) {
               found = false;
            }
         }

         if (found) {
            slotKinds[slot] = value;
         }
      }

   }

   /**
    * Example: level 37 gives tier 37 / 25 = 1, so the bounds are 5 and 9, which covers the five
    * kinds of tier 1.
    */
   public byte pickGroupValue(int level) {
      return (byte)GameMain.randomBetween(level / this.groupSize * this.stride, (level / this.groupSize + 1) * this.stride - 1);
   }

   public static boolean hasTaskOfKind(byte kind) {
      for(int i = 0; i < tasks.size(); i++) {
         byte[] task = (byte[])tasks.elementAt(i);
         if(task[0] == kind) {
            return true;
         }
      }

      return false;
   }

   /**
    * Refuses a second task of the same kind and shows a message. The copy keeps the accepted task
    * separate from the slotData row, which later fillSlot calls overwrite. syncItemTasks then runs
    * so a new collect task counts the materials already owned.
    */
   public static boolean addTask(byte[] task) {
      if(hasTaskOfKind(task[0])) {
         GameCanvas.queueText("同类型任务只能接一个");
         return false;
      } else {
         byte[] copy = new byte[task.length];
         System.arraycopy(task, 0, copy, 0, task.length);
         tasks.addElement(copy);
         GameCanvas.queueText("接受了新的任务");
         refreshTaskLabels();
         syncItemTasks();
         return true;
      }
   }

   public static boolean hasPendingKillTask() {
      int count = tasks.size();

      for(int i = 0; i < count; i++) {
         byte[] task = (byte[])tasks.elementAt(i);
         if(task[0] == KIND_0 || task[0] == KIND_4) {
            return true;
         }
      }

      return false;
   }

   /**
    * Called with the id of a defeated fighter. A matching kind-4 task completes at once. A kind-0
    * task adds one to its progress until it reaches byte 3, then sets the done flag. Only the
    * first task that changes is updated per call, and a kill task whose progress is already full
    * is skipped.
    */
   public static void advanceTask(int fighterId) {
      int count = tasks.size();

      for(int i = 0; i < count; i++) {
         byte[] task = (byte[])tasks.elementAt(i);
         if((task[0] == KIND_0 || task[0] == KIND_4) && task[1] == fighterId) {
            String name = GameData.fighterNames[task[1]];
            if(task[0] == KIND_4) {
               GameCanvas.queueText("通缉" + name + "任务完成");
               task[4] = 1;
               refreshTaskLabels();
               return;
            }

            if(task[2] < task[3]) {
               ++task[2];
               if(task[2] >= task[3]) {
                  GameCanvas.queueText("消灭" + name + "任务完成");
                  task[4] = 1;
               }

               tasks.setElementAt(task, i);
               refreshTaskLabels();
               return;
            }
         }
      }

   }

   /**
    * The flag is reset on each call, so it reflects only the id passed in.
    */
   public static void updateTeamState(int id) {
      hasPendingRescue = false;
      int count = tasks.size();

      for(int i = 0; i < count; i++) {
         byte[] task = (byte[])tasks.elementAt(i);
         if(task[0] == KIND_1 && task[1] == id) {
            boolean found = false;

            for(int j = 0; j < GameMain.teamSlots.length; j++) {
               if(GameMain.teamSlots[j] == id) {
                  found = true;
               }
            }

            if(!found) {
               hasPendingRescue = true;
            }
         }
      }

   }

   /**
    * Reason 0 shows a leave message and reason 1 a death message; any other reason frees the slot
    * without a message. Returns false when the id is not in the team.
    */
   public static boolean releaseMember(int id, int reason) {
      for(int i = 0; i < GameMain.teamSlots.length; i++) {
         if(GameMain.teamSlots[i] == id) {
            String name = GameData.fighterNames[GameMain.teamSlots[i]];
            GameMain.teamSlots[i] = -1;
            GameCanvas.refreshParty(false);
            if(reason == 0) {
               GameCanvas.queueText(new StringBuffer().append(name).append("离开队伍").toString());
            } else if(reason == 1) {
               GameCanvas.queueText(new StringBuffer().append(name).append("死亡").toString());
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Recomputes progress from inventory. Bytes 2 and 4 are reset first, so losing items undoes
    * completion. Each matching stack overwrites the count rather than adding to it, and the count
    * is capped at byte 3: needing 5 and owning 7 gives 5 and sets the task done.
    */
   public static void syncItemTasks() {
      int count = tasks.size();

      for(int i = 0; i < count; i++) {
         byte[] task = (byte[])tasks.elementAt(i);
         if(task[0] == KIND_2) {
            int itemCount = GameMain.materialItems.size();
            task[2] = task[4] = 0;

            for(int j = 0; j < itemCount; j++) {
               short[] item = (short[])GameMain.materialItems.elementAt(j);
               if(task[1] == (byte)item[0]) {
                  task[2] = (byte)item[1];
                  task[2] = (byte)Math.min(task[3], task[2]);
                  if(task[2] >= task[3]) {
                     task[4] = 1;
                     tasks.setElementAt(task, i);
                  }
               }
            }

            refreshTaskLabels();
         }
      }

   }

   /**
    * Pays only the tasks whose alignment byte equals the argument. Kind 3 has no case here, so
    * those tasks stay in the list.
    */
   public static void claimRewards(int alignment) {
      rewardGiven = false;

      for(int i = 0; i < tasks.size(); i++) {
         byte[] task = (byte[])tasks.elementAt(i);
         if(task[6] == alignment) {
            switch(task[0]) {
               case 0:
                  if(task[4] == 1) {
                     GameMain.fame += task[7];
                     GameCanvas.queueText(new StringBuffer().append("获得声望").append(task[7]).toString());
                     GameMain.gold += task[9] * 100;
                     GameCanvas.queueText(new StringBuffer().append("获得金钱").append(task[9] * 100).toString());
                     // The index steps back because removeElementAt shifts the next task into
                     // index i, and without this it would be skipped.
                     tasks.removeElementAt(i);
                     refreshTaskLabels();
                     --i;
                     rewardGiven = true;
                  }
                  break;
               case 1:
                  // The rescue counts as done when the prisoner is in the team; releaseMember then
                  // removes them with the leave message.
                  if(releaseMember(task[1], 0)) {
                     GameMain.fame += task[7];
                     GameCanvas.queueText(new StringBuffer().append("获得声望").append(task[7]).toString());
                     GameMain.gold += task[9] * 100;
                     GameCanvas.queueText(new StringBuffer().append("获得金钱").append(task[9] * 100).toString());
                     tasks.removeElementAt(i);
                     refreshTaskLabels();
                     --i;
                     rewardGiven = true;
                  }
                  break;
               case 2:
                  if(task[4] == 1) {
                     GameMain.fame += task[7];
                     GameCanvas.queueText(new StringBuffer().append("获得声望").append(task[7]).toString());
                     GameMain.addEquipment(task[9], true, true);
                     // Removes the required count of the collected material from the player's
                     // materials.
                     GameMain.removeStack(GameMain.materialItems, GameMain.materialDefs, task[1], task[3], true);
                     tasks.removeElementAt(i);
                     refreshTaskLabels();
                     --i;
                     rewardGiven = true;
                  }
                  break;
               case 4:
                  if(task[4] == 1) {
                     GameMain.fame += task[7];
                     GameCanvas.queueText(new StringBuffer().append("获得声望").append(task[7]).toString());
                     // MODE_3 - 2 is 1, so exactly one reward item is added.
                     GameMain.addStack(GameMain.ownedItems, GameMain.tradeDefs, task[9], MODE_3-2, true);
                     tasks.removeElementAt(i);
                     refreshTaskLabels();
                     --i;
                     rewardGiven = true;
                  }
                  break;
            }
         }
      }

   }
}
