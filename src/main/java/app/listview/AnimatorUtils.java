package app.listview;

import androidx.annotation.NonNull;

import animation2.Animator2;

public class AnimatorUtils
{
  /**
   * Animator 조합 유틸 메소드
   *
   * @param childAnimators Child를 위한 Animator 배열
   * @param animators 이어서 추가할 Animator 배열
   * @param alphaAnimator 마지막에 추가될 알파 Animator
   * @return 조합된 Animator 배열
   */
  @NonNull
  public static Animator2[] combineAnimators(
      @NonNull Animator2[] childAnimators,
      @NonNull Animator2[] animators,
      @NonNull Animator2 alphaAnimator)
  {
    // One extra slot is reserved for alphaAnimator, which always comes last. For example, 2 child
    // animators plus 3 others give a length of 6, with alpha at index 5.
    Animator2[] combinedAllAnimators = new Animator2[childAnimators.length + animators.length + 1];
    int index = 0;

    for (int i = 0; i < childAnimators.length; i++)
    {
      combinedAllAnimators[index] = childAnimators[i];
      index++;
    }

    for (Animator2 animator : animators)
    {
      combinedAllAnimators[index] = animator;
      index++;
    }

    // Written by fixed position rather than through index. After both loops, index already equals
    // length - 1.
    combinedAllAnimators[combinedAllAnimators.length - 1] = alphaAnimator;
    return combinedAllAnimators;
  }

}
