package ralvolin.free.shoppingcart.fab_to_dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.drawable.GradientDrawable
import android.transition.ChangeBounds
import android.transition.TransitionValues
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import ralvolin.free.shoppingcart.R

/**
 * Morphs the shared element between the FAB and the dialog: its bounds change while its
 * background's colour and corner radius go from the start values to the end values. The text of
 * a shared button fades in while entering and out while returning, as a FAB shows none.
 */
open class MorphTransition(
    private val startColor: Int,
    private val endColor: Int,
    private val startCornerRadius: Int,
    private val endCornerRadius: Int,
    private val entering: Boolean
) : ChangeBounds() {

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        val bounds = super.createAnimator(sceneRoot, startValues, endValues) ?: return null
        val view = endValues!!.view
        val background = GradientDrawable()
        background.setColor(startColor)
        background.cornerRadius = startCornerRadius.toFloat()
        view.background = background
        val animators = mutableListOf(
            bounds,
            ObjectAnimator.ofArgb(background, "color", startColor, endColor),
            ObjectAnimator.ofFloat(background, "cornerRadius", startCornerRadius.toFloat(), endCornerRadius.toFloat())
        )
        if (view is TextView) {
            val shown = view.currentTextColor
            val hidden = shown and 0x00FFFFFF
            animators += ObjectAnimator.ofArgb(view, "textColor", if (entering) hidden else shown, if (entering) shown else hidden)
        }
        return AnimatorSet().apply { playTogether(animators) }
    }

    companion object {
        /**
         * Runs the morph between the round FAB and the dialog for one of the two directed
         * transitions, with that transition's timing and path.
         */
        internal fun between(transition: ChangeBounds, sceneRoot: ViewGroup, startValues: TransitionValues?,
                             endValues: TransitionValues?, toDialog: Boolean): Animator? {
            val context = sceneRoot.context
            val fab = ContextCompat.getColor(context, R.color.fab_background_color)
            val dialog = ContextCompat.getColor(context, R.color.dialog_background_color)
            val corners = context.resources.getDimensionPixelSize(R.dimen.dialog_corners)
            val fabRadius = ((if (toDialog) startValues else endValues)?.view?.height ?: 0) / 2
            val morph = if (toDialog) MorphTransition(fab, dialog, fabRadius, corners, true)
                else MorphTransition(dialog, fab, corners, fabRadius, false)
            morph.duration = transition.duration
            morph.interpolator = transition.interpolator
            morph.pathMotion = transition.pathMotion
            return morph.createAnimator(sceneRoot, startValues, endValues)
        }
    }
}
