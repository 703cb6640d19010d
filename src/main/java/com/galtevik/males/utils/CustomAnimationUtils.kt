/*
 * Maps each AnimationType constant to an anim resource and starts it on a view through one shared
 * instance. The constructor is private, so callers reach the instance only through getThis(), and
 * startAnimation loads a fresh Animation on every call and returns it once started.
 */
package com.galtevik.males.utils

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.galtevik.males.R

/**
 * Custom Animation Utils Give you Easy way to add anim to view
 */
class CustomAnimationUtils

/**
 * private Constructor for Singleton
 */
private constructor() {

    // Each constant has its own branch in startAnimation, so adding one needs a matching anim
    // resource and branch there.
    enum class AnimationType {
        FadeIn, ZoomIn, Wave, shake, EnterFormRight, Scale, googleDemo, ExitoutUp
    }

    /**
     * get Animation by Animation Type Enum
     *
     * @param context
     * @param view
     * @param animationType Enum Values
     * @return Animation
     */
    fun startAnimation(context: Context, animationType: AnimationType, view: View): Animation? {
        var animAlpha: Animation? = null
        when (animationType) {
            AnimationType.FadeIn -> {
                animAlpha = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            }
            AnimationType.ZoomIn -> {
                animAlpha = AnimationUtils.loadAnimation(context, R.anim.zoom_in)
            }
            AnimationType.Wave -> {
                animAlpha = AnimationUtils.loadAnimation(context, R.anim.wave)
            }
            AnimationType.shake -> {
                animAlpha = AnimationUtils.loadAnimation(context, R.anim.shake)
            }
            AnimationType.EnterFormRight -> {
                animAlpha = AnimationUtils.loadAnimation(context, R.anim.slide_form_right)
            }
            AnimationType.Scale -> {
                animAlpha = AnimationUtils.loadAnimation(context, R.anim.scale)
            }
            AnimationType.googleDemo -> {
                animAlpha = AnimationUtils.loadAnimation(context, R.anim.google_demo_scale)
            }
            AnimationType.ExitoutUp -> {
                animAlpha = AnimationUtils.loadAnimation(context, R.anim.exit_out_up)
            }
            else -> {
            }
        }

        // The loaded animation replaces any animation already running on the view.
        view.startAnimation(animAlpha)

        return animAlpha
    }

    companion object {
        //******************Static Instance Singleton*******************
        private val this_ = CustomAnimationUtils()

        /**
         * The instance is created when the companion is initialized and holds no fields, so every
         * caller shares the same object.
         */
        fun getThis(): CustomAnimationUtils = this_
    }

}
