package com.garvevik.bell;

/**
 * Takes away the progress dialog (3) when it shows with no track to fetch the details of.
 */
public class NoItemRunnable implements Runnable {

    private final Audio75010 activity;

    public NoItemRunnable(Audio75010 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        // removeDialog also drops the managed dialog, so the next show of dialog 3 builds it
        // again.
        this.activity.removeDialog(3);
    }
}
