/*
 * Shows a card whose two-button segmented toggle switches between a smileys panel and a GIFs
 * panel. Both panels are child fragments, added once into their own placeholder frames. Switching
 * tabs only changes which frame is visible, so neither child is torn down and each keeps its
 * state. The toggle listener stores the choice in currentTab, and updatePlaceholderVisibility then
 * applies it. A back request asks the shared EventBus to switch the media panel off.
 */
package im.crisp.client.internal.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;
import im.crisp.client.internal.utils.Labels.ThemeColor;
import im.crisp.client.internal.utils.Labels.ThemeStrings;

public final class MediaFragment extends CardFragment {
    /**
     * The two panels the toggle can show, each tied to one placeholder frame in
     * updatePlaceholderVisibility.
     */
    private enum MediaTab {
        SMILEYS,
        GIFS
    }

    private MaterialButton smileysButton;
    private MaterialButton gifsButton;
    private FrameLayout smileysPlaceholder;
    private FrameLayout gifsPlaceholder;

    private CrispSegmentedButton toggleButton;

    /**
     * The tab whose frame is shown. It starts on smileys, which matches the button checked in
     * onCreateView.
     */
    private MediaTab currentTab = MediaTab.SMILEYS;

    @Override
    protected int getContentLayoutResource() {
        return R.layout.crisp_sdk_fragment_media;
    }

    @Override
    protected void onBackRequested() {
        // Back pops nothing here; it only asks EventBus to turn the media panel off.
        EventBus.getInstance().toggleMedia(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        toggleButton = view.findViewById(R.id.crisp_sdk_media_toggle_button);
        smileysButton = view.findViewById(R.id.crisp_sdk_media_smileys_button);
        gifsButton = view.findViewById(R.id.crisp_sdk_media_gifs_button);
        smileysPlaceholder = view.findViewById(R.id.crisp_sdk_fragment_smileys_placeholder);
        gifsPlaceholder = view.findViewById(R.id.crisp_sdk_fragment_gifs_placeholder);

        // After recreation the child fragment manager restores children it added before, so adding
        // them again would put duplicates into the placeholders.
        if (savedInstanceState == null) {
            addTabFragments();
        }

        // The checked listener is set by the setupOverlay call below, after this check, so
        // visibility is applied explicitly on the next line instead.
        toggleButton.check(R.id.crisp_sdk_media_smileys_button);
        updatePlaceholderVisibility();
        applyButtonTint(requireContext());
        setupOverlay();
        return view;
    }

    @Override
    protected void setupOverlay() {
        super.setupOverlay();
        // An id other than the two buttons leaves currentTab as it was, but visibility is still
        // reapplied.
        toggleButton.setOnButtonCheckedListener(checkedId -> {
            if (checkedId == R.id.crisp_sdk_media_smileys_button) {
                currentTab = MediaTab.SMILEYS;
            } else if (checkedId == R.id.crisp_sdk_media_gifs_button) {
                currentTab = MediaTab.GIFS;
            }
            updatePlaceholderVisibility();
        });
    }

    /**
     * Both buttons share the same themed tint lists, so their checked and unchecked colours come
     * from the ColorStateList states. Labels come from ThemeStrings rather than the layout.
     */
    private void applyButtonTint(Context context) {
        ColorStateList backgroundTintList = ThemeColor.getSegmentedMediaBackgroundColor(context);
        ColorStateList textTintList = ThemeColor.getSegmentedMediaTextColor(context);

        smileysButton.setBackgroundTintList(backgroundTintList);
        smileysButton.setTextColor(textTintList);
        smileysButton.setText(ThemeStrings.getMediaSmileysLabel(context));

        gifsButton.setBackgroundTintList(backgroundTintList);
        gifsButton.setTextColor(textTintList);
        gifsButton.setText(ThemeStrings.getMediaGifsLabel(context));
    }

    private void addTabFragments() {
        // Both children go into one transaction so they are added together. commit is
        // asynchronous, so they attach only when the manager runs it.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        SmileysFragment smileys = new SmileysFragment();
        transaction.add(R.id.crisp_sdk_fragment_smileys_placeholder, smileys);

        GifsFragment gifs = new GifsFragment();
        transaction.add(R.id.crisp_sdk_fragment_gifs_placeholder, gifs);
        transaction.commit();
    }

    private void updatePlaceholderVisibility() {
        // The frame being hidden is hidden before the selected one is shown. The enum has exactly
        // these two values, so every tab is covered.
        switch (currentTab) {
            case SMILEYS:
                gifsPlaceholder.setVisibility(View.GONE);
                smileysPlaceholder.setVisibility(View.VISIBLE);
                break;
            case GIFS:
                smileysPlaceholder.setVisibility(View.GONE);
                gifsPlaceholder.setVisibility(View.VISIBLE);
                break;
        }
    }
}
