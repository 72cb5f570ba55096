/*
 * The atomic getAndSet lets only the first init call, even across threads, hand an InitTask to
 * TaskExecutor; later calls do nothing.
 */
package app.startup;

import android.content.Context;

import lib.tasks.TaskExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AppInitializer {

    private static final AtomicBoolean initialized = new AtomicBoolean();

    public static void init(final Context aContext) {

        if (!initialized.getAndSet(true)) {
            TaskExecutor.execute(new InitTask(aContext));
        }

    }
}
