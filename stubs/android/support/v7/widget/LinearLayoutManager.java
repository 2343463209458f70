/*
 * Stand-in for the support library's LinearLayoutManager: reads and sets the position of the
 * RecyclerView stand-in's ListView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {

    ListView list;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Checks only top edges, unlike the library, which needs a row to lie wholly inside the list's
     * bounds.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null || list.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        View first = list.getChildAt(0);
        int position = list.getFirstVisiblePosition();
        if (first.getTop() >= list.getPaddingTop()) {
            return position;
        }
        return position + 1 < list.getCount() && list.getChildCount() > 1 ? position + 1 : RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (list != null) {
            list.setSelection(position);
        }
    }
}
