/*
 * Puts two empty fragment classes through FragmentUtil's builder in a FrameLayout container. The
 * steps are an add, then an add with a hide, then a remove, a show and a second add. Each step is
 * committed and run at once with executePendingTransactions, so the asserts see its result.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity swaps its screens (login, device list, add device, info) by class this way. */
@RunWith(RobolectricTestRunner.class)
public class FragmentUtilTest {

    /**
     * Public static so the fragment manager can create it by class name.
     */
    public static class ListScreen extends Fragment {
    }

    public static class AddScreen extends Fragment {
    }

    @Test
    public void screensAreAddedOnceAndHiddenShownRemovedByClass() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The container needs an id, since begin takes the id of the view the fragments go into.
        root.setId(View.generateViewId());
        activity.setContentView(root);
        FragmentManager manager = activity.getSupportFragmentManager();

        FragmentUtil.begin(root.getId(), manager).add(ListScreen.class).commit();
        manager.executePendingTransactions();
        ListScreen list = FragmentUtil.findFragment(manager, ListScreen.class);
        // The tag is the class's full name; findFragment and the other by-class calls look
        // fragments up by it.
        assertEquals(ListScreen.class.getName(), list.getTag());

        FragmentUtil.begin(root.getId(), manager).add(AddScreen.class).hide(ListScreen.class).commit();
        manager.executePendingTransactions();
        assertTrue(list.isHidden());

        // Adds ListScreen again while one is already attached.
        FragmentUtil.begin(root.getId(), manager).remove(AddScreen.class).show(ListScreen.class)
                .add(ListScreen.class).commit();
        manager.executePendingTransactions();
        assertFalse(list.isHidden());
        assertNull(FragmentUtil.findFragment(manager, AddScreen.class));
        // Only the first ListScreen remains: the repeated add created no second one and AddScreen
        // is gone.
        assertEquals(1, manager.getFragments().size());
    }
}
