package ralvolin.free.shoppingcart.fab_to_dialog

import android.animation.Animator
import android.transition.ChangeBounds
import android.transition.TransitionValues
import android.view.ViewGroup

/**
 * The entering morph: from the round FAB to the dialog's background and corners.
 */
class MorphFabToDialog : ChangeBounds() {

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? =
        MorphTransition.between(this, sceneRoot, startValues, endValues, true)
}
