package ralvolin.free.shoppingcart.fab_to_dialog

import android.animation.Animator
import android.transition.TransitionValues
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import ralvolin.free.shoppingcart.R

/**
 * The returning morph: from the dialog's background and corners back to the round FAB.
 */
class MorphDialogToFab : android.transition.ChangeBounds() {

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        val context = sceneRoot.context
        val fabRadius = (endValues?.view?.height ?: 0) / 2
        return MorphTransition(ContextCompat.getColor(context, R.color.dialog_background_color),
            ContextCompat.getColor(context, R.color.fab_background_color),
            context.resources.getDimensionPixelSize(R.dimen.dialog_corners), fabRadius, false)
            .also { it.duration = duration; it.interpolator = interpolator; it.pathMotion = pathMotion }
            .createAnimator(sceneRoot, startValues, endValues)
    }
}
