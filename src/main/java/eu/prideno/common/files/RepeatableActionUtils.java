/*
 * Runs an action up to a given number of attempts, logging each failure as a warning and pausing
 * between attempts. The shorter overloads fill in three attempts and the default pause; the one-
 * and two-argument forms double the pause after each failure, while the three-argument form keeps
 * it fixed. repeat wraps the last failure in a RuntimeException and throws it, and tryRepeat turns
 * that into a logged false.
 */
package eu.prideno.common.files;

import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.ThreadUtils;

public class RepeatableActionUtils {

    private static final int DEFAULT_ATTEMPT_COUNT = 3;
    private static final String FATAL_ERROR_MSG = "Repeatable action error on final attempt. Reporting failure";
    
    /**
     * Pause used by the shorter overloads; it is not final, so changing it affects every later
     * call that does not pass its own pause.
     */
    static int defaultSleepTime = 25;

    public interface RuntimeRunnableWithResult<T> {
        T run() throws Exception;
    }

    public interface RuntimeRunnable {
        void run() throws Exception;
    }
    
    // Run without a result
    
    public static void repeat(final RuntimeRunnable toRun) {
        repeat(toRun, DEFAULT_ATTEMPT_COUNT, defaultSleepTime, true);
    }

    public static void repeat(final RuntimeRunnable toRun, final int attempts) {
        repeat(toRun, attempts, defaultSleepTime, true);
    }

    public static void repeat(final RuntimeRunnable toRun, final int attempts, final int sleepBeetween) {
        repeat(toRun, attempts, sleepBeetween, false);
    }
    
    /**
     * With spinWait the pause doubles after each failed attempt except the last: with 3 attempts
     * starting at 25, the waits are 25 and then 50 before the third failure throws. No sleep
     * follows the last attempt, and attempts of 0 or less runs nothing and returns normally.
     */
    public static void repeat(
            final RuntimeRunnable toRun, 
            final int attempts, 
            int sleepBeetween, 
            boolean spinWait
        ) {
        for(int attempt=0;attempt<attempts;attempt++) {
            try {
                toRun.run();
                return;
            }catch(Exception ex) {
                Log.warning("Repeatable action error on attempt nr. "+(attempt+1), ex);
                if(attempt==attempts - 1) {
                    throw new RuntimeException("Repeatable action failure", ex);
                }
                if(sleepBeetween>0) {
                    ThreadUtils.sleep(sleepBeetween);
                    if(spinWait) {
                        // Doubles only the local parameter; the caller's value and
                        // defaultSleepTime stay unchanged.
                        sleepBeetween *= 2;
                    }
                }
            }
        }
    }
    
    // Run with a result
    
    public static <T>T repeat(final RuntimeRunnableWithResult<T> toRun) {
        return repeat(toRun, DEFAULT_ATTEMPT_COUNT, defaultSleepTime, true);
    }

    public static <T>T repeat(final RuntimeRunnableWithResult<T> toRun, final int attempts) {
        return repeat(toRun, attempts, defaultSleepTime, true);
    }

    public static <T>T repeat(final RuntimeRunnableWithResult<T> toRun, final int attempts, final int sleepBeetween) {
        return repeat(toRun, attempts, sleepBeetween, false);
    }
    
    public static <T>T repeat(
            final RuntimeRunnableWithResult<T> toRun, 
            final int attempts, 
            int sleepBeetween, 
            boolean spinWait
        ) {
        for(int attempt=0;attempt<attempts;attempt++) {
            try {
                return toRun.run();
            }catch(Exception ex) {
                Log.warning("Repeatable action error on attempt nr. "+(attempt+1), ex);
                if(attempt==attempts-1) {
                    // Unlike the void form, the message carries the last exception's class name
                    // and message.
                    throw new RuntimeException("Repeatable action error "+ex.getClass().getSimpleName()+" "+ex.getMessage(), ex);
                }
                if(sleepBeetween>0) {
                    ThreadUtils.sleep(sleepBeetween);
                    if(spinWait) {
                        sleepBeetween *= 2;
                    }
                }
            }
        }
        // Reached only when attempts is 0 or less; otherwise the loop returns a result or throws.
        return null;
    }

    // Try to repeat, returning false on failure
    
    public static boolean tryRepeat(final RuntimeRunnable toRun) {
        // The delegated repeat logs every failed attempt, so a full failure produces one warning
        // per attempt plus this final one.
        try {
            repeat(toRun);
            return true;
        }catch(Exception ex) {
            Log.warning(FATAL_ERROR_MSG, ex);
            return false;
        }
    }

    public static boolean tryRepeat(final RuntimeRunnable toRun, final int attempts) {
        try {
            repeat(toRun, attempts);
            return true;
        }catch(Exception ex) {
            Log.warning(FATAL_ERROR_MSG, ex);
            return false;
        }
    }

    public static boolean tryRepeat(final RuntimeRunnable toRun, final int attempts, final int sleepBeetween) {
        try {
            repeat(toRun, attempts, sleepBeetween);
            return true;
        }catch(Exception ex) {
            Log.warning(FATAL_ERROR_MSG, ex);
            return false;
        }
    }
    
    public static boolean tryRepeat(
            final RuntimeRunnable toRun, 
            final int attempts, 
            int sleepBeetween, 
            boolean spinWait
        ) {
        try {
            repeat(toRun, attempts, sleepBeetween, spinWait);
            return true;
        }catch(Exception ex) {
            Log.warning(FATAL_ERROR_MSG, ex);
            return false;
        }
    }

    
}
