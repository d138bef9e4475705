/*
 * Supplies GIF results to a RecyclerView, one inflated row per item. When the list is empty it
 * shows 10 placeholder rows and binds each to null. setItems swaps in the caller's list and
 * rebinds every row.
 */
package im.crisp.client.internal.gif;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationMessageContent;

import java.util.ArrayList;
import java.util.List;

public final class GifAdapter extends RecyclerView.Adapter<GifViewHolder> {

    private List<AnimationMessageContent> items = new ArrayList<>(10);

    public void setItems(@NonNull final List<AnimationMessageContent> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With 0 items this returns 10; with 3 items it returns 3.
        int size = items.size();
        // We always show a minimum of 10 items (as placeholders)
        return size > 0 ? size : 10;
    }

    @Override
    public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
        // Placeholder rows get null, which clears the image and click handler.
        holder.bind(items.isEmpty() ? null : items.get(position));
    }

    @NonNull
    @Override
    public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_gif, parent, false);
        return new GifViewHolder(view);
    }

}
