/*
 * Plays an animation resource on a view by loading it, resetting it, clearing the view's current
 * animation and starting it, then returns it to the caller.
 */
package com.galtevik.males.utils

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

class Animator(private val context: Context) {

    fun loadAnimation(view: View, animResource: Int): Animation {
        val anim = AnimationUtils.loadAnimation(context, animResource)
        anim.reset()
        view.clearAnimation()
        view.startAnimation(anim)

        return anim
    }
}
