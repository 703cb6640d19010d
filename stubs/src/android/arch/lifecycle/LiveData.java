// Stand-in for android.arch.lifecycle's LiveData (not served): a value delivered to observers while their owner is started.
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<? super T>, Binding> observers = new LinkedHashMap<>();
    private int activeCount;
    private int version = -1;
    private T value;

    private final class Binding implements GenericLifecycleObserver {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        boolean active;
        int lastVersion = -1;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            Lifecycle.State state = owner.getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) removeObserver(observer);
            else setActive(state.isAtLeast(Lifecycle.State.STARTED));
        }

        void setActive(boolean nowActive) {
            if (nowActive == active) return;
            active = nowActive;
            if (nowActive && activeCount++ == 0) onActive();
            if (!nowActive && --activeCount == 0) onInactive();
            if (nowActive) deliver();
        }

        void deliver() {
            if (active && lastVersion < version) {
                lastVersion = version;
                observer.onChanged(value);
            }
        }
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        // A repeated observer is ignored here even with another owner, where the library throws
        // IllegalArgumentException.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || observers.containsKey(observer)) return;
        Binding binding = new Binding(owner, observer);
        observers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding binding = observers.remove(observer);
        if (binding == null) return;
        binding.owner.getLifecycle().removeObserver(binding);
        binding.setActive(false);
    }

    /**
     * No main-thread check, unlike the library's setValue, which throws IllegalStateException off
     * the main thread.
     */
    protected void setValue(T value) {
        version++;
        this.value = value;
        for (Binding binding : new ArrayList<>(observers.values())) binding.deliver();
    }

    public T getValue() {
        return value;
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
