/*
 * Shows up to three operator avatars followed by one website row that stands for the operators not
 * shown. The caller's list is copied, and totalCount, not the list size, sets the hidden count
 * shown on the website row. For example, 5 operators with totalCount 5 give 4 rows, and the last
 * row reports 2 hidden.
 */
package im.crisp.client.internal.header;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.Operator;

import java.util.ArrayList;
import java.util.List;

public final class OperatorAdapter extends RecyclerView.Adapter<OperatorViewHolder> {

    private static final int MAX_VISIBLE = 3;
    private final ArrayList<Operator> operators;
    private final int totalCount;

    public OperatorAdapter(List<Operator> operators, int totalCount) {
        // Copied, so later changes to the caller's list do not change the rows.
        this.operators = new ArrayList<>(operators);
        this.totalCount = totalCount;
    }

    @Override
    public int getItemCount() {
        // Examples: 1 operator gives 2 rows, 0 operators give only the website row, and 7
        // operators give 4 rows.
        return Math.min(operators.size(), OperatorAdapter.MAX_VISIBLE) + 1; // Plus one for website
    }

    @Override
    public void onBindViewHolder(OperatorViewHolder holder, int position) {
        if (position < getItemCount() - 1) {
            holder.bind(operators.get(position));
        } else {
            // Zero or negative when totalCount is 3 or less; for example, totalCount 2 gives -1.
            int hidden = totalCount - OperatorAdapter.MAX_VISIBLE;
            holder.bindWebsite(hidden);
        }
    }

    @NonNull
    @Override
    public OperatorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_operator, parent, false);
        return new OperatorViewHolder(itemView);
    }

}
