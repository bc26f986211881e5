/*
 * Holds one group's id, admin id, picture URL, name and members, and is Serializable so it can
 * travel in a Bundle.
 */
package com.miderel.wowchat.Groups;

import com.miderel.wowchat.Contacts.ContactsModel;

import java.io.Serializable;
import java.util.ArrayList;

public class Group_Model implements Serializable {

   public String _id,admin_id,image,name;
    public ArrayList<ContactsModel> member_list ;

}
