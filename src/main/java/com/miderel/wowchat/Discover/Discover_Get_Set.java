/*
 * Plain holder for a title, a discription and a list of Home_Get_Set items.
 */
package com.miderel.wowchat.Discover;

import com.miderel.wowchat.Home.Home_Get_Set;

import java.util.ArrayList;

public class Discover_Get_Set {

    String title,discription;
    ArrayList<Home_Get_Set>arrayList;

}
