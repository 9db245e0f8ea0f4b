package com.briberix.playmugoiki;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds on the thread that created it. The owner posts
 * runnable through handler and sets running; runnable runs the task and posts itself again
 * while running stays true. Clearing running, or removing runnable from handler, stops it.
 */
public class PeriodicTask
{
    public final Handler handler = new Handler();
    public final Runnable runnable;
    public long interval = 500L;
    public boolean running;

    public PeriodicTask(final Runnable task)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                if (running)
                {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
