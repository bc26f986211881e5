/*
 * Holds the server's base address and the endpoint URLs built by appending a path to it.
 */
package com.miderel.wowchat.CodeClass;

public class Config {
/**
 * The fields are not final, but each endpoint is concatenated once during class initialisation, so
 * reassigning base_url later leaves them pointing at the old address.
 */
public static String base_url = "https://api.example/";
    public static String findAppUsers = base_url + "chat/findAppUsers";
    public static String saveUserToken = base_url + "chat/saveUserToken";
    public static String listUserGroups = base_url + "chat/listUserGroups";
    public static String sendNotification = base_url + "chat/sendNotification";
    public static String sendGroupNotifictions = base_url + "chat/sendGroupNotifications";
    public static String deleteAccount= base_url + "chat/deleteUser";
    public static String numberChange= base_url + "chat/numberChange";
    /**
     * getUser and getCallHistoryofSender end with a slash, ready to have a path segment appended.
     */
    public static String getUser= base_url + "chat/getUser/";
    public static String createGroup= base_url + "chat/createGroup";
    public static String listMembersOfGroup= base_url + "chat/listMembersOfGroup";
    public static String editGroup= base_url + "chat/editGroup";
    public static String leaveGroup= base_url + "chat/leaveGroup";
    public static String deleteGroup= base_url + "chat/deleteGroup";
    public static String addGroupMembers= base_url + "chat/addGroupMembers";
    public static String sendCallNotification= base_url + "chat/sendCallNotification";
    public static String getCallHistoryofSender= base_url + "chat/getCallHistoryofSender/";
    public static String createCallHistory= base_url + "chat/createCallHistory";








}
