/*
 * Defines a single back-press hook that a fragment implements and that returns a boolean.
 */
package com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack;

public interface OnBackPressListener {


    boolean onBackPressed();
}
