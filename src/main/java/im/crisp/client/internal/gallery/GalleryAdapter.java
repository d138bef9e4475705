/*
 * Shows a list of file contents as ViewPager pages, each a new ZoomImageView that loads the
 * content's URL. Each page is tagged with PAGE_TAG_PREFIX plus its position, so refreshNeighbors
 * can find the attached pages by position and reset them. A reset clears the loaded image, and the
 * view then reloads it from its URL on its next measure, which also drops any zoom.
 */
package im.crisp.client.internal.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.internal.content.FileMessageContent;

import java.lang.ref.WeakReference;
import java.util.List;

public final class GalleryAdapter extends PagerAdapter {

    public static final String PAGE_TAG_PREFIX = "gallery_page_";

    private final Context context;
    private final List<FileMessageContent> items;
    /**
     * Held weakly so the adapter does not keep the listener alive; once it is cleared, new pages
     * get a null listener and skip their callbacks.
     */
    private final WeakReference<ZoomImageView.ZoomListener> listener;

    public GalleryAdapter(@NonNull Context context, @NonNull List<FileMessageContent> items,
                          @NonNull ZoomImageView.ZoomListener listener) {
        this.context = context;
        this.items = items;
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Positions with no attached page, such as -1 before the first page, are not found and are
     * skipped.
     */
    public void refreshNeighbors(@NonNull ViewPager pager, int position) {
        // Reset the page at the given position and both of its neighbors
        ZoomImageView current = pager.findViewWithTag(PAGE_TAG_PREFIX + position);
        if (current != null) {
            current.reset();
        }
        ZoomImageView previous = pager.findViewWithTag(PAGE_TAG_PREFIX + (position - 1));
        if (previous != null) {
            previous.reset();
        }
        ZoomImageView next = pager.findViewWithTag(PAGE_TAG_PREFIX + (position + 1));
        if (next != null) {
            next.reset();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view that instantiateItem returned, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ZoomImageView imageView = new ZoomImageView(context);
        imageView.setPosition(position);
        // Must match the tag format used in refreshNeighbors, for example "gallery_page_3" for
        // position 3.
        imageView.setTag(PAGE_TAG_PREFIX + position);
        imageView.setListener(listener.get());
        imageView.setImageURL(items.get(position).getUrl().toExternalForm());
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity check holds because each page's key object is the page view itself.
        return view == object;
    }

}
