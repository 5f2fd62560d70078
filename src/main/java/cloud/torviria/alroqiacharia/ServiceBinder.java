package cloud.torviria.alroqiacharia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a binder a client holds never keeps the service alive; get() can return null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
