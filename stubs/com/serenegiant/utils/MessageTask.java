// Stand-in for saki4510t libcommon's MessageTask (not served by the registries here): a request
// queue that its own thread runs, calling the subclass's start, request, error and stop hooks.
package com.serenegiant.utils;

import java.util.concurrent.LinkedBlockingDeque;

public abstract class MessageTask implements Runnable {

    /**
     * Thrown by processRequest to end the task's loop.
     */
    public static class TaskBreak extends RuntimeException {
    }

    private static final int REQUEST_TASK_RUN = -100;
    private static final int REQUEST_TASK_QUIT = -101;

    private static final class Request {
        final int request;
        final Object obj;

        Request(int request, Object obj) {
            this.request = request;
            this.obj = obj;
        }
    }

    private final LinkedBlockingDeque<Request> queue = new LinkedBlockingDeque<>();
    private volatile boolean finished;

    protected abstract void onStart();

    protected abstract void onStop();

    /**
     * Returns true to end the task.
     */
    protected boolean onError(Throwable e) {
        return true;
    }

    protected abstract Object processRequest(int request, int arg1, int arg2, Object obj) throws TaskBreak;

    @Override
    public void run() {
        boolean running = true;
        try {
            onStart();
        } catch (Exception e) {
            running = !onError(e);
        }
        while (running) {
            Request req;
            try {
                req = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            if (req.request == REQUEST_TASK_QUIT) {
                break;
            }
            try {
                if (req.request == REQUEST_TASK_RUN) {
                    ((Runnable) req.obj).run();
                } else {
                    // arg1 and arg2 are always 0 here, because this stub's offer carries only a
                    // request number and an object.
                    processRequest(req.request, 0, 0, req.obj);
                }
            } catch (TaskBreak e) {
                break;
            } catch (Exception e) {
                running = !onError(e);
            }
        }
        finished = true;
        queue.clear();
        Thread.interrupted();
        onStop();
    }

    public boolean offer(int request, Object obj) {
        return !finished && queue.offer(new Request(request, obj));
    }

    public boolean queueEvent(Runnable task) {
        return task != null && offer(REQUEST_TASK_RUN, task);
    }

    /**
     * Drops the queued requests of this type.
     */
    public void removeRequest(int request) {
        queue.removeIf(req -> req.request == request);
    }

    /**
     * Ends the loop from the task's own thread: pending requests are dropped, then onStop runs.
     */
    public void releaseSelf() {
        if (!finished) {
            queue.clear();
            queue.offerFirst(new Request(REQUEST_TASK_QUIT, null));
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
