// Stand-in for the support library's LinearLayoutManager: scrolls the ListView behind RecyclerView.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    RecyclerView view;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (view != null) view.setSelection(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (view == null || view.getChildCount() == 0) return -1;
        int first = view.getFirstVisiblePosition();
        // Checks only the first child's top, unlike the library.
        return view.getChildAt(0).getTop() < 0 ? first + 1 : first;
    }
}
