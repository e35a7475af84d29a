/*
 * Integer-backed enums for screen and session status, annotation kinds, anchor positions, grid
 * layouts, login mode, widget state and theme. Most of them store a code in the constructor and
 * return it from intValue, and a static fromInt maps a code back to a constant. Any code fromInt
 * does not recognise falls back to a default constant instead of throwing. MXWidgetState has no
 * fromInt, and MXSessionState carries no code at all.
 */
package com.peltetia.mexplorer.util;

@SuppressWarnings("unused")
public class MXEnum
{
	public enum MXScreenStatus
	{
		MXScreenStatusCreate(0),
		MXScreenStatusUpdate(1),
		MXScreenStatusDelete(2),
		MXScreenStatusUploaded(3),
		MXScreenStatusCompleted(4);

		private int value = 0;

		MXScreenStatus(int id)
		{
			this.value = id;
		}

		/**
		 * Codes 1–4 map to their constants, while 0 and anything else (for example 7 or -1) give
		 * MXScreenStatusCreate. So fromInt(x.intValue()) returns x, but an unknown code is
		 * silently read as Create.
		 */
		public static MXScreenStatus fromInt(int v)
		{
			switch (v)
			{
				case 1:
					return MXScreenStatusUpdate;
				case 2:
					return MXScreenStatusDelete;
				case 3:
					return MXScreenStatusUploaded;
				case 4:
					return MXScreenStatusCompleted;
			}

			return MXScreenStatusCreate;
		}

		public int intValue()
		{
			return this.value;
		}
	}

	public enum MXSessionStatus
	{
		MXSessionStatusCreate(0),
		MXSessionStatusUpdate(1),
		MXSessionStatusDelete(2),
		MXSessionStatusUploaded(3),
		MXSessionStatusCompleted(4);

		private int value = 0;

		MXSessionStatus(int id)
		{
			this.value = id;
		}

		/**
		 * Same mapping as MXScreenStatus.fromInt: codes 1–4 give their constants, and 0 or any
		 * unlisted value gives MXSessionStatusCreate.
		 */
		public static MXSessionStatus fromInt(int v)
		{
			switch (v)
			{
				case 1:
					return MXSessionStatusUpdate;
				case 2:
					return MXSessionStatusDelete;
				case 3:
					return MXSessionStatusUploaded;
				case 4:
					return MXSessionStatusCompleted;
			}

			return MXSessionStatusCreate;
		}

		public int intValue()
		{
			return this.value;
		}
	}

	public enum MXAnnotationType
	{
		Invalid(-1),
		Select(0),
		Arrow(1),
		Pencil(2),
		Rectangle(3),
		Ellipse(4),
		Blackout(5),
		TextBox(6),
		Tap(7),
		DoubleTap(8),
		LongPress(9),
		PanLeft(10),
		PanRight(11),
		PanUp(12),
		PanDown(13),
		SwipeLeft(14),
		SwipeRight(15),
		SwipeUp(16),
		SwipeDown(17),
		PinchIn(18),
		PinchOut(19),
		CheckOn(20),
		CheckOff(21),
		InputText(22),
		ChangeValue(23),
		/**
		 * Note jumps to 99, so codes 24–98 have no constant, and fromInt returns Invalid for them.
		 */
		Note(99);

		private int value;

		MXAnnotationType(int i)
		{
			this.value = i;
		}

		/**
		 * Every listed code returns its constant. Any other value, such as 24 or -5, returns
		 * Invalid, whose intValue is -1.
		 */
		public static MXAnnotationType fromInt(int i)
		{
			switch (i)
			{
				case 0:
					return Select;
				case 1:
					return Arrow;
				case 2:
					return Pencil;
				case 3:
					return Rectangle;
				case 4:
					return Ellipse;
				case 5:
					return Blackout;
				case 6:
					return TextBox;
				case 7:
					return Tap;
				case 8:
					return DoubleTap;
				case 9:
					return LongPress;
				case 10:
					return PanLeft;
				case 11:
					return PanRight;
				case 12:
					return PanUp;
				case 13:
					return PanDown;
				case 14:
					return SwipeLeft;
				case 15:
					return SwipeRight;
				case 16:
					return SwipeUp;
				case 17:
					return SwipeDown;
				case 18:
					return PinchIn;
				case 19:
					return PinchOut;
				case 20:
					return CheckOn;
				case 21:
					return CheckOff;
				case 22:
					return InputText;
				case 23:
					return ChangeValue;
				case 99:
					return Note;
			}
			return Invalid;
		}

		public int intValue()
		{
			return value;
		}
	}

	public enum MXAnchorPointPosition
	{
		/**
		 * Invalid holds -1 so that One..Eight use 0..7. For example, fromInt(0) is One and
		 * fromInt(8) is Invalid.
		 */
		Invalid(-1),
		One(0),
		Two(1),
		Three(2),
		Four(3),
		Five(4),
		Six(5),
		Seven(6),
		Eight(7);

		private int value;

		MXAnchorPointPosition(int i)
		{
			this.value = i;
		}

		public static MXAnchorPointPosition fromInt(int i)
		{
			switch (i)
			{
				case 0:
					return One;
				case 1:
					return Two;
				case 2:
					return Three;
				case 3:
					return Four;
				case 4:
					return Five;
				case 5:
					return Six;
				case 6:
					return Seven;
				case 7:
					return Eight;
			}
			return Invalid;
		}

		public int intValue()
		{
			return value;
		}
	}

	public enum MXGridType
	{
		NoGrid(0),
		Diagonal(1),
		Column(2),
		Row(3),
		Square(4);

		private int value;

		MXGridType(int i)
		{
			value = i;
		}

		/**
		 * Codes 1–4 give their grid types; 0 and any unknown value give NoGrid.
		 */
		public static MXGridType fromInt(int i)
		{
			switch (i)
			{
				case 1:
					return Diagonal;
				case 2:
					return Column;
				case 3:
					return Row;
				case 4:
					return Square;
			}
			return NoGrid;
		}

		public int intValue()
		{
			return value;
		}
	}

	public enum MXLoginMode
	{
		MXLoginModeNormal(0),
		MXLoginModeGuess(1);

		private int value = 0;

		MXLoginMode(int val)
		{
			value = val;
		}

		/**
		 * Only 1 gives MXLoginModeGuess; every other value, negatives included, gives
		 * MXLoginModeNormal.
		 */
		public static MXLoginMode fromInt(int val)
		{
			if (val == 1)
			{
				return MXLoginModeGuess;
			}

			return MXLoginModeNormal;
		}

		public int intValue()
		{
			return value;
		}
	}

	/**
	 * There is no fromInt here, so turning a stored code back into a constant needs its own
	 * mapping.
	 */
	public enum MXWidgetState
	{
		IdleOrNew(0),
		Recording(1),
		RecodingToEdit(2),
		Paused(3),
		PausedToEdit(4),
		Stopped(5);

		private int value;

		MXWidgetState(int i)
		{
			value = i;
		}

		public int intValue()
		{
			return value;
		}
	}

	public enum MXTheme
	{
		MXThemeDark(0),
		MXThemeLight(1);

		private final int value;

		MXTheme(int val)
		{
			value = val;
		}

		/**
		 * 1 gives the light theme; 0 and every other value fall through to dark.
		 */
		public static MXTheme fromInt(int val)
		{
			switch (val)
			{
				case 1:
					return MXThemeLight;
				case 0:
				default:
					return MXThemeDark;
			}
		}

		public int intValue()
		{
			return value;
		}
	}

	/**
	 * No explicit codes, so only ordinal() tells these apart, and reordering the constants changes
	 * that value.
	 */
	public enum MXSessionState
	{
		MXSessionStateNew,
		MXSessionStateRecording,
		MXSessionStateStopping
	}
}
