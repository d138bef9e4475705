package im.crisp.client.internal.smiley2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.smiley.Smiley;

import java.util.List;

/**
 * An {@link RecyclerView.Adapter} that works with a {@link RecyclerView} to display
 * the {@link Smiley}s to the user, so that they can select one and send it with the SDK,
 * using the {@link im.crisp.client.internal.bus.EventBus#showSmiley(Smiley)} method.
 */
public final class SmileyAdapter extends RecyclerView.Adapter<SmileyViewHolder> {
    /**
     * The list is kept as passed in, so later changes to it show only after the adapter is
     * notified.
     */
    private final List<Smiley> items;

    public SmileyAdapter(List<Smiley> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Reads the size of the list on each call, and a null list would throw here.
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SmileyViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public SmileyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false lets the RecyclerView attach the row itself, while the parent still
        // supplies the layout params.
        final View itemView = inflater.inflate(R.layout.crisp_sdk_row_smiley, parent, false);
        return new SmileyViewHolder(itemView);
    }
}
