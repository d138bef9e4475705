/*
 * Shows the smiley picker used as one tab of the media panel. It fills a SmileyAdapter with
 * Smiley.getList() when the fragment attaches, then hands it to a flexbox-laid-out RecyclerView
 * once the view is inflated.
 */
package im.crisp.client.internal.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import im.crisp.client.R;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.smiley2.SmileyAdapter;

public final class SmileysFragment extends Fragment {

    private SmileyAdapter smileysAdapter;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Built on each attach, before onCreateView, so the list gets a ready adapter.
        smileysAdapter = new SmileyAdapter(Smiley.getList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_smileys, container, false);
        RecyclerView smileysList = view.findViewById(R.id.crisp_sdk_smileys_recycler);
        // The cast requires the layout to declare a FlexboxLayoutManager. Centre justification
        // packs each wrapped row toward the middle, so a shorter final row is centred.
        FlexboxLayoutManager layoutManager = (FlexboxLayoutManager) smileysList.getLayoutManager();
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        smileysList.setAdapter(smileysAdapter);
        return view;
    }
}
