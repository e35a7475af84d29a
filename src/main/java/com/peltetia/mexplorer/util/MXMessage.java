/*
 * Distinct int codes, 0 to 10, name message kinds such as hiding or showing a hotspot, starting
 * various activities, logging out and clearing the session. A new code must not reuse an existing
 * value, or a receiver switching on them could not tell the two apart.
 */
package com.peltetia.mexplorer.util;

@SuppressWarnings("unused")
public class MXMessage
{
	public static final int MSG_HIDE_HOTSPOT                    = 0;
	public static final int MSG_SHOW_HOTSPOT                    = 1;
	public static final int MSG_SESSION_ACTIVITY_START          = 2;
	public static final int MSG_SESSION_ACTIVITY_CREATE         = 3;
	public static final int MSG_CONTINUE_EXISTING_SESSION       = 4;
	public static final int MSG_FLASH_ACTIVITY_START            = 5;
	public static final int MSG_EDITOR_ACTIVITY_START           = 6;
	public static final int MSG_TAKE_NEW_SCREEN                 = 7;
	public static final int MSG_INFORMATION_ACTIVITY_START      = 8;
	public static final int MSG_INFORMATION_ACTIVITY_LOGOUT     = 9;
	public static final int MSG_CLEAR_SESSION                   = 10;
}
