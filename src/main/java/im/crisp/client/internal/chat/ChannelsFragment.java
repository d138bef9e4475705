/*
 * Shows the contact channels card: a themed title above a vertical list that a ChannelAdapter
 * fills from the channel list. The list comes from the package-private constructor. When that gave
 * null, as the public no-argument constructor does, the list is read from the cached settings once
 * the view is built. A back press goes to the event bus, which hides the card.
 */
package im.crisp.client.internal.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.header.ChannelAdapter;
import im.crisp.client.internal.model2.ContactInfo;
import im.crisp.client.internal.utils.Labels;

import java.util.List;

/**
 * Card listing the website's contact channels (email, phone, messengers).
 */
public final class ChannelsFragment extends CardFragment {

    /**
     * Null until the constructor gives it or onCreateView reads it from the cache; it is kept
     * after that, so a new view of the same fragment reuses it.
     */
    @Nullable
    private List<ContactInfo.Channel> channels;

    /**
     * Used on re-creation: the channels are read again from the cached settings.
     */
    public ChannelsFragment() {
        this(null);
    }

    ChannelsFragment(@Nullable List<ContactInfo.Channel> channels) {
        this.channels = channels;
    }

    @Override
    protected int getContentLayoutResource() {
        return R.layout.crisp_sdk_fragment_channels;
    }

    @Override
    protected void onBackRequested() {
        EventBus.getInstance().hideChannels();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Reads the cached settings, then their contact info, then its channels in one chain, so
        // both must be cached when the card is shown without a list.
        if (channels == null) {
            channels = CrispCache.getInstance().getSettings().getContactInfo().getChannels();
        }
        final TextView title = view.findViewById(R.id.crisp_sdk_channels_title);
        title.setText(Labels.ThemeStrings.getChannelsLabel(requireContext()));
        final RecyclerView list = view.findViewById(R.id.crisp_sdk_channels_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(new ChannelAdapter(channels));
        setupOverlay();
        return view;
    }
}
