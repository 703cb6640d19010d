// Stand-in for android.arch.lifecycle's MutableLiveData (not served; support 28's Fragment and loaders use it).
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
