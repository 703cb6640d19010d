// Stand-in for android.arch.lifecycle's ViewModelStoreOwner (not served; support 28's Fragment/FragmentActivity implement it).
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
