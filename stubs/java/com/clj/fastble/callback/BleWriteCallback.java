// Stand-in for FastBle's BleWriteCallback (com.clj.fastble.callback), written for this project: hears
// the result of a characteristic write (on the main thread); data goes out as one packet.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
