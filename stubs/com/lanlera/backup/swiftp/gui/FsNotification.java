/* Stand-in for a receiver of the FTP-server module, which is not part of this tree: it does nothing. */
package com.lanlera.backup.swiftp.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FsNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
