/*
 * Holds off subclass work until the XWalk runtime reports ready. onCreate builds a delegate with
 * two callbacks: onXWalkReady on completion and onXWalkInitFailed on cancel. onResume forwards to
 * that delegate, so onCreate must run first.
 */
package com.selrimex.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.xwalk.core.XWalkActivityDelegate;

public abstract class XWalkActivityBase extends AppCompatActivity {
    private XWalkActivityDelegate delegate;

    public boolean isDelegateReady() {
        // The delegate is null until onCreate runs, so calling this earlier throws
        // NullPointerException.
        return delegate.isXWalkReady();
    }

    protected abstract void onXWalkReady();
    /**
     * By default a failed start closes the activity; override to recover instead.
     */
    protected void onXWalkInitFailed() { finish(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Runnable cancelCommand =  new Runnable() {
            @Override
            public void run() {
                onXWalkInitFailed();
            }
        };
        Runnable completeCommand = new Runnable() {
            @Override
            public void run() {
                onXWalkReady();
            }
        };
        delegate = new XWalkActivityDelegate(this, cancelCommand, completeCommand);
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }
}
