/*
 * Groups several app-level helpers in one class and its companion: reading the stored UI language
 * and applying it to a Context, deleting text around the cursor so that AnalyticsLogger spans are
 * removed whole, looping view animations, and card shadow padding. Instances also serve as a
 * ViewModel factory that hands creation to ModelCreator, as a clock backed by SystemClock, and as
 * no-op implementations of the other callbacks. The two card methods work as a pair:
 * setMaxElevation brings the background drawable in line with the CardView's flags and then always
 * calls updatePadding, which derives the shadow insets from that same drawable.
 */
package app.ui

import P1.SeekBarListener

import androidx.emoji2.text.EmojiSpan as AnalyticsLogger
import V.ModelCreator

import V0.Clock

import android.view.inputmethod.InputConnection as BatchEditConnection

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.SystemClock
import android.text.Editable
import android.text.Selection
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation

import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import androidx.lifecycle.viewmodel.CreationExtras.Key as ExtrasKey

import com.brilara.sleeptuning.DeepSleepActivity

import g0.CardDelegate

import h0.ResultCallback

import j.ByteString
import j.StateCallback

import java.io.Serializable

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass

import okio.g_2

import org.json.JSONObject

import r.RoundedCardDrawable
import r.ShadowDrawable

class AppHelper : Clock, ExtrasKey<Any>, ViewModelProvider.Factory, ResultCallback, StateCallback {

    companion object {
        @JvmField
        var sharedInstance: AppHelper? = null
        @JvmField
        var defaultInstance: AppHelper? = null
        @JvmField
        var cachedInstance: AppHelper? = null
        @JvmField
        var instance: AppHelper? = null

        /**
         * Clamps the requested size to the range 4096..1048576, so 100 becomes 4096 and 2_000_000
         * becomes 1048576.
         */
        fun createBuffer(byteCount: Int): SeekBarListener = SeekBarListener(
            g_2(),
            min(1048576, max(4096, byteCount)),
        )

        @JvmStatic
        fun getInstance(): AppHelper {
            // Creates the instance on the first call and returns that same object afterwards, as
            // long as nothing else reassigns the public field.
            if (instance == null) {
                instance = AppHelper()
            }
            return instance!!
        }

        @JvmStatic
        fun getSavedLanguage(context: Context): String {
            val prefs = context.getSharedPreferences("aika_language_prefs", Context.MODE_PRIVATE)
            // Gives "auto" both when the key is absent and when the stored value is null.
            return prefs.getString("app_language", "auto") ?: "auto"
        }

        @JvmStatic
        fun applyLanguage(context: Context): Context {
            val lang = getSavedLanguage(context)
            // "auto" leaves the context untouched, so the system locale stays in effect.
            if (lang == "auto") return context
            // Only "zh" picks Simplified Chinese; "en" and any other stored value fall back to
            // English.
            val locale = when (lang) {
                "zh" -> java.util.Locale.SIMPLIFIED_CHINESE
                "en" -> java.util.Locale.ENGLISH
                else -> java.util.Locale.ENGLISH
            }
            // Also changes the JVM-wide default locale, so formatting done outside this context's
            // resources follows the chosen language too.
            java.util.Locale.setDefault(locale)
            val config = android.content.res.Configuration(context.resources.configuration)
            config.setLocale(locale)
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
            // Callers must use the returned context, because only that one carries the new
            // configuration.
            return context.createConfigurationContext(config)
        }

        // Deletes text around a collapsed selection, widened to cover every AnalyticsLogger span it touches.
        fun deleteSpansAround(
            connection: BatchEditConnection,
            editable: Editable?,
            beforeLength: Int,
            afterLength: Int,
            toBackSpace: Boolean,
        ): Boolean {
            // Returning false without deleting anything lets the caller fall back to its normal
            // deletion handling.
            if (editable == null || beforeLength < 0 || afterLength < 0) return false
            var start = Selection.getSelectionStart(editable)
            var end = Selection.getSelectionEnd(editable)
            // Only a collapsed cursor is handled; a range selection returns false.
            if (start == -1 || end == -1 || start != end) return false
            if (toBackSpace) {
                // Step back by whole code points; a broken surrogate pair makes the range invalid.
                var remainingBefore = max(beforeLength, 0)
                val textLength = editable.length
                var newStart = -1
                // Counts code points, not chars: with "ab😀" and the cursor at 4, beforeLength 1
                // steps over the low surrogate at 3 and then the high surrogate at 2, giving
                // newStart 2.
                if (start >= 0 && textLength >= start && remainingBefore >= 0) {
                    var expectHighSurrogate = false
                    while (true) {
                        if (remainingBefore == 0) {
                            newStart = start
                            break
                        }
                        start--
                        if (start < 0) {
                            // Running off the start while still waiting for a high surrogate
                            // leaves newStart at -1; otherwise fewer code points were available
                            // than asked, so the range stops at 0.
                            if (!expectHighSurrogate) newStart = 0
                            break
                        }
                        val char = editable[start]
                        if (expectHighSurrogate) {
                            if (!Character.isHighSurrogate(char)) break
                            remainingBefore--
                            expectHighSurrogate = false
                        } else if (!Character.isSurrogate(char)) {
                            remainingBefore--
                        } else if (Character.isHighSurrogate(char)) {
                            // A high surrogate reached first while walking backward has no low
                            // surrogate after it, so the pair is broken and newStart stays -1.
                            break
                        } else {
                            expectHighSurrogate = true
                        }
                    }
                }

                // Step forward by whole code points in the same way.
                var remainingAfter = max(afterLength, 0)
                val textLength2 = editable.length
                var newEnd = -1
                if (end >= 0 && textLength2 >= end && remainingAfter >= 0) {
                    var expectLowSurrogate = false
                    while (true) {
                        if (remainingAfter == 0) {
                            newEnd = end
                            break
                        }
                        if (end >= textLength2) {
                            // As with the backward walk, the text end clamps the range unless a
                            // low surrogate was still expected.
                            if (!expectLowSurrogate) newEnd = textLength2
                            break
                        }
                        val char = editable[end]
                        if (expectLowSurrogate) {
                            if (!Character.isLowSurrogate(char)) break
                            remainingAfter--
                            end++
                            expectLowSurrogate = false
                        } else if (!Character.isSurrogate(char)) {
                            remainingAfter--
                            end++
                        } else if (Character.isLowSurrogate(char)) {
                            // A low surrogate met first while walking forward has no high
                            // surrogate before it, so newEnd stays -1.
                            break
                        } else {
                            // Steps past the high surrogate without counting it; the code point is
                            // counted only once its low surrogate follows.
                            end++
                            expectLowSurrogate = true
                        }
                    }
                }
                // Either walk hitting a broken surrogate pair cancels the whole deletion.
                if (newStart == -1 || newEnd == -1) return false
                start = newStart
                end = newEnd
            } else {
                // Without backspace semantics the offsets are plain char counts, clamped to the
                // text bounds.
                start = max(start - beforeLength, 0)
                end = min(end + afterLength, editable.length)
            }
            val spans = editable.getSpans(start, end, AnalyticsLogger::class.java)
            // With no AnalyticsLogger span in range nothing is deleted, even if the range covers
            // ordinary text.
            if (spans == null || spans.size <= 0) return false
            // Widens the range to cover each span it touches: a span on [1,4) and a range of [2,4)
            // lead to deleting [1,4).
            for (span in spans) {
                val spanStart = editable.getSpanStart(span)
                val spanEnd = editable.getSpanEnd(span)
                start = min(spanStart, start)
                end = max(spanEnd, end)
            }
            val deleteStart = max(start, 0)
            val deleteEnd = min(end, editable.length)
            // The batch edit groups the deletion into a single change for the input connection.
            connection.beginBatchEdit()
            editable.delete(deleteStart, deleteEnd)
            connection.endBatchEdit()
            return true
        }

        @JvmStatic
        fun startPulseAnimation(view: View) {
            // Scales between 94% and 106% around the view's centre, taking 3 seconds each way and
            // reversing indefinitely.
            val scaleAnimation = ScaleAnimation(
                0.94f, 1.06f, 0.94f, 1.06f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            )
            scaleAnimation.duration = 3000L
            scaleAnimation.repeatMode = ScaleAnimation.REVERSE
            scaleAnimation.repeatCount = ScaleAnimation.INFINITE
            view.startAnimation(scaleAnimation)
        }

        @JvmStatic
        fun startFadeScaleAnimation(view: View?) {
            // The shared interpolator keeps the scale (80%–120%) and the alpha (0.2–0.9) in step
            // over the same 2.5-second reversing cycle.
            val animationSet = AnimationSet(true)
            val scaleAnimation = ScaleAnimation(
                0.8f, 1.2f, 0.8f, 1.2f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            )
            scaleAnimation.duration = 2500L
            scaleAnimation.repeatMode = ScaleAnimation.REVERSE
            scaleAnimation.repeatCount = ScaleAnimation.INFINITE
            val alphaAnimation = AlphaAnimation(0.2f, 0.9f)
            alphaAnimation.duration = 2500L
            alphaAnimation.repeatMode = AlphaAnimation.REVERSE
            alphaAnimation.repeatCount = AlphaAnimation.INFINITE
            animationSet.addAnimation(scaleAnimation)
            animationSet.addAnimation(alphaAnimation)
            // A null view makes this a no-op.
            view?.startAnimation(animationSet)
        }
    }

    constructor(json: JSONObject) {
        json.optString("billingPeriod")
        json.optString("priceCurrencyCode")
        json.optString("formattedPrice")
        json.optLong("priceAmountMicros")
        json.optInt("recurrenceMode")
        json.optInt("billingCycleCount")
    }

    constructor(googleSignInActivity: DeepSleepActivity, context: Context)

    constructor()

    override fun onStateChanged(byteString: ByteString, flag: Boolean) {}

    /**
     * Every factory overload ends up here; the result is cast unchecked to the requested type.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ModelCreator.createModel(modelClass) as T
    override fun onEvent(code: Int, payload: Serializable?) = Unit
    override fun shouldRetain(byteString: ByteString): Boolean = false
    /**
     * Time since boot, including deep sleep, so it keeps increasing while the device sleeps.
     */
    override fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
    /**
     * The extras are ignored, so creation depends on the model class alone.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = create(modelClass)
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T = create(modelClass.java, extras)

    /**
     * Throws NameNotFoundException when no package with that name is installed.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? =
        packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures

    fun setMaxElevation(delegate: CardDelegate, maxElevation: Float) {
        val background = delegate.cardBackground as RoundedCardDrawable
        val cardView = delegate.cardView as CardView
        val useCompatPadding = cardView.useCompatPadding
        val preventCornerOverlap = cardView.preventCornerOverlap
        // The drawable's padding field stores the maximum elevation; the bounds are recomputed
        // only when it or either CardView flag has changed.
        if (maxElevation != background.padding ||
            background.insetForPadding != useCompatPadding ||
            background.insetForRadius != preventCornerOverlap
        ) {
            background.padding = maxElevation
            background.insetForPadding = useCompatPadding
            background.insetForRadius = preventCornerOverlap
            // Passing null recalculates the bounds from the drawable's current bounds before the
            // redraw is requested.
            background.updateBounds(null)
            background.invalidateSelf()
        }
        // Runs even when nothing changed, so the shadow padding always matches the current
        // CardView state.
        updatePadding(delegate)
    }

    fun updatePadding(delegate: CardDelegate) {
        // Without compat padding the card reserves no space for its shadow.
        if (!(delegate.cardView as CardView).useCompatPadding) {
            delegate.setShadowPadding(0, 0, 0, 0)
            return
        }
        val background = delegate.cardBackground as RoundedCardDrawable
        val elevation = background.padding
        val radius = background.radius
        val cardView = delegate.cardView as CardView
        // Rounds up to whole pixels so the shadow is never clipped; for example, 3.2 becomes 4.
        val horizontalPadding = ceil(
            ShadowDrawable.calculateHorizontalPadding(elevation, radius, cardView.preventCornerOverlap).toDouble()
        ).toInt()
        val verticalPadding = ceil(
            ShadowDrawable.calculateVerticalPadding(elevation, radius, cardView.preventCornerOverlap).toDouble()
        ).toInt()
        // Left and right get the horizontal inset and top and bottom get the vertical one, so the
        // padding stays symmetric.
        delegate.setShadowPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
    }
}

/** The app's locale and animation helper, under the name most of its callers use. */
typealias LocaleManager = AppHelper
