package ralvolin.free.shoppingcart.fab_to_dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.drawable.GradientDrawable
import android.transition.ChangeBounds
import android.transition.TransitionValues
import android.view.ViewGroup
import android.widget.TextView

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
}
