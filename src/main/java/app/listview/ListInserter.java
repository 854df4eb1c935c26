package app.listview;

import androidx.annotation.NonNull;

/**
 * Item을 List에 추가하는 interface
 */
public interface ListInserter<T>
{
  /**
   * list의 주어진 위치에 item을 추가한다.
   *
   * @param position 새로운 items가 추가될 위치
   * @param item 입력될 item
   */
  void add(int position, @NonNull T item);

}
