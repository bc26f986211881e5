/*
 * Callback taking a string identifier and a Bundle of extra data.
 */
package com.miderel.wowchat.CodeClass;

import android.os.Bundle;

public interface Fragment_Callback {
    void Fragment_callback(String ID, Bundle bundle);
}
