// Stand-in for android.arch.lifecycle's Observer (not served; support 28's loader manager implements it).
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
