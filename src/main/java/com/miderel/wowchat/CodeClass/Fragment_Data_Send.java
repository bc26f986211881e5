/*
 * Callback interface that hands one string of data to its implementer.
 */
package com.miderel.wowchat.CodeClass;

public interface Fragment_Data_Send {
    void onDataSent(String data);
}
