/*
 * Runs a task off the UI thread, on a new thread named after the task.
 */
package tasks;

import kotlin.jvm.functions.Function0;

public final class BackgroundTasks {
    private BackgroundTasks() {
    }

    public static void start(String name, Function0<?> task) {
        new Thread(task::invoke, name).start();
    }
}
