/*
 * Keeps one flat list of conversation rows: a Date object heading each day, followed by that day's
 * ChatMessage objects. The list is built from a date-sorted map and then changed one message at a
 * time. Messages are found by fingerprint, so adding a fingerprint already in the list updates its
 * row instead. The row type comes first from four fixed fingerprints, then from the message type.
 * Binding sets the shared frame (alignment, avatar, margins, status) before the content. The
 * adapter keeps its attached RecyclerView so it can reach shown holders for highlighting and
 * re-theming.
 */
package im.crisp.client.internal.chat.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationMessageContent;
import im.crisp.client.internal.content.AudioMessageContent;
import im.crisp.client.internal.content.CarouselMessageContent;
import im.crisp.client.internal.content.FieldMessageContent;
import im.crisp.client.internal.content.FileMessageContent;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.content.TextMessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.contact.ContactChannel;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.utils.AppNameProvider;
import im.crisp.client.internal.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The conversation rows: a date row before each day, then that day's messages, each shown by the
 * holder of its content kind; the local prompts are recognised by their fixed fingerprints. The
 * greeting and the typing indicator carry fixed dates that only sort them first and last: they
 * open no date row.
 */
public final class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids that getItemViewType returns and onCreateViewHolder switches on; each id gets
     * its own holder class.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_CAROUSEL = 2;
    private static final int TYPE_IMAGE = 3;
    private static final int TYPE_ANIMATION = 4;
    private static final int TYPE_FILE = 5;
    private static final int TYPE_AUDIO = 6;
    private static final int TYPE_PICKER = 7;
    private static final int TYPE_ASK = 8;
    private static final int TYPE_PROMPT = 9;
    private static final int TYPE_RATING = 10;
    private static final int TYPE_FIELD = 11;
    private static final int TYPE_COMPOSE = 12;

    /**
     * Date rows ({@link Date}) and message rows ({@link ChatMessage}), in display order.
     */
    private final List<Object> items = new ArrayList<>();
    @Nullable
    private SettingsEvent settings;
    /**
     * Set while the adapter is attached to a list and null otherwise; findHolder and applySettings
     * reach shown holders through it and do nothing without it.
     */
    @Nullable
    private RecyclerView recyclerView;

    /**
     * Walks the map in ascending date order. A day gets a date row unless its first message is the
     * greeting or the typing indicator. Each day's list must hold at least one message, since
     * get(0) is read.
     */
    public MessagesAdapter(@NonNull TreeMap<Date, ArrayList<ChatMessage>> messagesByDate, @Nullable SettingsEvent settings) {
        this.settings = settings;
        for (Map.Entry<Date, ArrayList<ChatMessage>> day : messagesByDate.entrySet()) {
            if (!isUndated(day.getValue().get(0))) {
                items.add(day.getKey());
            }
            items.addAll(day.getValue());
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    /**
     * Fingerprints of the messages that the user reads at or above the given position, the
     * others' (the operator reads the user's own); -1 gives none.
     */
    @NonNull
    public List<Long> getFingerprintsUpTo(int position) {
        List<Long> fingerprints = new ArrayList<>();
        // Works on rows, not messages: date rows at or above the position are skipped but still
        // take up positions.
        for (int i = 0; i <= position && i < items.size(); i++) {
            if (items.get(i) instanceof ChatMessage && !((ChatMessage) items.get(i)).isFromClient()) {
                fingerprints.add(((ChatMessage) items.get(i)).getFingerprint());
            }
        }
        return fingerprints;
    }

    /**
     * Scans from the top; the first matching message row wins, and date rows never match.
     */
    public int findPosition(long fingerprint) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ChatMessage && ((ChatMessage) items.get(i)).matchesFingerprint(fingerprint)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends to the last day, or opens a new day with its date row. The previous row is redrawn
     * too, as the new message may end its streak. A message already shown (sent again) is updated.
     */
    public void addMessage(@NonNull ChatMessage message) {
        // A fingerprint already in the list means the message was sent again, so its row is
        // replaced in place and no date row is added.
        if (findPosition(message.getFingerprint()) != -1) {
            updateMessage(message);
            return;
        }
        int last = items.size() - 1;
        Object lastItem = last >= 0 ? items.get(last) : null;
        // A date row opens a new day when the message is dated and the last row is either not a
        // message (the list is empty or ends in a date row) or a message from another day.
        if (!isUndated(message) && (!(lastItem instanceof ChatMessage) || !DateUtils.isSameDay(((ChatMessage) lastItem).getTimestamp(), message.getTimestamp()))) {
            items.add(message.getTimestamp());
        }
        items.add(message);
        // Reports one or two rows after the old end. With five rows (last is 4) and a new day, the
        // date and the message land at 5 and 6, a count of 2.
        notifyItemRangeInserted(last + 1, items.size() - last - 1);
        if (last >= 0) {
            // The former last row is redrawn because its status and its end-of-day margin depend
            // on whether it is last.
            notifyItemChanged(last);
        }
    }

    /**
     * The greeting and the typing indicator are told apart only by their fixed timestamps from
     * AppNameProvider.
     */
    private static boolean isUndated(@NonNull ChatMessage message) {
        Date timestamp = message.getTimestamp();
        return AppNameProvider.GREETING_DATE.equals(timestamp) || AppNameProvider.TYPING_DATE.equals(timestamp);
    }

    /**
     * A fingerprint that isn't in the list is ignored.
     */
    public void updateMessage(@NonNull ChatMessage message) {
        int position = findPosition(message.getFingerprint());
        if (position != -1) {
            items.set(position, message);
            notifyItemChanged(position);
        }
    }

    /**
     * Takes the delivery state of the acknowledged message and redraws its status.
     */
    public void acknowledgeMessage(@NonNull ChatMessage message) {
        updateMessage(message);
    }

    /**
     * Removes the message, and its date row when the day has no other message left.
     */
    public void removeMessage(@NonNull ChatMessage message) {
        // After removal, the date row above is dropped only if the next row is another date row or
        // the end of the list. Rows [d1, m1, d2, m2] that lose m1 become [d1, d2, m2]; d1 is then
        // removed too, and two rows are reported removed from position 0.
        int position = findPosition(message.getFingerprint());
        if (position != -1) {
            items.remove(position);
            // The position > 0 check means removing an undated greeting at the top removes only
            // that row.
            boolean dayEmpty = position > 0 && items.get(position - 1) instanceof Date
                    && (position == items.size() || items.get(position) instanceof Date);
            if (dayEmpty) {
                items.remove(position - 1);
                notifyItemRangeRemoved(position - 1, 2);
            } else {
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * Holders take their colors when they are made: the pooled ones are dropped and the shown ones
     * re-themed before every row is bound again.
     */
    public void applySettings(@Nullable SettingsEvent settings) {
        this.settings = settings;
        notifyDataSetChanged();
        if (recyclerView != null) {
            recyclerView.getRecycledViewPool().clear();
            // Only message holders on screen get updateStatusTexts; date rows are left as they
            // are.
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder instanceof MessageViewHolder) {
                    ((MessageViewHolder) holder).updateStatusTexts(recyclerView.getContext());
                }
            }
        }
    }

    /**
     * Redraws the rows read, and the user's rows, as the read label may move to a later one.
     */
    public void markMessagesRead(@NonNull List<Long> fingerprints) {
        // The user's rows are redrawn whatever the list holds, because findLastReadByOperator
        // places the read label at bind time.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ChatMessage && (((ChatMessage) items.get(i)).isFromClient()
                    || fingerprints.contains(((ChatMessage) items.get(i)).getFingerprint()))) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * The position of the user's last message that the operator has read, which shows the read
     * label, or -1.
     */
    private int findLastReadByOperator() {
        // Scans from the end, so only the newest read message from the user carries the label;
        // onBindViewHolder runs this scan for every message row it binds.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof ChatMessage && ((ChatMessage) items.get(i)).isFromClient()
                    && ((ChatMessage) items.get(i)).getRead()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Flashes the row at the given position, if it is shown.
     */
    public void highlightMessage(int position) {
        RecyclerView.ViewHolder holder = findHolder(position);
        if (holder != null) {
            // Drops the row to 40% opacity and fades it back to full over 600 ms.
            holder.itemView.setAlpha(0.4F);
            holder.itemView.animate().alpha(1F).setDuration(600L).start();
        }
    }

    /**
     * Opens the contact prompt's form for the requested channel.
     */
    public void highlightPendingEntry(int position, @NonNull ContactChannel channel) {
        // Does nothing unless that row is on screen and is a contact prompt holder.
        RecyclerView.ViewHolder holder = findHolder(position);
        if (holder instanceof AskHolder) {
            ((AskHolder) holder).onContactKindSelected(channel);
        }
    }

    @Nullable
    private RecyclerView.ViewHolder findHolder(int position) {
        // findViewHolderForAdapterPosition returns null for rows that aren't laid out, so
        // off-screen positions are ignored.
        return recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof Date) {
            return TYPE_DATE;
        }
        ChatMessage message = (ChatMessage) item;
        long fingerprint = message.getFingerprint();
        // The four fixed fingerprints are checked before the message type, so these rows get their
        // own holders whatever type they carry.
        if (fingerprint == -10002L) {
            return TYPE_ASK;
        } else if (fingerprint == -10003L) {
            return TYPE_COMPOSE;
        } else if (fingerprint == -10004L) {
            return TYPE_PROMPT;
        } else if (fingerprint == -10005L) {
            return TYPE_RATING;
        }
        switch (message.getType()) {
            case CAROUSEL:
                return TYPE_CAROUSEL;
            case FILE:
                // A file message becomes an image row or a file row depending on its content's
                // isImage; its content must be a FileMessageContent.
                return ((FileMessageContent) message.getContent()).isImage() ? TYPE_IMAGE : TYPE_FILE;
            case ANIMATION:
                return TYPE_ANIMATION;
            case AUDIO:
                return TYPE_AUDIO;
            case PICKER:
                return TYPE_PICKER;
            case FIELD:
                return TYPE_FIELD;
            // Text, and any type not listed above, falls back to the text row.
            case TEXT:
            default:
                return TYPE_TEXT;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_DATE:
                return new DateViewHolder(inflate(parent, R.layout.crisp_sdk_row_date));
            case TYPE_CAROUSEL:
                return new CarouselMessageViewHolder(inflate(parent, R.layout.crisp_sdk_row_message_carousel));
            case TYPE_IMAGE:
                return new ImageMessageHolder(inflate(parent, R.layout.crisp_sdk_row_message_image));
            // Animations use the same layout as images but a different holder class.
            case TYPE_ANIMATION:
                return new ImageMessageViewHolder(inflate(parent, R.layout.crisp_sdk_row_message_image));
            case TYPE_FILE:
                return new FileMessageHolder(inflate(parent, R.layout.crisp_sdk_row_message_file));
            case TYPE_AUDIO:
                return new AudioMessageViewHolder(inflate(parent, R.layout.crisp_sdk_row_message_audio));
            case TYPE_PICKER:
                return new PickerMessageViewHolder(inflate(parent, R.layout.crisp_sdk_row_message_picker));
            case TYPE_ASK:
                return new AskHolder(inflate(parent, R.layout.crisp_sdk_row_message_ask));
            // Prompt rows and rating rows share one layout and differ only in their holder.
            case TYPE_PROMPT:
                return new PromptHolder(inflate(parent, R.layout.crisp_sdk_row_message_pick));
            case TYPE_RATING:
                return new RatingHolder(inflate(parent, R.layout.crisp_sdk_row_message_pick));
            case TYPE_FIELD:
                return new TextInputHolder(inflate(parent, R.layout.crisp_sdk_row_message_field));
            case TYPE_COMPOSE:
                return new ComposingViewHolder(inflate(parent, R.layout.crisp_sdk_row_message_compose));
            case TYPE_TEXT:
            default:
                return new MessageTextViewHolder(inflate(parent, R.layout.crisp_sdk_row_message_text));
        }
    }

    @NonNull
    private static View inflate(@NonNull ViewGroup parent, @LayoutRes int layout) {
        // Inflated with the parent for its layout params but not attached, because RecyclerView
        // adds the view itself.
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    /**
     * The shared frame is bound first, alignment before anything else, then the content.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // Date rows have no message frame, so the method returns once the date is bound.
        if (holder instanceof DateViewHolder) {
            ((DateViewHolder) holder).bindDate((Date) item);
            return;
        }
        ChatMessage message = (ChatMessage) item;
        MessageViewHolder messageHolder = (MessageViewHolder) holder;
        boolean fromClient = message.isFromClient();
        boolean isLast = position == items.size() - 1;
        // A row ends its day when it is the last row or the next row is a date row; position + 1
        // is read only when the row isn't last.
        boolean isLastOfDay = isLast || items.get(position + 1) instanceof Date;
        messageHolder.setAlignment(fromClient);
        // The avatar shows only on the first message of a streak, and never on the user's own
        // messages.
        messageHolder.setAvatarVisibility(message.getFirstMessageStreak() && !fromClient);
        messageHolder.bindMessage(message.getUser(), message.getAutomated());
        messageHolder.updateBottomMargin(message.getLastMessageStreak(), isLastOfDay);
        // The read mark is passed as both of the first two status flags, and the last argument is
        // false when delivery failed.
        boolean readMark = position == findLastReadByOperator();
        messageHolder.updateStatusVisibility(readMark, readMark, isLast, !message.getDeliveryFailed());

        long fingerprint = message.getFingerprint();
        // Content is bound by holder class, and each cast assumes the content matches the type
        // chosen in getItemViewType.
        if (holder instanceof MessageTextViewHolder) {
            ((MessageTextViewHolder) holder).showText(((TextMessageContent) message.getContent()).getText());
            ((MessageTextViewHolder) holder).bind(message.getFirstPreview());
        } else if (holder instanceof CarouselMessageViewHolder) {
            ((CarouselMessageViewHolder) holder).bind((CarouselMessageContent) message.getContent());
        } else if (holder instanceof ImageMessageHolder) {
            ((ImageMessageHolder) holder).bindImage((FileMessageContent) message.getContent());
        } else if (holder instanceof ImageMessageViewHolder) {
            ((ImageMessageViewHolder) holder).bind((AnimationMessageContent) message.getContent());
        } else if (holder instanceof FileMessageHolder) {
            ((FileMessageHolder) holder).bindFile((FileMessageContent) message.getContent());
        } else if (holder instanceof AudioMessageViewHolder) {
            ((AudioMessageViewHolder) holder).bind((AudioMessageContent) message.getContent());
        } else if (holder instanceof PickerMessageViewHolder) {
            ((PickerMessageViewHolder) holder).bind((PickerMessageContent) message.getContent(), fingerprint);
        } else if (holder instanceof PickerViewHolder) {
            ((PickerViewHolder) holder).bindPick((PickerMessageContent) message.getContent(), fingerprint);
        } else if (holder instanceof TextInputHolder) {
            ((TextInputHolder) holder).bindMessage((FieldMessageContent) message.getContent(), fingerprint);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Audio holders attach and detach with the window, and the typing indicator's animators
        // run only while it is on screen.
        if (holder instanceof AudioMessageViewHolder) {
            ((AudioMessageViewHolder) holder).attach();
        } else if (holder instanceof ComposingViewHolder) {
            ((ComposingViewHolder) holder).startAnimators();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AudioMessageViewHolder) {
            ((AudioMessageViewHolder) holder).detach();
        } else if (holder instanceof ComposingViewHolder) {
            ((ComposingViewHolder) holder).stopAnimators();
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Every message holder is told when it goes back to the pool; date rows are not.
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).onRecycle();
        }
    }
}
