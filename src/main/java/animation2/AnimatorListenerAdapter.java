/*
 * Supplies empty onAnimationStart, onAnimationCancel and onAnimationRepeat; subclasses must still
 * implement onAnimationEnd.
 */
package animation2;

public abstract class AnimatorListenerAdapter implements Animator2.AnimatorListener {

    @Override
    public void onAnimationStart(Animator2 animation){

    }

    @Override
    public void onAnimationCancel(Animator2 animation){

    }

    @Override
    public void onAnimationRepeat(Animator2 animation){

    }
}
