package com.miderel.wowchat.Live.FavouriteSounds;

import java.util.ArrayList;

/**
 * A sound category: its title and the sounds listed under it.
 */
public class Sound_catagory_Get_Set {
    public String catagory;
    /**
     * Starts empty, never null, so sounds can be added straight away.
     */
    public ArrayList<Sounds_GetSet> sound_list = new ArrayList<>();
}
