// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (androidx is served by no registry
// here): the RecyclerView stand-in lays its rows out vertically.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
