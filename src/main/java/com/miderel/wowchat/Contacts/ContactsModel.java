/*
 * Serializable record of a contact: name, phone number and country code, picture link, creation
 * and update times, and other fields, all stored as strings.
 */
package com.miderel.wowchat.Contacts;

import java.io.Serializable;

public class ContactsModel implements Serializable {
      public String _id;
      public String name;
      public String phoneNumber;
      public String countryCode;
      public String image;
      public String createdAt;
      public String updatedAt;
      public String __v;
      public String deviceToken;
      public String is_admin;

}
