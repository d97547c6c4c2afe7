package toyota.motor.thailand.common.executor;

import android.os.AsyncTask;

/**
 * Defines a generalized method for {@link AsyncTask} execution.
 */
public interface AsyncTaskExecInterface {
	<T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
