package com.miderel.wowchat.Contacts;

/**
 * One phone-book contact offered for an SMS invite. color is the avatar colour All_Contacts_F
 * picks at random.
 */
public class Phone_Contacts_Model {
    public String name;
    /**
     * The phone-book number with spaces, '*', '#' and '.' removed; other signs are kept.
     */
    public String number;
    public int color;
}
