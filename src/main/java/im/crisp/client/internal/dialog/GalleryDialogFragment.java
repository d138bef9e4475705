/*
 * Shows the cached chat files full-screen in a ViewPager, starting on the file passed in the
 * arguments. The file list is read once from CrispCache when the view is created, and the adapter
 * and the bottom bar share it. Page changes refresh the adapter's neighbouring pages and reset the
 * bar. The ZoomImageView pages report back through the adapter, which is given this fragment as
 * its ZoomListener: the bar hides when a zoom starts and follows the current page's offset.
 */
package im.crisp.client.internal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.content.FileMessageContent;
import im.crisp.client.internal.gallery.GalleryAdapter;
import im.crisp.client.internal.gallery.ZoomImageView;

import java.util.List;

/**
 * Full-screen pager over the chat's files, opened on the tapped one. A bottom bar with the file
 * name and a close button sits below the fitted image and hides while zooming.
 */
public final class GalleryDialogFragment extends DialogFragment implements ZoomImageView.ZoomListener {
    /**
     * Argument key under which the tapped file is stored, serialized.
     */
    private static final String ARG_FILE = "im.crisp.client.gallery.file";

    private ViewPager pager;
    private View bar;
    private TextView nameView;
    private List<FileMessageContent> files;

    @NonNull
    public static GalleryDialogFragment newInstance(@NonNull FileMessageContent file) {
        GalleryDialogFragment fragment = new GalleryDialogFragment();
        Bundle arguments = new Bundle();
        // Keeping the file in the arguments means it comes back with them when the fragment is
        // recreated.
        arguments.putSerializable(ARG_FILE, file);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A full-screen theme without an action bar, so the gallery covers the whole screen.
        setStyle(STYLE_NORMAL, com.google.android.material.R.style.Theme_MaterialComponents_NoActionBar);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_dialog_gallery, container, false);
        pager = view.findViewById(R.id.crisp_sdk_gallery_pager);
        bar = view.findViewById(R.id.crisp_sdk_gallery_bar);
        nameView = view.findViewById(R.id.crisp_sdk_gallery_name);
        view.findViewById(R.id.crisp_sdk_gallery_close).setOnClickListener(v -> dismiss());

        // From here on the pager, the adapter and showBar all index into this same list.
        files = CrispCache.getInstance().getFiles();
        GalleryAdapter adapter = new GalleryAdapter(requireContext(), files, this);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each selection refreshes the pages beside the new one and shows the bar again,
                // which also undoes a hide made by onZoomStarted.
                adapter.refreshNeighbors(pager, position);
                showBar(position);
            }
        });

        // Files carry no identity, so the tapped one is found by its URL.
        FileMessageContent file = (FileMessageContent) requireArguments().getSerializable(ARG_FILE);
        // If no URL matches, the pager opens on the first file. The loop never stops early, so if
        // several files share the URL, the last one wins.
        int position = 0;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getUrl().toExternalForm().equals(file.getUrl().toExternalForm())) {
                position = i;
            }
        }
        // false jumps straight to the start page without a scroll animation.
        pager.setCurrentItem(position, false);
        showBar(position);
        return view;
    }

    private void showBar(int position) {
        // Guards the empty list: with no files, position 0 is out of range, so the name is left
        // unchanged but the bar is still shown.
        if (position < files.size()) {
            nameView.setText(files.get(position).getName());
        }
        bar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onZoomStarted(@NonNull ZoomImageView view) {
        // INVISIBLE rather than GONE keeps the bar's layout space.
        bar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onOffsetChanged(int pos, int offset) {
        // Offsets reported by pages that are not on screen are ignored. The offset is applied as
        // the bar's absolute Y position.
        if (pos == pager.getCurrentItem()) {
            bar.setY(offset);
        }
    }
}
