/*
 * Callback contract with separate success and failure messages, plus a string-list delivery.
 */
package com.miderel.wowchat.CodeClass;

import java.util.ArrayList;

public interface API_CallBack {
         void OnSuccess(String message);
         void OnFail(String message);
         void   ArrayData(ArrayList<String> arrayData);
}
