// Stand-in for the desktop UI framework: background work followed by a completion step.
package zalmeno.desktop.task;

public class Task {

    private final Runnable work;
    private final Runnable then;

    public Task(Runnable work, Runnable then) {
        this.work = work;
        this.then = then;
    }

    /** Runs work on a new thread, then `then`, also when work returned early or threw. */
    public void start() {
        new Thread(() -> {
            try {
                work.run();
            } finally {
                then.run();
            }
        }).start();
    }
}
