/*
 * Runs an in-game purchase screen that is paid for by sending one or more SMS text messages.
 * loadConfig reads /payPoint.txt into parallel static arrays indexed by item. selectItem picks the
 * current item, paint draws the paged prompt and drives a frame-counted send sequence, and
 * handleKey pages or confirms. After confirmation, paint starts a background thread whose run
 * sends one message and sets sendOk and sendDone, which paint polls each frame. When an item's
 * remaining count reaches zero its effect is applied by type; a cancel or failure routes to a
 * screen chosen by type.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPaymentPage implements Runnable
{
   
	/**
	 * Chooses what prepareItem does for each config row: 0 rebuilds the body and address, 1 turns
	 * the item into a single message costing the full price.
	 */
	int mode; //0:buildMessage 1:initCosts

	/**
	 * True while no send is running: startSending clears it, the background thread sets it again,
	 * and paint waits on it at tick 6.
	 */
	public static boolean sendDone = true;
	private  Thread sendThread = null; 
	
	static byte [] types;		//付费类别
	static byte [] remaining;	//剩余未发送短信条数
	static String [] featureNames;
	static String [] prompts;	//首次进入显示的提示框提示
	static byte [] prices;		//付费总价
	static byte [] unitCosts;	//每条信息费
	static String [] bodies;	//短信内容
	static String [] addresses;	//短信地址
	/**
	 * Nonzero means resetRemaining refills the item's message count after completion, so the item
	 * can be bought again.
	 */
	static byte [] resetOnOpen;
	static boolean pagingEnabled;//信息分页
	static boolean ready;
	/**
	 * Frame counter for the send sequence in paint; reset returns it to 0.
	 */
	private int sendTick;
	
	public static final byte STATE_NONE = 0;
	public static final byte STATE_FIRST = 1;
	public static final byte STATE_SECOND= 2;
	public static final byte STATE_THIRD = 3;
	public static final byte STATE_FOURTH = 4;
	public static final byte STATE_FIFTH = 5;
	public static final byte STATE_SIXTH = 6;
	public static final byte STATE_SEVENTH = 7;
	
	/**
	 * Index into the parallel arrays for the item being shown and sent.
	 */
	public static int current;
	/**
	 * header and defaultAddress hold the current config row's body and address while buildMessage
	 * rebuilds that row.
	 */
	static String header;
	static String codeA = "83";
	static String codeB = "144";
	static String codeC = "Z600";
	static String fieldB;
	static String fieldC;
	static String fieldD;
	static String fieldE;
	static String fieldF;
	static String typeCode;
	static String indexText;
	static String label;
	static String defaultAddress;

	/**
	 * Set by the confirm key; while true, paint runs the send sequence and handleKey ignores every
	 * key.
	 */
	boolean confirmed;
	int pageCount;
	int pageIndex;
	
	static boolean sendOk = true;
	
	private String smsPrefix = "sms://";
	String payloadText = "123";
	
	
	public static final byte KIND_ONE=1;
	public static final byte KIND_TWO=2;//重置武将状态
	public static final byte KIND_THREE=3;//加20000两
	public static final byte KIND_FIVE=5;
	public static final byte KIND_FOUR=4;

	private int linesPerPage = 11;	//每页显示行数
	private int wrapWidth = 11;		//每行折行宽度
	
	public SmsPaymentPage()
	{
		loadConfig();

	}
	
	private  void loadConfig()
	{
		String data = GameState.readText("/payPoint.txt");

		String[] head = Callback.split(data, "\n");
		String[] items = Callback.split(head[0], "=");
		// Only the exact text "true" enables paging; a line without "=" makes items[1] throw.
		SmsPaymentPage.pagingEnabled = items[1].equals("true")?true:false;

		items = Callback.split(head[1], "=");
		SmsPaymentPage.ready= items[1].equals("true")?true:false;
		
		String[] entries = new String[head.length - 2];
		System.arraycopy(head, 2, entries, 0, entries.length);

		remaining = new byte[entries.length];
		unitCosts = new byte[entries.length];
		bodies = new String[entries.length];
		addresses = new String[entries.length];
		types = new byte[entries.length];
		prices = new byte[entries.length];
		resetOnOpen = new byte[entries.length];
		featureNames = new String[entries.length];
		prompts = new String[entries.length];
		fieldB = fieldC = fieldD = fieldE = fieldF = "";
		
		for (int i = 0; i < entries.length; i++) 
		{
			// Field order is unit cost, body, address, type, price, reset flag, feature name,
			// prompt prefix.
			String[] parts = Callback.split(entries[i], "#");
			unitCosts[i] = Byte.parseByte(parts[0]);
			bodies[i] = parts[1];
			addresses[i] = parts[2];
			types[i] = Byte.parseByte(parts[3]);
			prices[i] = Byte.parseByte(parts[4]);
			resetOnOpen[i] = Byte.parseByte(parts[5]);
			featureNames[i] = parts[6];
			// Integer division: price 6 at unit cost 2 gives 3 messages, price 5 at 2 gives 2, and
			// a unit cost of 0 throws ArithmeticException.
			remaining[i] = (byte) (prices[i] / unitCosts[i]);
			// These must be set before prepareItem, because buildMessage reads them to rebuild
			// this row.
			defaultAddress = addresses[i];
			header = bodies[i];
			this.prepareItem(i);
			String text = "需支付信息费" + prices[i]+"元，需发送" + remaining[i] + "条短信，"
							+ unitCosts[i] + "元/条(不含通信费)。是否发送？";
			// For price 6 and unit cost 2, the prompt asks to pay 6 by sending 3 messages at 2
			// each.
			prompts[i] = parts[7] + text;
		}
	}
	
	/**
	 * While the first-type item still has messages left, choosing any other item only sets current
	 * and routes through onSendFailed. Otherwise the page opens, unless i is -1, which keeps
	 * current.
	 */
	public void selectItem(int i)
	{
		if (i != findTypeIndex(STATE_FIRST) && remaining[findTypeIndex(STATE_FIRST)] != 0)
		{
			current = i;
			this.onSendFailed();
		}
		else
		{
			if (i != -1)
			{
				GameCanvas.setScreen((byte)110);
				current = i;
			}	
			reset();
		}
	}
	
	/**
	 * True when no message of the current item has been sent yet, so paint shows the configured
	 * prompt instead of progress text.
	 */
	private boolean allSent()
	{
		return remaining[current] == prices[current] / unitCosts[current];
	}
	
	private void reset()
	{
		confirmed = false;
		pageCount = pageIndex = sendTick = 0;
	}
	
	/**
	 * Each confirmed message gets a new thread; sendDone is cleared first so paint waits for this
	 * send.
	 */
	private void startSending()
	{
		sendDone = false;
		sendThread = new Thread(this);
		sendThread.start();
	}
	
	public void prepareItem(int i)
	{
		switch (mode)
		{
			case 0:
				buildMessage(i);
				break;
			case 1:
				initCosts(i);
				break;
		}
	}
	
	/**
	 * Types 1, 2 and 3 map to codes "01", "02" and "06", and any other type maps to "17". The
	 * parts are joined with single spaces, so empty fields leave runs of spaces.
	 */
	void buildMessage(int itemId)
	{
		switch (types[itemId])
		{
			case STATE_FIRST:
			{
				typeCode = "01";
				break;
			}
			case STATE_SECOND:
			{
				typeCode = "02";
				break;
			}
			case STATE_THIRD:
			{
				typeCode = "06";
				break;
			}
			default:
			{
				typeCode = "17";
				break;
			}
		}
		
		// Pads to two digits: item 3 gives "03" and item 12 gives "12".
		if (itemId < 10)
			indexText = "0".concat(Integer.toString(itemId));
		else
			indexText = Integer.toString(itemId);
		
		addresses[itemId] = defaultAddress;
		bodies[itemId] = new StringBuffer().append(header).append(" ").append(codeA).append(" ").append(codeB).append(" ").append(codeC).append(" ").
											append(fieldB).append(" ").append(fieldC).append(" ").append(fieldD).append(" ").append(fieldE).append(" ").
											append(fieldF).append(" ").append(typeCode).append(" ").append(indexText).append(" ").append(codeC).toString();
	}
	
	/**
	 * Makes the item one message that carries the full price.
	 */
	void initCosts(int i)
	{
		unitCosts[i] = prices[i];
		remaining[i] = 1;
		int operatorId;
		switch (types[i])
		{
			case STATE_FIRST:
			{
				operatorId = 1;
				break;
			}
			case STATE_THIRD:
			{
				operatorId = 2;
				break;
			}
			case STATE_FIFTH:
			{
				operatorId = 3;
				break;
			}
			default:
			{
				operatorId = 4;
				break;
			}			
		}
	}

	public void paint(Graphics g, int ox, int oy)
	{
		SpritePool.addShapeChecked((byte) 1, ox, oy, 240, 320, true, 20, 0x0000, 10000);

		String msg = prompts[current];
		if (!this.allSent())
		{
			// With total 3 and remaining 2, the text reports 1 sent and asks about the 2nd.
			int total = prices[current] / unitCosts[current];
			msg = "您选择[" + featureNames[current] + "]功能，需要花费" + prices[current] + "元，发送" + total + 
			      "条短信, " + unitCosts[current] + "元/条（不含通讯费）。您已经发送了" + (total - remaining[current]) +
			      "条短信，是否继续发送第" + (total - remaining[current] + 1) + "条？";
		}
		String[] lines = GameCanvas.wrapText(msg, this.wrapWidth);

		// Ceiling division: 23 lines at 11 per page gives 22/11+1 = 3 pages.
		this.pageCount = (lines.length - 1) / this.linesPerPage + 1;
		// Wraps an out-of-range index: -1 with 3 pages becomes 2.
		if (this.pageIndex >= this.pageCount || this.pageIndex < 0)
			this.pageIndex = (this.pageIndex + this.pageCount) % this.pageCount;

		int index = this.pageIndex * this.linesPerPage;
		for (int i = 0; (i < this.linesPerPage) && (index + i < lines.length); i++) 
			SpritePool.addText((byte) 4, lines[(index + i)], ox + 240 / 2, oy + 10 + i * 19, 17, 0xFFF8A9, 10000);

		if (this.pageIndex != 0)
			SpritePool.addText((byte) 4, "<<", ox + 240 / 2 - 1, oy + 320 - 1, 40, GameCanvas.animTick % 3 == 0 ? 16777215 : 16711680, 10000);
		if (this.pageIndex != this.pageCount - 1)
			SpritePool.addText((byte) 4, ">>", ox + 240 / 2 + 1, oy + 320 - 1, 36, GameCanvas.animTick % 3 == 0 ? 16777215 : 16711680, 10000);

		if (this.confirmed)
		{
			SpritePool.addShapeChecked((byte) 1, ox + 240 / 2 - 60, oy + 320 / 2 - 10, 124, 28, true, 20, 0x0000, 10000);
			SpritePool.addShapeChecked((byte) 1, ox + 240 / 2 - 60 + 1, oy + 320 / 2 - 10 + 1, 122, 26, true, 20, 0x6EB0FF, 10000);
			SpritePool.addShapeChecked((byte) 1, ox + 240 / 2 - 60 + 2, oy + 320 / 2 - 10 + 2, 120, 24, true, 20, 0x0000, 10000);
			// Ticks 0 to 4 count frames, tick 5 starts the send, tick 6 holds until sendDone, and
			// ticks then climb to 40.
			if (sendTick == 5)
			{
				startSending();
				sendTick++;
			}
			else if (sendTick == 6)
			{
				if (sendDone)
					sendTick++;
			}
			else
			{
				sendTick++;
			}
			
			// "Please wait" shows until tick 20, then the result until tick 40.
			if (sendTick < 20)
				SpritePool.addText((byte) 4, "请稍候", ox + 240 / 2, oy + 320 / 2 - 10 + 2, 17, 0xFFFFFF, 10000);
			else	
				SpritePool.addText((byte) 4, sendOk ? "发送成功" : "发送失败", ox + 240 / 2, oy + 320 / 2 - 10 + 2, 17, 0xFFFFFF, 10000);
			
			// At tick 40 one successful message is counted; the last one applies the item's
			// effect, otherwise the page resets for the next message.
			if (sendTick >= 40)
			{
				if (sendOk)
				{
					remaining[current]--;
					if (remaining[current] == 0)
						onSendComplete();
					else
						reset();
					
					GameCanvas.onPaymentSent();
				}
				else
					onSendFailed();
				
				reset();
			}
		}

		// The confirm label appears exactly when handleKey would accept confirmation.
		if ((!pagingEnabled) || (this.pageIndex == this.pageCount - 1))
			SpritePool.addText((byte) 4, "确定", ox + 2, oy + 320 - 2, 36, 0xFFF8A9, 10000);
		SpritePool.addText((byte) 4, "返回", ox + 240 - 2, oy + 320 - 2, 40, 0xFFF8A9, 10000);
	}
	
	/**
	 * Bag entries are short pairs of item id and count. An existing id has its count raised and
	 * capped at 99; otherwise a new pair is appended uncapped.
	 */
	public static void addItem(Vector bag, ItemInfo[] itemInfo, int itemId, int itemNum,  boolean message)
	{
		boolean newItem = true;
		for (int i = bag.size() - 1; i >= 0; i--)
		{
			short[] data = (short[])bag.elementAt(i);
			if (data[0] == itemId)
			{
				data[1] =(short) Math.min(99, data[1] + itemNum);
				newItem = false;
				break;
			}
		}
		if (newItem)
		{
			bag.addElement(new short[]{ (short)itemId, (short)itemNum });
		}
		if (message)
		{
			GameCanvas.queueText(new StringBuffer().append("获得").append(itemInfo[itemId].name).append(itemNum).append("个").toString());
		}
	}

	public void handleKey(int key)
	{
		if (this.confirmed)
			return;
		switch (key)
		{
			// 52 and 54 are the character codes of '4' and '6', which page back and forward.
			case 52:
				if (pageIndex > 0)
					pageIndex--;
				break;
			case 54:
				if (pageIndex < this.pageCount - 1)
					pageIndex++;
				break;
			// Confirmation needs the last page when paging is enabled, so the whole prompt has
			// been shown.
			case -6:
				if( (!SmsPaymentPage.pagingEnabled) || this.pageIndex == this.pageCount - 1)
				{
					this.confirmed = true;
				}
				break;
			// Cancel takes the same route as a failed send.
			case -7:
					this.onSendFailed();
				break;
			case -4: 
				if( pageIndex < this.pageCount - 1 )
					pageIndex++; 
				break; 
			case -3:	
				if( pageIndex > 0 )
					pageIndex--;
				break;
		}
	}

	private void resetRemaining()
	{
		if (resetOnOpen[current] != 0)
			remaining[current] = (byte) (prices[current] / unitCosts[current]);
	}
	
	/**
	 * The argument is used as an item index, not a type value.
	 */
	static boolean hasRemaining(int type)
	{
		return remaining[type] > 0;
	}
	
	/**
	 * Returns the first item whose type matches, or 0 when none does, which cannot be told apart
	 * from a match at item 0.
	 */
	byte findTypeIndex(int type)
	{
		byte index = 0;
		for (int x = 0; x < types.length; x++)
			if (types[x] == type)
			{
				index = (byte)x;
				break;
			}
		return index;
	}
	
	/**
	 * The loop body runs once, since it ends by setting sendDone; exceptions from the notify call
	 * are printed and the flag is still set.
	 */
	public void run()
	{
		while(!sendDone)
		{
				sendMessage();
				try
				{
					GameMIDlet.instance.thread.notifyAll();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				sendDone = true;
		}
	}
	
	public boolean sendMessage()
	{
		// A blank address fails without opening a connection.
		if(addresses[current].trim().equals(""))
		{
			sendOk =false;
			return false;
		}
		sendOk = true;
		MessageConnection smsConn = null;
		
		String addrs = smsPrefix + addresses[current];
		payloadText = bodies[current];
		
		try
		{
			smsConn = (MessageConnection) Connector.open(addrs);
			TextMessage msg = (TextMessage) smsConn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(addrs);
			msg.setPayloadText(payloadText);
			smsConn.send(msg);
		}
		catch (Exception e)
		{
			// Any exception while opening or sending marks the send as failed.
			sendOk = false;
			e.printStackTrace();
			System.out.println("message null");
		}
		
		return sendOk;
	}
	
	private void onSendComplete()
	{
		switch (types[current])
		{
			case STATE_FIRST:
			{
				GameCanvas.setScreen((byte)7);
				break;
			}
			case STATE_SECOND:
			{
				// Heals every present player unit to full, clears its status table, returns it
				// home and resets its state.
				for (int i = 0; i < BattleScene.playerUnits.length; i++)
				{
					if (BattleScene.playerUnits[i] != null)
					{
						BattleScene.playerUnits[i].hp = BattleScene.playerUnits[i].maxHp;
						BattleScene.playerUnits[i].drawEnabled = true;
						BattleScene.playerUnits[i].restoreHome();
						BattleScene.playerUnits[i].ready = 1;
						BattleScene.playerUnits[i].statusFlags = new short[7][2];
						BattleScene.playerUnits[i].gotoState((byte)0);
					}
				}
				GameCanvas.setScreen((byte)19);					//重置武将状态
				BattleScene.battleTurns = 0;
				break;
			}
			case STATE_THIRD:
			{
				GameMain.addGold(20000);
				GameCanvas.queueText("获得20000两，请及时存档");
				GameMain.addStack(GameMain.ownedItems, GameMain.tradeDefs, 21, 1, true);
				// Returns to the saved screen when it is 39, 69 or 82, otherwise to screen 7.
				if(GameCanvas.returnState==39)
					GameCanvas.setScreen((byte)39);
				else if(GameCanvas.returnState==69)
					GameCanvas.setScreen((byte)69);
				else if(GameCanvas.returnState==82)
					GameCanvas.setScreen((byte)82);
				else
				GameCanvas.setScreen((byte)7);
				break;
			}
			case STATE_FOURTH:
			{
				GameCanvas.setScreen((byte)7);
				break;
			}
			case STATE_FIFTH:
			{
				GameCanvas.setScreen((byte)7);
				break;
			}
		}
		resetRemaining();
		GameCanvas.onPaymentSent();
	}
	
	/**
	 * Picks the exit screen by the current item's type; types outside 1 to 5 change no screen.
	 */
	private void onSendFailed()
	{
		switch (types[current])
		{
			case STATE_FIRST:
			{
				GameCanvas.setScreen((byte)7);
				break;
			}
			case STATE_SECOND:
			{
				// Marks the revival as declined before leaving the battle.
				BattleScene.revivalDeclined=true;
				BattleScene.returningFromBattle=true;
				GameCanvas.setScreen((byte)14);
				break;
			}
			case STATE_THIRD:
			{
				if(GameCanvas.returnState==39)
					GameCanvas.setScreen((byte)39);
				else if(GameCanvas.returnState==69)
					GameCanvas.setScreen((byte)69);
				else if(GameCanvas.returnState==82)
					GameCanvas.setScreen((byte)82);
				else
				GameCanvas.setScreen((byte)7);
				break;
			}
			case STATE_FOURTH:
			{
				GameCanvas.setScreen((byte)7);
				break;
			}
			case STATE_FIFTH:
			{
				GameCanvas.setScreen((byte)7);
				break;
			}
		}
	}
}
