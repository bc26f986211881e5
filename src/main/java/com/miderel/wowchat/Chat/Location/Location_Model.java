/*
 * Plain holder for one nearby place: its coordinates, display name, vicinity text and place id.
 */
package com.miderel.wowchat.Chat.Location;

public class Location_Model {

    Double latitude, longitude;
    String location, vicinity;

    String place_id;


}
