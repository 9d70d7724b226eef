package com.zenratra.keosklib.viewer.loadmanager;

import android.os.Handler;

import com.zenratra.keosklib.util.Log;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helper class to run a threadpool.
 *
 */
public class LoadManager
{
    /**
     * Sets the amount of threads to be kept alive (if bounded).
     */
    private static final int CORE_POOL_SIZE = 5;

    /**
     * Maximum amount of threads that can run concurrently (if bounded).
     */
    private static final int MAXIMUM_POOL_SIZE = 20;

    /**
     * Sets the KeepAlive time for a thread.
     */
    private static final long KEEP_ALIVE = 1;

    /**
     * Creates the numbered pool threads.
     */
    private ThreadFactory mThreadFactory = new ThreadFactory()
    {
        // Starts at 1, and keeps counting across recreated executors because the factory is
        // shared.
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r)
        {
            return new Thread(r, "LoadManager Thread #" + mCount.getAndIncrement());
        }
    };

    /**
     * Bound to the looper of the constructing thread; constructing on a thread without a Looper
     * throws.
     */
    private final Handler mHandler = new Handler();

    /**
     * Counter handing out the order in which tasks were created.
     */
    private final AtomicLong mSequence = new AtomicLong(0);

    /**
     * Priority queue of waiting tasks (handed over to the bounded executor).
     */
    private BlockingQueue<Runnable> mWorkerRunnableQueue = null;

    /**
     * Sets the initial capacity of the queue.
     */
    private static final int QUEUE_SIZE = 30;

    /**
     * Reference to the ThreadPoolExecutor.
     */
    private ThreadPoolExecutor mExecutor = null;

    /**
     * Enum specifying the state of the PoolExecutor.
     */
    private enum ExecutorType
    {
        /**
         * The threadpool can grow and shrink depending on the workload.
         */
        BOUNDED,

        /**
         * The threadpool has a fixed amount of threads that do not grow or shrink.
         */
        FIXED;
    }

    /**
     * Reference to the current executor type
     */
    private ExecutorType mExecutorType;

    private int mNumOfFixedThreads = 1;

    public LoadManager()
    {
        createBoundedExecutor();
    }

    public LoadManager(int numberOfThreads)
    {
        mNumOfFixedThreads = numberOfThreads;
        createFixedExecutor(numberOfThreads);
    }

    /**
     * Call to execute a Worker object on the threadpool.
     * @param worker Worker to execute.
     */
    public LoadManagerTask executeLoadWorker(final WorkerCallable worker)
    {
        // stopAllTasks leaves the executor null; it is rebuilt with the same type and thread
        // count, so the manager can be reused.
        if(mExecutor == null)
        {
            createExecutor();
        }

        LoadManagerTask task = new LoadManagerTask(worker);
        // execute, not submit, so the Comparable task itself is queued and the priority queue can
        // order it with compareTo.
        mExecutor.execute(task);

        return task;
    }

    /**
     * Call to remove a Worker object from the threadpool.
     * @param task
     */
    public void removeLoadWorker(LoadManagerTask task)
    {
        if(mExecutor != null)
        {
            // Cancel first so a running task is interrupted and done() skips the callback; remove
            // then drops it if still queued.
            task.cancel(true);
            mExecutor.remove(task);
        }
    }

    /**
     * Shuts down all tasks and removes them from the executor.
     */
    public void stopAllTasks()
    {
        if(mExecutor != null)
        {
            // Queued tasks are discarded without being cancelled, so their done() never runs.
            // Running tasks are only interrupted, so their callback may still be posted.
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    /**
     * Create a bounded executorService.
     */
    private void createBoundedExecutor()
    {
        // 30 is only the initial capacity; the queue grows as needed.
        mWorkerRunnableQueue = new PriorityBlockingQueue<Runnable>(QUEUE_SIZE);

        mExecutorType = ExecutorType.BOUNDED;
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, mWorkerRunnableQueue, mThreadFactory);
    }

    /**
     * Creates a fixed executorService.
     * @param numberOfThreads
     */
    private void createFixedExecutor(int numberOfThreads)
    {
        mWorkerRunnableQueue = new PriorityBlockingQueue<Runnable>(QUEUE_SIZE);

        mExecutorType = ExecutorType.FIXED;
        // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor.
        mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numberOfThreads, mThreadFactory);
    }

    /**
     * Creates a new executor depending on the type.
     */
    private void createExecutor()
    {
        // A constructor always sets mExecutorType, so one of these cases always applies.
        switch(mExecutorType)
        {
            case BOUNDED:
                createBoundedExecutor();
                break;
            case FIXED:
                createFixedExecutor(mNumOfFixedThreads);
                break;
        }
    }

    /**
     * Task that gets submitted to the thread pool. Encapsulates the actual Worker object
     * and prioritizes it accordingly.
     */
    public class LoadManagerTask extends FutureTask implements Comparable<LoadManagerTask>
    {
        private WorkerCallable mWorker;
        private long mSequenceNumber;

        private final String LOG_TAG = LoadManagerTask.class.getSimpleName();

        public LoadManagerTask(WorkerCallable callable)
        {
            super(callable);
            mWorker = callable;
            // Taken at creation; it breaks priority ties in creation order.
            mSequenceNumber = mSequence.getAndIncrement();
        }

        public WorkerCallable getWorker()
        {
            return mWorker;
        }

        /**
         * Runs on the pool thread once the task finishes, fails or is cancelled. The result is
         * null when the worker threw.
         */
        @Override
        protected void done()
        {
            Object result = null;

            try
            {
                // get() does not block here because done() runs after completion.
                if(!isCancelled())
                {
                    result = get();
                }
            } catch (final InterruptedException e)
            {
                Log.e(LOG_TAG, String.format(Locale.US, "worker with prio %s interrupted: %s",
                        mWorker.getPriority(), e.getLocalizedMessage()));
            } catch (ExecutionException e)
            {
                e.printStackTrace();
            } catch (CancellationException e)
            {
                e.printStackTrace();
            }

            // Cancelled tasks never reach doOnMainThread.
            if(!isCancelled())
            {
                final Object resultFinal = result;
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mWorker.doOnMainThread(resultFinal);
                    }
                });
            }

        }

        /**
         * The queue takes the smallest element first, so a higher level sorts earlier and equal
         * levels keep creation order. Example: UNLOAD (2) runs before LOAD (1); LOAD tasks with
         * sequence 3 and 7 run 3 first.
         */
        @Override
        public int compareTo(LoadManagerTask other)
        {
            if(getWorker().getPriority().getLevel() < other.getWorker().getPriority().getLevel())
            {
                return 1;
            }
            else if(getWorker().getPriority().getLevel() > other.getWorker().getPriority().getLevel())
            {
                return -1;
            }
            else if(this == other)
                return 0;
            else
            {
                if(mSequenceNumber < other.mSequenceNumber)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        }
    }


    /**
     * Abstract implementation for a work: a task run in the background and a finishing
     * task that is called back on the main thread with its result.
     */
    public abstract static class WorkerCallable implements Callable<Object>
    {
        /**
         * Prio Enum. Its level orders the tasks in the execution queue; the priority also
         * sets the priority of the thread running the worker.
         */
        public enum Priority
        {
            /**
             * The first three share level 1, so among them only creation order decides.
             */
            PRELOAD(1),
            LOAD(1),
            RENDER(1),
            UNLOAD(2);

            private int mLevel;

            Priority(int level)
            {
                mLevel = level;
            }

            public int getLevel()
            {
                return mLevel;
            }
        }

        private Priority mPriority;

        public WorkerCallable(Priority priority)
        {
            mPriority = priority;
        }

        public Priority getPriority()
        {
            return mPriority;
        }

        @Override
        public Object call() throws Exception
        {
            // Pool threads are reused across tasks, so every task sets its thread priority before
            // its work runs.
            switch(mPriority)
            {
                case RENDER:
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    break;
                case LOAD:
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    break;
                case PRELOAD:
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                    break;
                case UNLOAD:
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    break;
            }

            return doInBackground();
        }

        /**
         * Runs on a pool thread; its return value is handed to doOnMainThread.
         */
        public abstract Object doInBackground();
        /**
         * Runs on the mHandler thread; result is null if doInBackground threw.
         */
        public abstract void doOnMainThread(Object result);
    }
}
