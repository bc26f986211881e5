/*
 * Listener notified with the new keyboard height and an orientation value.
 */
package com.miderel.wowchat.CodeClass;

public interface KeyboardHeightObserver {
	void onKeyboardHeightChanged(int height, int orientation);
}
