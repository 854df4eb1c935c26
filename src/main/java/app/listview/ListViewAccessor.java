package app.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * getListView exposes only a ViewGroup, so this contract does not tie callers to AbsListView;
 * AbsListViewWrapper narrows that type. Positions follow AbsListView: getChildAt takes an index
 * among on-screen children, while the visible positions count adapter items.
 */
public interface ListViewAccessor
{
  /**
   * 내부에 저장된 {@link AbsListView} object를 반환한다.
   *
   * @return {@link AbsListView} object.
   */
  @NonNull
  ViewGroup getListView();

  /**
   * 내부의 {@link AbsListView#getChildAt(int)} 메소드를 호출한다.
   *
   * @param childIndex Child view 위치 Index
   * @return 주어진 인덱스에 배치된 child view 또는 Null
   */
  @Nullable
  View getChildAt(int childIndex);

  /**
   * 가시적인 행의 첫번째 위치를 반환한다.
   *
   * @return position of the first visible view
   */
  int getFirstVisiblePosition();

  /**
   * 가시적인 행의 마지막 위치를 반환한다.
   *
   * @return position of the last visible view
   */
  int getLastVisiblePosition();

  /**
   * List내 item 수가 반환된다.
   * @return item count
   */
  int getCount();

  /**
   * child view 수가 반환된다.
   * @return child view 수
   */
  int getChildCount();

  /**
   * header view가 보여지는 수의 count를 반환한다.
   * @return header view count
   */
  int getHeaderViewsCount();

  /**
   * 주어진 view (인자) 위치를 adapter item에 반환한다.
   *
   * @param view 위치를 반환할 view
   * @return view의 position
   */
  int getPositionForView(@NonNull View view);

  /**
   * adapter를 반환할수 있다.
   *
   * @return 이 view에서 사용되는 adapter
   */
  @Nullable
  ListAdapter getAdapter();

  /**
   * 그 위치로 리스트를 애니메이션 효과와 함께 스크롤시킨다.
   *
   * @param distanceToScroll 위치로 이동되는 픽셀수
   * @param duration 이동 duration
   */
  void smoothScrollBy(int distanceToScroll, int duration);

}
