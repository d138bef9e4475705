/*
 * Tints each overscroll EdgeEffect a RecyclerView asks for with a single colour: the theme's
 * regular colour, resolved once in the constructor. A later theme change only shows in a new
 * factory.
 */
package im.crisp.client.internal.theme;

import android.content.Context;
import android.widget.EdgeEffect;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.utils.Labels;

/**
 * Overscroll glow tinted with the theme color read when the factory is made.
 */
public final class ThemedEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {
    @ColorInt
    private final int color;

    public ThemedEdgeEffectFactory(@NonNull Context context) {
        // Resolved against the given context once, when the factory is made.
        color = Labels.ThemeColor.getThemeColor().getRegular(context);
    }

    @NonNull
    @Override
    protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
        EdgeEffect edgeEffect = super.createEdgeEffect(view, direction);
        edgeEffect.setColor(color);
        return edgeEffect;
    }
}
