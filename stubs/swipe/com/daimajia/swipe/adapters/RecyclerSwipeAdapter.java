/*
 * Stand-in for com.daimajia.swipe.adapters.RecyclerSwipeAdapter (AndroidSwipeLayout), built here on
 * the AndroidX RecyclerView: only the members the app calls. Its item manager (the library's
 * field name, mItemManger) remembers which row is open, by position, keeping at most one open as
 * the library's default mode does, and restores each reused row's swipe layout when it is bound.
 */
package com.daimajia.swipe.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Set;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public final ItemManager mItemManger = new ItemManager();

    /** The id of the SwipeLayout in the row at this position. */
    public abstract int getSwipeLayoutId(int position);

    public class ItemManager {
        private final Set<SwipeLayout> bound = new HashSet<>();
        private int openPosition = -1;

        public void bindView(View target, int position) {
            SwipeLayout layout = target.findViewById(getSwipeLayoutId(position));
            bound.add(layout);
            layout.setOpen(position == openPosition);
            layout.setSwipeListener((swiped, open) -> {
                if (open) {
                    openPosition = position;
                    for (SwipeLayout other : bound) {
                        if (other != swiped) other.setOpen(false);
                    }
                } else if (openPosition == position) {
                    openPosition = -1;
                }
            });
        }
    }
}
