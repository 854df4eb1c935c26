/*
 * Holds an animation's listener list and gives subclasses a duration setter, empty start and end
 * hooks, and a clone that copies that list. The list is created by the first addListener call and
 * set back to null once removeListener empties it.
 */
package animation2;

import java.util.ArrayList;

public abstract class Animator2 implements Cloneable {

    /**
     * Null while no listener is registered.
     */
    ArrayList<AnimatorListener> listeners = null;

    public abstract Animator2 setDuration(long duration);

    public void start(){

    }

    public void end(){

    }

    public void addListener(AnimatorListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<AnimatorListener>();
        }
        listeners.add(listener);
    }

    public void removeListener(AnimatorListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (listeners.size() == 0) {
            listeners = null;
        }
    }

    /**
     * Returns the live list rather than a copy, or null when no listener is registered.
     */
    public ArrayList<AnimatorListener> getListeners() {
        return listeners;
    }

    @Override
    public Animator2 clone() {
        try {
            // super.clone copies only the field reference, so a fresh list is built below; the
            // clone and the original then share the listener objects but not the list.
            final Animator2 anim = (Animator2) super.clone();
            if (listeners != null) {
                final ArrayList<AnimatorListener> oldListerners = listeners;
                anim.listeners = new ArrayList<AnimatorListener>();
                int numListeners = oldListerners.size();
                for (int i = 0; i < numListeners; ++i) {
                    anim.listeners.add(oldListerners.get(i));
                }
            }
            return anim;
        } catch (CloneNotSupportedException e) {
            // won't reach here
            throw new AssertionError();
        }
    }

    public interface AnimatorListener{
        void onAnimationStart(Animator2 animation);

        void onAnimationEnd(Animator2 animation);

        void onAnimationCancel(Animator2 animation);

        void onAnimationRepeat(Animator2 animation);
    }
}
