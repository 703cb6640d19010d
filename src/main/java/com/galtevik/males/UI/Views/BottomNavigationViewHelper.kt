/*
 * Adjusts a support-library BottomNavigationView in two independent ways. One routine switches off
 * the shifting behaviour on the menu view and on each item. The other hides the bar while the soft
 * keyboard is open and shows it again when the keyboard closes.
 */
package com.galtevik.males.UI.Views

import android.app.Activity
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.Log
import android.view.View
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

object BottomNavigationViewHelper {

    /**
     * The first child of the view is cast to BottomNavigationMenuView; if it is anything else, the
     * ClassCastException is thrown outside the try and is not caught by the handlers below.
     */
    fun disableShiftMode(view: BottomNavigationView) {
        (view.getChildAt(0) as BottomNavigationMenuView).let { mainMenuView ->
            try {
                // The shifting flag is private in the support library, so it is switched off via reflection
                mainMenuView.javaClass.getDeclaredField("mShiftingMode").let {
                    // Access is opened only for the single write and closed again right after, so
                    // the field's accessibility is left as it was found.
                    it.isAccessible = true
                    it.setBoolean(mainMenuView, false)
                    it.isAccessible = false
                }
                // Each item view also holds its own shifting flag, so every child is switched off
                // one by one. Its checked state is then re-applied from its menu item, so the
                // display matches the menu after the change.
                mainMenuView.childCount.let {
                    for (i in 0 until it){
                        mainMenuView.getChildAt(i).let {
                            (it as BottomNavigationItemView).setShifting(false)
                            it.itemData.isChecked.let { isChecked ->
                                it.setChecked(isChecked)
                            }
                        }
                    }
                }

            } catch (e: NoSuchFieldException) {
                // Failures are only logged and no exception reaches the caller; in that case the
                // bar keeps its default shifting behaviour.
                Log.e("BNVHelper", "Unable to get shift mode field", e)
            } catch (e: IllegalAccessException) {
                Log.e("BNVHelper", "Unable to change value of shift mode", e)
            }

        }
    }

    /**
     * The listener is registered on the activity, not on the view. GONE is used rather than
     * INVISIBLE, so the bar also gives up its layout space while the keyboard is up.
     */
    fun hideOnKeyboard(view: BottomNavigationView, activity: Activity) {
        KeyboardVisibilityEvent.setEventListener(activity, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if(isOpen)
                    view.setVisibility(View.GONE)
                else view.setVisibility(View.VISIBLE)
            }
        })
    }
}
