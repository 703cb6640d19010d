// Stand-in for android.arch.lifecycle's ViewModel (not served; support 28's loader manager extends it).
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
