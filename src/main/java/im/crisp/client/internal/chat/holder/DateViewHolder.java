/*
 * Holds a date row and fills it with the date formatted by DateUtils.formatDate.
 */
package im.crisp.client.internal.chat.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.utils.DateUtils;

import java.util.Date;

final class DateViewHolder
        extends RecyclerView.ViewHolder {

    private final TextView dateText;

    DateViewHolder(View itemView) {
        super(itemView);

        dateText = itemView.findViewById(R.id.crisp_sdk_date);
    }

    final void bindDate(Date date) {
        // The text is replaced on every bind, so a recycled row shows only the latest date.
        this.dateText.setText(DateUtils.formatDate(date));
    }

}
