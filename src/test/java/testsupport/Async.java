package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Waits for AsyncTasks and reads private state in tests. */
public final class Async {

    /** Waits until the AsyncTasks queued so far have run, then runs what they posted to the main thread. */
    public static void drain() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this one runs only after all
        // earlier ones have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        if (!latch.await(20, TimeUnit.SECONDS)) throw new AssertionError("AsyncTasks did not finish");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField finds only fields declared by the object's own class, not inherited ones.
     */
    public static Object field(Object owner, String name) throws Exception {
        return fieldOf(owner.getClass(), name).get(owner);
    }

    public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // The null owner suits static fields only.
        fieldOf(owner, name).set(null, value);
    }

    private static Field fieldOf(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
