package ralvolin.free.shoppingcart.fab_to_dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.drawable.GradientDrawable
import android.transition.ChangeBounds
import android.transition.TransitionValues
import android.view.ViewGroup

/**
 * Morphs the shared element between the FAB and the dialog: its bounds change while its
 * background's colour and corner radius go from the start values to the end values. Entering,
 * the dialog's content fades in at the end; returning, it fades out at once.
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
        val content = ObjectAnimator.ofFloat(view, "alpha", if (entering) 0f else 1f, if (entering) 1f else 0f)
        if (entering) content.startDelay = duration / 2 else content.duration = duration / 2
        return AnimatorSet().apply {
            playTogether(
                bounds,
                ObjectAnimator.ofArgb(background, "color", startColor, endColor),
                ObjectAnimator.ofFloat(background, "cornerRadius", startCornerRadius.toFloat(), endCornerRadius.toFloat()),
                content
            )
        }
    }
}
