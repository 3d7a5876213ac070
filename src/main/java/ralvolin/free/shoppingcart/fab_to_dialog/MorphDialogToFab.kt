package ralvolin.free.shoppingcart.fab_to_dialog

import android.animation.Animator
import android.transition.ChangeBounds
import android.transition.TransitionValues
import android.view.ViewGroup

/**
 * The returning morph: from the dialog's background and corners back to the round FAB.
 */
class MorphDialogToFab : ChangeBounds() {

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? =
        MorphTransition.between(this, sceneRoot, startValues, endValues, false)
}
