/*
 * String constants naming the node and fields of user records and the fields of inbox records, so
 * code reading and writing them uses identical spellings. user_Users is the node name and the rest
 * are field keys.
 */
package com.miderel.wowchat.CodeClass;

public class FirebaseVariables {

    //user Table
      public static final String  user_Users ="Users";
      public static final String  user_picture ="picture";
      public static final String  user_email ="email";
      public static final String  user_password ="password";
      public static final String  user_username ="username";
      public static final String  user_uid ="uid";
      public static final String  user_countryCode ="countryCode";
      public static final String  user_number ="number";
      /**
       * The stored key is camel-cased "localTimeEnable" while the constant name is not, so code
       * that matches keys must use the value, not the constant's spelling.
       */
      public static final String  user_localtimeEnable ="localTimeEnable";
      public static final String  user_lastSeenEnable ="lastSeenEnable";
      public static final String  user_token ="token";


        //inbox table
      public static final String  inbox_msg = "msg";
      public static final String inbox_date = "date";
      public static final String inbox_type ="type";
      public static final String inbox_rid = "rid";
      public static final String inbox_timestamp ="timestamp";
      public static final String inbox_status ="status";
      public static final String inbox_sort ="sort";
      public static final String inbox_read ="read";
      public static final String inbox_block ="block";
      public static final String inbox_name ="name";
      public static final String inbox_pic ="pic";








}
