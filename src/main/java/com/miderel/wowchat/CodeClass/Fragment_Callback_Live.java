/*
 * Callback delivering a single Bundle of data to its listener.
 */
package com.miderel.wowchat.CodeClass;

import android.os.Bundle;

public interface Fragment_Callback_Live {
    void Responce(Bundle bundle);
}
