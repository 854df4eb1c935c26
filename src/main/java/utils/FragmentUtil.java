/*
 * Builds fragment transactions on one container view, tagging each fragment with its class name.
 * Each step looks up the fragment by that tag in the manager. It queues the step only when the
 * lookup allows it, so unknown fragments are ignored instead of throwing. Callers chain begin, the
 * steps and then commit; nothing reaches the manager before commit.
 */
package utils;

import androidx.annotation.AnimatorRes;
import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragment transactions on one container where each fragment's tag is its class name, so a
 * screen is found, hidden, shown or removed by its class.
 */
public class FragmentUtil {

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T findFragment(FragmentManager manager, Class<T> cls) {
        // The unchecked cast holds as long as fragments are tagged only through this class, where
        // a tag is always the fragment's own class name.
        return (T) manager.findFragmentByTag(cls.getName());
    }

    public static Transaction begin(@IdRes int container, FragmentManager manager) {
        return new Transaction(container, manager);
    }

    /**
     * Steps on a fragment the manager does not hold are skipped; add skips a class that is
     * already added, so each screen is there at most once.
     */
    public static final class Transaction {
        private final int container;
        private final FragmentManager manager;
        private final FragmentTransaction transaction;

        private Transaction(int container, FragmentManager manager) {
            this.container = container;
            this.manager = manager;
            // A single FragmentTransaction collects every chained step until commit.
            transaction = manager.beginTransaction();
        }

        /**
         * Custom animations apply only to steps queued after this call, so it should come first in
         * the chain.
         */
        public Transaction setAnimations(@AnimatorRes int enter, @AnimatorRes int exit) {
            transaction.setCustomAnimations(enter, exit);
            return this;
        }

        public Transaction add(Class<? extends Fragment> cls) {
            if (findFragment(manager, cls) == null) {
                // The fragment is created through the manager's FragmentFactory, so the class must
                // be something that factory can instantiate.
                transaction.add(container, manager.getFragmentFactory()
                        .instantiate(cls.getClassLoader(), cls.getName()), cls.getName());
            }
            return this;
        }

        public Transaction add(Fragment fragment) {
            // The tag comes from the runtime class, so an instance of a subclass is tagged and
            // found by the subclass's name.
            if (findFragment(manager, fragment.getClass()) == null) {
                transaction.add(container, fragment, fragment.getClass().getName());
            }
            return this;
        }

        public Transaction remove(Class<? extends Fragment> cls) {
            Fragment fragment = findFragment(manager, cls);
            if (fragment != null) {
                transaction.remove(fragment);
            }
            return this;
        }

        public Transaction hide(Class<? extends Fragment> cls) {
            // Lookups see only fragments already in the manager, so a fragment added earlier in
            // this same uncommitted transaction is not found and the step is skipped.
            Fragment fragment = findFragment(manager, cls);
            if (fragment != null) {
                transaction.hide(fragment);
            }
            return this;
        }

        public Transaction show(Class<? extends Fragment> cls) {
            Fragment fragment = findFragment(manager, cls);
            if (fragment != null) {
                transaction.show(fragment);
            }
            return this;
        }

        public void commit() {
            // commit() schedules the transaction rather than running it at once, and AndroidX
            // throws if it is called after the host has saved its state.
            transaction.commit();
        }
    }
}
