package com.miderel.wowchat.Live.FavouriteSounds;

/**
 * One sound of a category: its name, description and thumbnail link.
 */
public class Sounds_GetSet {
    /**
     * No constructor; every field stays null until it is set.
     */
    public String sound_name;
    public String description;
    public String thum;
}
