/*
 * Passes each intent it receives to handleIntent of the BaseFragment given to its constructor.
 */
package com.garmetra.edismart.common;

import android.content.Context;
import android.content.Intent;

import glib.broadcastreciver.BaseBroadcastReceiver;

public class FragmentBroadcastReceiver extends BaseBroadcastReceiver<BaseFragment> {

    public FragmentBroadcastReceiver(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        getReferent().handleIntent(intent);
    }
}
