/*
 * Tracks which list positions are animating and holds items queued for insertion until no
 * animation is running. Positions are stored as AtomicInteger so they can be shifted in place when
 * items are inserted before them. The adapter reads a snapshot through getAnimatingPositions and
 * reports finished rows through onItemAnimated.
 */
package insertion;

import android.util.Pair;

import androidx.annotation.NonNull;

import app.listview.ListInserter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class InsertTracker<T>
{
	@NonNull
	private final Collection<AtomicInteger> animatingPositions = new HashSet<>();
	@NonNull
	private final List<Pair<Integer, T>> pendingItems = new ArrayList<>();
	@NonNull
	private final ListInserter<T> insertable;

	public InsertTracker(@NonNull ListInserter<T> insertable)
	{
		this.insertable = insertable;
	}

	/**
	 * Removes one entry equal to index; once none remain, the queued items are inserted.
	 */
	public void onItemAnimated(int index)
	{
		boolean found = false;
		Iterator<AtomicInteger> iterator = animatingPositions.iterator();
		while (iterator.hasNext() && !found)
		{
			if (iterator.next().get() == index)
			{
				iterator.remove();
				found = true;
			}
		}
		
		if (animatingPositions.isEmpty())
		{
			flushPending();
		}
	}

	// Inserts the queued items, shifting positions that are still animating
	private void flushPending()
	{
		// Each insert at pi.first bumps every animating position at or after it by one, e.g.
		// positions {2, 5} with an insert at 3 become {2, 6}, then 3 is added as animating.
		for (Pair<Integer, T> pi : pendingItems)
		{
			for (AtomicInteger existing : animatingPositions)
			{
				if (existing.intValue() >= pi.first)
				{
					existing.incrementAndGet();
				}
			}
			animatingPositions.add(new AtomicInteger(pi.first));
			insertable.add(pi.first, pi.second);
		}
		// The queue is cleared only after every queued item has been inserted.
		pendingItems.clear();
	}

	@NonNull
	public Collection<Integer> getAnimatingPositions()
	{
		// Returns a copy of the current values, so callers cannot change the tracked positions.
		Collection<Integer> result = new HashSet<>();
		for (AtomicInteger i : animatingPositions)
		{
			result.add(i.get());
		}
		return result;
	}

}
