// Stand-in for record_view's OnRecordListener: the callbacks of one hold-to-record gesture.
package com.devlomi.record_view;

public interface OnRecordListener {
    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
