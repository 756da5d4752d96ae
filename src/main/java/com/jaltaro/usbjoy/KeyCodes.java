/*
 * Static key tables and shared key state. hidCodes, keyLabels and hidFlags each hold 169 entries
 * and line up by index, so index i pairs a key code with the label shown for it; keyDown and
 * keyLocked add per-index flags sized from keyLabels. indexOfHidCode maps a code back to its
 * index. A synchronized registry records which JoystickData holds each key code. All of it lives
 * at class level, so every caller shares one copy of the tables and the registry.
 */
package com.jaltaro.usbjoy;

import android.view.KeyEvent;

import java.util.HashMap;

public class KeyCodes
{
	/**
	 * Linear search that returns the first matching index, or -1. Some codes appear twice, such as
	 * KEYCODE_COMMA at 110 and 113, KEYCODE_1 at 46 and 128, and KEYCODE_CTRL_LEFT at 12 and 142,
	 * so the later entry is never returned.
	 */
	public static int indexOfHidCode (int keycode)
	{
		for (int i =0; i < KeyCodes.hidCodes.length;i++)
		if (KeyCodes.hidCodes[i] == keycode ) return(i);
		return(-1);
	}

	/**
	 * Lines up with hidCodes by index. KEYCODE_SHIFT_LEFT is stored at indices 113 to 116 and 128
	 * to 138, and every other entry stays 0. At those indices hidCodes holds an unshifted key
	 * code: index 113 is KEYCODE_COMMA labelled "<", and 128 is KEYCODE_1 labelled "!".
	 */
	public static int [] hidFlags = new int [169];

	static {
	// These indices are positions in hidCodes and keyLabels, not key codes.
	hidFlags[113] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[114] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[115] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[116] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[128] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[129] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[130] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[131] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[132] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[133] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[134] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[135] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[136] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[137] = KeyEvent.KEYCODE_SHIFT_LEFT;
	hidFlags[138] = KeyEvent.KEYCODE_SHIFT_LEFT;
	}

	//TODO add application-specific keycodes
	
	
	
	public static int [] hidCodes = {
		
       //custom keys
		0xE6,
		0xE8,
		0xE7,
		0xEC,
		0xE9,
		0xEA,
		0xEB,
		KeyEvent.KEYCODE_DPAD_LEFT,
		KeyEvent.KEYCODE_DPAD_RIGHT,
		KeyEvent.KEYCODE_DPAD_UP,
		KeyEvent.KEYCODE_DPAD_DOWN,
		KeyEvent.KEYCODE_DPAD_CENTER,
		KeyEvent.KEYCODE_CTRL_LEFT,
		KeyEvent.KEYCODE_CTRL_RIGHT,
		KeyEvent.KEYCODE_ALT_LEFT,
		KeyEvent.KEYCODE_ALT_RIGHT,
		KeyEvent.KEYCODE_TAB,
		KeyEvent.KEYCODE_SHIFT_LEFT,
		KeyEvent.KEYCODE_SHIFT_RIGHT,
		//Start at A
		KeyEvent.KEYCODE_A,
		KeyEvent.KEYCODE_B,
		KeyEvent.KEYCODE_C,
		KeyEvent.KEYCODE_D,
		KeyEvent.KEYCODE_E,
		KeyEvent.KEYCODE_F,
		KeyEvent.KEYCODE_G,
		KeyEvent.KEYCODE_H,
		KeyEvent.KEYCODE_I,
		KeyEvent.KEYCODE_J,
		KeyEvent.KEYCODE_K,
		KeyEvent.KEYCODE_L,
		KeyEvent.KEYCODE_M,
		KeyEvent.KEYCODE_N,
		KeyEvent.KEYCODE_O,
		KeyEvent.KEYCODE_P,
		KeyEvent.KEYCODE_Q,
		KeyEvent.KEYCODE_R,
		KeyEvent.KEYCODE_S,
		KeyEvent.KEYCODE_T,
		KeyEvent.KEYCODE_U,
		KeyEvent.KEYCODE_V,
		KeyEvent.KEYCODE_W,
		KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_Y,
		KeyEvent.KEYCODE_Z,
		
		//0
		KeyEvent.KEYCODE_0,
		KeyEvent.KEYCODE_1,
		KeyEvent.KEYCODE_2,
		KeyEvent.KEYCODE_3,
		KeyEvent.KEYCODE_4,
		KeyEvent.KEYCODE_5,
		KeyEvent.KEYCODE_6,
		KeyEvent.KEYCODE_7,
		KeyEvent.KEYCODE_8,
		KeyEvent.KEYCODE_9,
		//NPAD 0
		KeyEvent.KEYCODE_NUMPAD_0,
		KeyEvent.KEYCODE_NUMPAD_1,
		KeyEvent.KEYCODE_NUMPAD_2,
		KeyEvent.KEYCODE_NUMPAD_3,
		KeyEvent.KEYCODE_NUMPAD_4,
		KeyEvent.KEYCODE_NUMPAD_5,
		KeyEvent.KEYCODE_NUMPAD_6,
		KeyEvent.KEYCODE_NUMPAD_7,
		KeyEvent.KEYCODE_NUMPAD_8,
		KeyEvent.KEYCODE_NUMPAD_9,
	
		//PAGE + UP
		KeyEvent.KEYCODE_PAGE_UP,
		KeyEvent.KEYCODE_PAGE_DOWN,
		//F1-F12
		KeyEvent.KEYCODE_F1,
		KeyEvent.KEYCODE_F2,
		KeyEvent.KEYCODE_F3,
		KeyEvent.KEYCODE_F4,
		KeyEvent.KEYCODE_F5,
		KeyEvent.KEYCODE_F6,
		KeyEvent.KEYCODE_F7,
		KeyEvent.KEYCODE_F8,
		KeyEvent.KEYCODE_F9,
		KeyEvent.KEYCODE_F10,
		KeyEvent.KEYCODE_F11,
		KeyEvent.KEYCODE_F12,
		//Buttons
		KeyEvent.KEYCODE_BUTTON_1,
		KeyEvent.KEYCODE_BUTTON_2,
		KeyEvent.KEYCODE_BUTTON_3,
		KeyEvent.KEYCODE_BUTTON_4,
		KeyEvent.KEYCODE_BUTTON_5,
		KeyEvent.KEYCODE_BUTTON_6,
		KeyEvent.KEYCODE_BUTTON_7,
		KeyEvent.KEYCODE_BUTTON_8,
		KeyEvent.KEYCODE_BUTTON_9,
		KeyEvent.KEYCODE_BUTTON_10,
		KeyEvent.KEYCODE_BUTTON_11,
		KeyEvent.KEYCODE_BUTTON_12,
		KeyEvent.KEYCODE_BUTTON_13,
		KeyEvent.KEYCODE_BUTTON_14,
		KeyEvent.KEYCODE_BUTTON_15,
		KeyEvent.KEYCODE_BUTTON_16,
		KeyEvent.KEYCODE_BUTTON_A,
		KeyEvent.KEYCODE_BUTTON_B,
		KeyEvent.KEYCODE_BUTTON_C,
		KeyEvent.KEYCODE_BUTTON_L1,
		KeyEvent.KEYCODE_BUTTON_L2,
		KeyEvent.KEYCODE_BUTTON_R1,
		KeyEvent.KEYCODE_BUTTON_R2,
		KeyEvent.KEYCODE_BUTTON_MODE,
		KeyEvent.KEYCODE_BUTTON_SELECT,
		KeyEvent.KEYCODE_BUTTON_START,
		KeyEvent.KEYCODE_BUTTON_THUMBL,
		KeyEvent.KEYCODE_BUTTON_THUMBR,
		KeyEvent.KEYCODE_BUTTON_X,
		KeyEvent.KEYCODE_BUTTON_Y,
		KeyEvent.KEYCODE_BUTTON_Z,
		
		//symbols
		KeyEvent.KEYCODE_COMMA,
		KeyEvent.KEYCODE_PERIOD,
		KeyEvent.KEYCODE_SLASH,
		
		KeyEvent.KEYCODE_COMMA,//shifted
		KeyEvent.KEYCODE_PERIOD,//shifted
		KeyEvent.KEYCODE_SLASH,//shifted
		KeyEvent.KEYCODE_APOSTROPHE,
		KeyEvent.KEYCODE_SEMICOLON,
		KeyEvent.KEYCODE_EQUALS,
		KeyEvent.KEYCODE_AT,
		KeyEvent.KEYCODE_STAR,		
		KeyEvent.KEYCODE_PLUS,
		KeyEvent.KEYCODE_MINUS,
		KeyEvent.KEYCODE_POUND, //hash
		
         KeyEvent.KEYCODE_SPACE,
         KeyEvent.KEYCODE_HOME,
         KeyEvent.KEYCODE_DEL,
         KeyEvent.KEYCODE_BREAK,
         KeyEvent.KEYCODE_1,//shifted
         KeyEvent.KEYCODE_2,//shifted
         KeyEvent.KEYCODE_3,
         KeyEvent.KEYCODE_4,
         KeyEvent.KEYCODE_5,
         KeyEvent.KEYCODE_6,//shifted
         KeyEvent.KEYCODE_7,
         KeyEvent.KEYCODE_8,//shifted
         KeyEvent.KEYCODE_9,//shifted
         KeyEvent.KEYCODE_LEFT_BRACKET,
         KeyEvent.KEYCODE_RIGHT_BRACKET,
         KeyEvent.KEYCODE_ENTER,
         20121,
         20124,
         KeyEvent.KEYCODE_CTRL_LEFT,
         KeyEvent.KEYCODE_ESCAPE,
         KeyEvent.KEYCODE_POWER,
         KeyEvent.KEYCODE_TV,
         KeyEvent.KEYCODE_TV_INPUT,
         KeyEvent.KEYCODE_TV_POWER,
         
         KeyEvent.KEYCODE_VOLUME_MUTE,
         KeyEvent.KEYCODE_VOLUME_UP,
         KeyEvent.KEYCODE_VOLUME_DOWN,
         KeyEvent.KEYCODE_DVR,
         KeyEvent.KEYCODE_MENU,
         
         KeyEvent.KEYCODE_MEDIA_CLOSE,
         KeyEvent.KEYCODE_MEDIA_EJECT,
         KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
         KeyEvent.KEYCODE_MEDIA_NEXT,
         KeyEvent.KEYCODE_MEDIA_PAUSE,
         KeyEvent.KEYCODE_MEDIA_PLAY,
         KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
         KeyEvent.KEYCODE_MEDIA_PREVIOUS,
         KeyEvent.KEYCODE_MEDIA_RECORD,
         KeyEvent.KEYCODE_MEDIA_REWIND,
         KeyEvent.KEYCODE_MEDIA_STOP,
         
       KeyEvent.KEYCODE_BACK,
       KeyEvent.KEYCODE_MOVE_HOME,
       KeyEvent.KEYCODE_MOVE_END,
         
       //Phone calls
         KeyEvent.KEYCODE_CALL,
         KeyEvent.KEYCODE_ENDCALL,

		
	};
	
	
	/**
	 * Must keep the same length and order as hidCodes: entry i labels hidCodes[i], and
	 * KeyButtonAdapter builds one tile per entry. Adding a key means inserting it at the same
	 * index in both arrays. hidFlags and keyIndexMap are fixed at 169 and would need widening too.
	 */
	public static String[] keyLabels = {
		
		"TOUCH\nEdit-M",
		"TOUCH\nEdit-S",
		"MOUSE\n-JOY-",
		"MOUSE\n-REAL-",
		"Wii-IR\nOn/Off",
		"Wii-IR\nButton",
		"Wii-IR\nCali",
		
		
		"DPAD\nLeft",
		"DPAD\nRight",
		"DPAD\nUp",
		"DPAD\nDown",
		"DPAD\nCenter",
		
		"CTRL\nLeft",
		"CTRL\nRight",
		
		"ALT\nLeft",
		"ALT\nRight",
		
		"TAB",
		
		"SHIFT\nLeft",
		"SHIFT\nRight",

		"A",
		"B",
		"C",
		"D",
		"E",
		"F",
		"G",
		"H",
		"I",
		"J",
		"K",
		"L",
		"M",
		"N",
		"O",
		"P",
		"Q",
		"R",
		"S",
		"T",
		"U",
		"V",
		"W",
		"X",
		"Y",
		"Z",
		
		"0",
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"9",
		
		"NPAD\n0",
		"NPAD\n1",
		"NPAD\n2",
		"NPAD\n3",
		"NPAD\n4",
		"NPAD\n5",
		"NPAD\n6",
		"NPAD\n7",
		"NPAD\n8",
		"NPAD\n9",
		
		"PAGE\nUp",
		"PAGE\nDown",
		
		"F1",
		"F2",
		"F3",
		"F4",
		"F5",
		"F6",
		"F7",
		"F8",
		"F9",
		"F10",
		"F11",
		"F12",
		
		"BUT\n1",
		"BUT\n2",
		"BUT\n3",
		"BUT\n4",
		"BUT\n5",
		"BUT\n6",
		"BUT\n7",
		"BUT\n8",
		"BUT\n9",
		"BUT\n10",
		"BUT\n11",
		"BUT\n12",
		"BUT\n13",
		"BUT\n14",
		"BUT\n15",
		"BUT\n16",
		"BUT\nA",
		"BUT\nB",
		"BUT\nC",
		"BUT\nL1",
		"BUT\nL2",
		"BUT\nR1",
		"BUT\nR2",
		"BUT\nMode",
		"BUT\nSelect",
		"BUT\nStart",
		"BUT Th\nLeft",
		"BUT Th\nRight",
		"BUT\nX",
		"BUT\nY",
		"BUT\nZ",
		
		",",
		".",
		"/",
		
		"<",
		">",
		"?",
		":",
		";",
		"=",
		"@",
		"*",
		"+",
		"-",
		"Pound",
		
		"Space",
		"Home",
		"DEL",
		"BREAK",
		"!",
		"\"",
		"#",
		"$",
		"%",
		"&",
		"'",
		"(",
		")",
		"[",
		"]",
		"Enter",
		"Arrow\nLeft",
		"Arrow\nUp",
		"C=",
		"ESC",
		"POWER", 
		"TV",
		"TV\nInput",
		"TV\nPower",
		
		"VOL\nMute",
		"VOL\n+",
		"VOL\n-",
		"DVR",
		"MENU", 
		
		"MEDIA\nClose",
		"MEDIA\nEject",
		"MEDIA\nForw.",
		"MEDIA\nNext",
		"MEDIA\nPause", "MEDIA\nPlay",
		"MEDIA\nPP", "MEDIA\nPrev",
		"MEDIA\nRec", "MEDIA\nRew",
		"MEDIA\nStop",
		"BACK",
		"POS1",
		"END",
		"CALL",
		"END\nCALL"
		
		

	
	};
	
/////////////////////////////////////////////////////////
///state info
/////////////////////////////////////////////////////////
	
		public static int [] keyIndexMap = new int[169];

		
	
	static {
		// Indices 0 to 6 take 163, 165, 164, 169, 166, 167 and 168 in that order. Index 7 is never
		// assigned and stays 0.
		keyIndexMap[0] = 163;
		keyIndexMap[1] = 165;
		keyIndexMap[2] = 164;
		keyIndexMap[3] = 169;
		keyIndexMap[4] = 166;
		keyIndexMap[5] = 167;
		keyIndexMap[6] = 168;

		// From index 8 to 133 each value is the index minus 7, giving 1 to 126.
		keyIndexMap[8] = 1;
		keyIndexMap[9] = 2;
		keyIndexMap[10] = 3;
		keyIndexMap[11] = 4;
		keyIndexMap[12] = 5;
		keyIndexMap[13] = 6;
		keyIndexMap[14] = 7;
		keyIndexMap[15] = 8;
		keyIndexMap[16] = 9;
		keyIndexMap[17] = 10;
		keyIndexMap[18] = 11;
		keyIndexMap[19] = 12;
		keyIndexMap[20] = 13;
		keyIndexMap[21] = 14;
		keyIndexMap[22] = 15;
		keyIndexMap[23] = 16;
		keyIndexMap[24] = 17;
		keyIndexMap[25] = 18;
		keyIndexMap[26] = 19;
		keyIndexMap[27] = 20;
		keyIndexMap[28] = 21;
		keyIndexMap[29] = 22;
		keyIndexMap[30] = 23;
		keyIndexMap[31] = 24;
		keyIndexMap[32] = 25;
		keyIndexMap[33] = 26;
		keyIndexMap[34] = 27;
		keyIndexMap[35] = 28;
		keyIndexMap[36] = 29;
		keyIndexMap[37] = 30;
		keyIndexMap[38] = 31;
		keyIndexMap[39] = 32;
		keyIndexMap[40] = 33;
		keyIndexMap[41] = 34;
		keyIndexMap[42] = 35;
		keyIndexMap[43] = 36;
		keyIndexMap[44] = 37;
		keyIndexMap[45] = 38;
		keyIndexMap[46] = 39;
		keyIndexMap[47] = 40;
		keyIndexMap[48] = 41;
		keyIndexMap[49] = 42;
		keyIndexMap[50] = 43;
		keyIndexMap[51] = 44;
		keyIndexMap[52] = 45;
		keyIndexMap[53] = 46;
		keyIndexMap[54] = 47;
		keyIndexMap[55] = 48;
		keyIndexMap[56] = 49;
		keyIndexMap[57] = 50;
		keyIndexMap[58] = 51;
		keyIndexMap[59] = 52;
		keyIndexMap[60] = 53;
		keyIndexMap[61] = 54;
		keyIndexMap[62] = 55;
		keyIndexMap[63] = 56;
		keyIndexMap[64] = 57;
		keyIndexMap[65] = 58;
		keyIndexMap[66] = 59;
		keyIndexMap[67] = 60;
		keyIndexMap[68] = 61;
		keyIndexMap[69] = 62;
		keyIndexMap[70] = 63;
		keyIndexMap[71] = 64;
		keyIndexMap[72] = 65;
		keyIndexMap[73] = 66;
		keyIndexMap[74] = 67;
		keyIndexMap[75] = 68;
		keyIndexMap[76] = 69;
		keyIndexMap[77] = 70;
		keyIndexMap[78] = 71;
		keyIndexMap[79] = 72;
		keyIndexMap[80] = 73;
		keyIndexMap[81] = 74;
		keyIndexMap[82] = 75;
		keyIndexMap[83] = 76;
		keyIndexMap[84] = 77;
		keyIndexMap[85] = 78;
		keyIndexMap[86] = 79;
		keyIndexMap[87] = 80;
		keyIndexMap[88] = 81;
		keyIndexMap[89] = 82;
		keyIndexMap[90] = 83;
		keyIndexMap[91] = 84;
		keyIndexMap[92] = 85;
		keyIndexMap[93] = 86;
		keyIndexMap[94] = 87;
		keyIndexMap[95] = 88;
		keyIndexMap[96] = 89;
		keyIndexMap[97] = 90;
		keyIndexMap[98] = 91;
		keyIndexMap[99] = 92;
		keyIndexMap[100] = 93;
		keyIndexMap[101] = 94;
		keyIndexMap[102] = 95;
		keyIndexMap[103] = 96;
		keyIndexMap[104] = 97;
		keyIndexMap[105] = 98;
		keyIndexMap[106] = 99;
		keyIndexMap[107] = 100;
		keyIndexMap[108] = 101;
		keyIndexMap[109] = 102;
		keyIndexMap[110] = 103;
		keyIndexMap[111] = 104;
		keyIndexMap[112] = 105;
		keyIndexMap[113] = 106;
		keyIndexMap[114] = 107;
		keyIndexMap[115] = 108;
		keyIndexMap[116] = 109;
		keyIndexMap[117] = 110;
		keyIndexMap[118] = 111;
		keyIndexMap[119] = 112;
		keyIndexMap[120] = 113;
		keyIndexMap[121] = 114;
		keyIndexMap[122] = 115;
		keyIndexMap[123] = 116;
		keyIndexMap[124] = 117;
		keyIndexMap[125] = 118;
		keyIndexMap[126] = 119;
		keyIndexMap[127] = 120;
		keyIndexMap[128] = 121;
		keyIndexMap[129] = 122;
		keyIndexMap[130] = 123;
		keyIndexMap[131] = 124;
		keyIndexMap[132] = 125;
		keyIndexMap[133] = 126;

		// From here the offset becomes 6, so indices 134 to 168 take 128 to 162 and the value 127
		// appears nowhere.
		keyIndexMap[134] = 128;
		keyIndexMap[135] = 129;
		keyIndexMap[136] = 130;
		keyIndexMap[137] = 131;
		keyIndexMap[138] = 132;
		keyIndexMap[139] = 133;
		keyIndexMap[140] = 134;
		keyIndexMap[141] = 135;
		keyIndexMap[142] = 136;
		keyIndexMap[143] = 137;
		keyIndexMap[144] = 138;
		keyIndexMap[145] = 139;
		keyIndexMap[146] = 140;
		keyIndexMap[147] = 141;
		keyIndexMap[148] = 142;
		keyIndexMap[149] = 143;
		keyIndexMap[150] = 144;
		keyIndexMap[151] = 145;
		keyIndexMap[152] = 146;
		keyIndexMap[153] = 147;
		keyIndexMap[154] = 148;
		keyIndexMap[155] = 149;
		keyIndexMap[156] = 150;
		keyIndexMap[157] = 151;
		keyIndexMap[158] = 152;
		keyIndexMap[159] = 153;
		keyIndexMap[160] = 154;
		keyIndexMap[161] = 155;
		keyIndexMap[162] = 156;
		keyIndexMap[163] = 157;
		keyIndexMap[164] = 158;
		keyIndexMap[165] = 159;
		keyIndexMap[166] = 160;
		keyIndexMap[167] = 161;
		keyIndexMap[168] = 162;
		
		// keyDown, keyLocked and registry are declared further down with no initializers, so the
		// values assigned here are the ones that remain. Adding an initializer to those
		// declarations would run after this block and replace them. keyLabels must be initialised
		// above this block, because its length is read here.
		keyDown = new boolean[keyLabels.length];
		keyLocked = new boolean[keyLabels.length];
		
		
		registry = new HashMap();
		
	}
	
	/**
	 * One flag per key index, lined up with keyLabels; all start false.
	 */
	public static boolean[] keyDown;
	public static boolean[] keyLocked;
	/**
	 * Maps a boxed key code to the JoystickData that claimed it. Within this class it is used only
	 * through the synchronized static methods below, which share the class lock.
	 */
	static HashMap registry;

	/**
	 * Drops every claim, so any code can be registered again.
	 */
	public synchronized static void clearRegistry()
	{
		registry.clear();
	}
	
	/**
	 * First claim wins: jd is stored and true returned only when no non-null holder is recorded.
	 * Otherwise the result is false, even when jd already holds the code. Registering a null jd
	 * returns true but leaves the code looking free.
	 */
	public synchronized static boolean registerKey(final int keyCode, final JoystickData jd)
	{
		
		if (registry.get(keyCode) == null)
		{
			registry.put(keyCode, jd);
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Releases a code only for its current holder, compared by reference. Another JoystickData,
	 * even one that equals it, or a code with no holder gives false and leaves the registry
	 * unchanged.
	 */
	public synchronized static boolean unregisterKey(final int keyCode, final JoystickData jd)
	{
			// keyCode is boxed to an Integer for each lookup, and HashMap matches keys by equals,
			// so the stored entry is found by value.
			if ((registry.get(keyCode) == null) || (registry.get(keyCode) != jd))
			{
				return false;
			} else {
				registry.remove(keyCode);
			}

		return true;
	}
	

	
}
