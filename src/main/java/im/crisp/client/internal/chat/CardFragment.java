/*
 * Provides a base fragment that inflates an elevated card layout and fills its content slot with
 * the subclass's layout. It routes the system back action, and taps on the overlay once
 * setupOverlay is called, to onBackRequested.
 */
package im.crisp.client.internal.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionInflater;

import im.crisp.client.R;

/**
 * Base fragment shown as an elevated card over an overlay
 */
abstract class CardFragment extends Fragment {

    /**
     * Enabled from the start and registered in onCreate with this fragment as owner, so the
     * dispatcher only delivers back presses to it while the fragment is started.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBackRequested();
        }
    };

    protected abstract int getContentLayoutResource();

    private ViewGroup overlayContainer;
    protected ViewStub contentStub;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.crisp_sdk_fragment_card_elevated,
                container,
                false
        );

        overlayContainer = view.findViewById(R.id.crisp_sdk_card_overlay);

        contentStub = view.findViewById(R.id.crisp_sdk_card_content);
        // The layout must be set before inflate, which swaps the stub for the subclass content.
        contentStub.setLayoutResource(getContentLayoutResource());
        contentStub.inflate();

        return view;
    }

    /**
     * Needs overlayContainer, which onCreateView sets, so call it only after the view exists;
     * subclasses opt in to tap-to-dismiss by calling it.
     */
    protected void setupOverlay() {
        overlayContainer.setOnClickListener(v -> onBackRequested());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TransitionInflater inflater = TransitionInflater.from(requireContext());
        setEnterTransition(inflater.inflateTransition(R.transition.crisp_sdk_elevated_card_enter));
        setExitTransition(inflater.inflateTransition(R.transition.crisp_sdk_elevated_card_exit));

        requireActivity().getOnBackPressedDispatcher().addCallback(CardFragment.this, backPressedCallback);
    }

    protected abstract void onBackRequested();

    @Override
    public void onDestroy() {
        backPressedCallback.remove();

        super.onDestroy();
    }
}
