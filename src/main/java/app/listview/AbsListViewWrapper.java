/*
 * Adapts an AbsListView to ListViewAccessor by forwarding each call to the wrapped view, so code
 * written against the interface works with any AbsListView subclass. The wrapped view is fixed at
 * construction and never replaced. Only the header count depends on the concrete view type.
 */
package app.listview;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AbsListViewWrapper
    implements ListViewAccessor
{

  @NonNull
  private final AbsListView listView;


  public AbsListViewWrapper(@NonNull AbsListView listView)
  {
    this.listView = listView;
  }


  @Override
  @NonNull
  public AbsListView getListView()
  {
    return listView;
  }


  @Override
  @Nullable
  public View getChildAt(int childIndex)
  {
    // The index counts the children currently laid out, not adapter positions; an out-of-range
    // index gives null.
    return listView.getChildAt(childIndex);
  }


  @Override
  public int getFirstVisiblePosition()
  {
    return listView.getFirstVisiblePosition();
  }


  @Override
  public int getLastVisiblePosition()
  {
    return listView.getLastVisiblePosition();
  }


  @Override
  public int getCount()
  {
    return listView.getCount();
  }


  @Override
  public int getChildCount()
  {
    return listView.getChildCount();
  }


  @Override
  public int getHeaderViewsCount()
  {
    int headerViewCount = 0;
    // Only ListView supports header views, so other AbsListView subclasses such as GridView report
    // 0.
    if (listView instanceof ListView)
    {
      headerViewCount = ((ListView)listView).getHeaderViewsCount();
    }
    return headerViewCount;
  }


  @Override
  public int getPositionForView(@NonNull View v)
  {
    return listView.getPositionForView(v);
  }


  @Override
  public ListAdapter getAdapter()
  {
    return listView.getAdapter();
  }


  @Override
  public void smoothScrollBy(int distanceToScroll, int duration)
  {
    // Distance is in pixels and duration in milliseconds, passed straight to the view.
    listView.smoothScrollBy(distanceToScroll, duration);
  }

}
