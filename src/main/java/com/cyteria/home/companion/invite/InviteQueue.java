package com.cyteria.home.companion.invite;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collapses bursts of incoming invites. Each enqueue restarts a one-second timer, and only the
 * invite left after the drain is passed on to CallService.
 */
public class InviteQueue {
    private Context context;
    private Timer timer;
    private LinkedList <Invite> queue;
    private DrainTask pendingTask;

    public InviteQueue(Context context)
    {
        this.context  = context;
        timer = new Timer();
        queue = new LinkedList<>();
    }

    public synchronized void enqueue(Invite invite)
    {
        queue.addLast(invite);
        Log.i(getClass().getSimpleName(), "Added: " + invite.getState() +
                                ". Queue size: " + queue.size());
        scheduleDrain();
    }

    /**
     * The previous task is cancelled first, so invites arriving less than a second apart are
     * drained once, one second after the last of them.
     */
    private void scheduleDrain()
    {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = new DrainTask();
        timer.schedule(pendingTask, 1000);
    }

    private void dispatchInvite(Invite invite)
    {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction("ACTION_HANDLE_INVITE");
        intent.putExtra("CALL_INVITE", invite);
        context.startService(intent);
    }

    private class DrainTask extends TimerTask {
        @Override
        public void run() {
            // Held as enqueue holds it, so the caller's thread can't change the queue meanwhile.
            synchronized (InviteQueue.this) {
                Log.i(InviteQueue.class.getSimpleName(), "Starting handling invites task");
                dropAccumulatedInvites();
                // After dropping, at most one invite is left. A lone invite is dispatched as is,
                // even a cancelled one.
                if (queue.isEmpty() == false) {
                    Invite invite = queue.removeFirst();
                    if (invite != null) {
                        Log.i(InviteQueue.class.getSimpleName(), "Handling invite. Queue size: " + queue.size());
                        dispatchInvite(invite);
                    }
                }
            }
        }

        /**
         * With two or more queued, all but the last are removed, and the last is kept only if its
         * state is 0 (pending). One missed-call notice names the caller of the last invite
         * removed. For example, [A, B, C cancelled] drops all three and names C's caller.
         */
        private void dropAccumulatedInvites() {
            Log.i(InviteQueue.class.getSimpleName(), "Dropping accumulated invites. Queue size: " + queue.size());
            if (queue.size() > 1) {
                String from = null;
                while (queue.size() > 1) {
                    from = queue.peekFirst().getFrom();
                    queue.removeFirst();
                }
                Log.i(InviteQueue.class.getSimpleName(),"last invite state: " + queue.peekFirst().getState());
                // keep the last invite only if it is still pending
                if (queue.peekFirst().getState() != 0) {
                    Log.i(InviteQueue.class.getSimpleName(),"clearing last invite");
                    from = queue.peekFirst().getFrom();
                    queue.removeFirst();
                }

                // notify missed call due to dropped invite
                if (from != null) {
                    Log.i(InviteQueue.class.getSimpleName(),"notifying missed call due to dropped calls");
                    new MissedCallNotifier().showMissedCall(context, from);
                }
            }
        }
    }
}
