/*
 * Turns text emoticons such as ":)" or "<3" into inline image spans, and maps each kind to its
 * JSON name, drawable and canonical text. getSmileySpans walks the kinds in getList order and runs
 * each kind's pattern over the message. It wraps every match's emoticon in an ImageSpan whose
 * bitmap comes from getDrawableResId and getBitmap. getSmiledString applies those spans to a copy
 * of the message. NONE has no pattern, no text and no place in getList, so the scan never reaches
 * its null pattern.
 */
package im.crisp.client.internal.smiley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.scheduling.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Smiley {
    /**
     * Gson reads and writes the serialized names, while the constructor key forms the drawable
     * name: BIG_SMILE is "big-smile" in JSON but "crisp_smiley_bigsmile" as a resource.
     */
    @SerializedName("angry") ANGRY("angry"),
    @SerializedName("blushing") BLUSHING("blushing"),
    @SerializedName("confused") CONFUSED("confused"),
    @SerializedName("cool") COOL("cool"),
    @SerializedName("crying") CRYING("crying"),
    @SerializedName("embarrased") EMBARRASED("embarrased"),
    @SerializedName("heart") HEART("heart"),
    @SerializedName("laughing") LAUGHING("laughing"),
    @SerializedName("sad") SAD("sad"),
    @SerializedName("sick") SICK("sick"),
    @SerializedName("big-smile") BIG_SMILE("bigsmile"),
    @SerializedName("small-smile") SMALL_SMILE("smallsmile"),
    @SerializedName("surprised") SURPRISED("surprised"),
    @SerializedName("thumbs-up") THUMBS_UP("thumbsup"),
    @SerializedName("tongue") TONGUE("tongue"),
    @SerializedName("winking") WINKING("winking"),
    @SerializedName("none") NONE("none");

    /**
     * Edge length in dp of a decoded smiley: LARGE when the match spans the whole message, SMALL
     * otherwise.
     */
    private enum Size {
        SMALL(16),
        LARGE(32);

        private final int size;

        Size(final int size) {
            this.size = size;
        }
    }

    /**
     * Suffix of the drawable resource name, without the hyphens some serialized names have.
     */
    private final String key;

    Smiley(final String key) {
        this.key = key;
    }

    /**
     * Each pattern has three groups: a leading start, whitespace or "(", the emoticon in group 2,
     * and a trailing end, whitespace or ")". An optional "-" nose is allowed, so "(:-)" matches
     * with group 2 ":-)", while "a:)" does not match.
     */
    private final static Pattern REGEX_ANGRY = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?@)($|\\s|\\))");
    private final static Pattern REGEX_BLUSHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\$)($|\\s|\\))");
    private final static Pattern REGEX_CONFUSED = Pattern.compile("(^|\\s|\\()(x(?:-)?\\))($|\\s|\\))");
    private final static Pattern REGEX_COOL = Pattern.compile("(^|\\s|\\()(8(?:-)?\\))($|\\s|\\))");
    /**
     * Accepts a straight apostrophe or U+2019 after the eyes, as the LAUGHING pattern does.
     */
    private final static Pattern REGEX_CRYING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:'|\u2019)(?:-)?\\()($|\\s|\\))");
    private final static Pattern REGEX_EMBARRASED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\/)($|\\s|\\))");
    private final static Pattern REGEX_HEART = Pattern.compile("(^|\\s|\\()(<3)($|\\s|\\))");
    private final static Pattern REGEX_LAUGHING = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:'|\u2019)D)($|\\s|\\))");
    private final static Pattern REGEX_SAD = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?(?:\\(|\\|))($|\\s|\\))");
    private final static Pattern REGEX_SICK = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?S)($|\\s|\\))");
    private final static Pattern REGEX_BIG_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?D)($|\\s|\\))");
    private final static Pattern REGEX_SMALL_SMILE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?\\))($|\\s|\\))");
    private final static Pattern REGEX_SURPRISED = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?o)($|\\s|\\))");
    private final static Pattern REGEX_THUMBS_UP = Pattern.compile("(^|\\s|\\()(\\[\\+1\\])($|\\s|\\))");
    private final static Pattern REGEX_TONGUE = Pattern.compile("(^|\\s|\\()((?:=|:)(?:-)?P)($|\\s|\\))");
    private final static Pattern REGEX_WINKING = Pattern.compile("(^|\\s|\\()(;(?:-)?\\))($|\\s|\\))");

    /**
     * ALIGN_CENTER exists only from API level 29 (Q), so older devices fall back to bottom
     * alignment.
     */
    private final static int ALIGN = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ? DynamicDrawableSpan.ALIGN_CENTER
            : DynamicDrawableSpan.ALIGN_BOTTOM;

    /**
     * Builds the name "crisp_smiley_" plus key, e.g. "crisp_smiley_heart" for HEART; getBitmap
     * treats a result of 0 as no drawable.
     */
    public final int getDrawableResId(final Context context) {
        return ResourceUtils.getDrawableResId(context, "crisp_smiley_" + key);
    }

    /**
     * Returns null when the id is 0 or decoding fails, otherwise a square bitmap of type.size dp
     * in pixels, scaled without filtering.
     */
    private Bitmap getBitmap(final Context context, final Size type) {
        final int drawableResId = getDrawableResId(context);
        if (drawableResId == 0) {
            return null;
        }
        final int pixelSize = ResourceUtils.dpToPx(context, type.size);
        final Bitmap image = BitmapFactory.decodeResource(context.getResources(), drawableResId);
        if (image != null) {
            return Bitmap.createScaledBitmap(image, pixelSize, pixelSize, false);
        }
        return null;
    }

    /**
     * Canonical text for each kind, which matches that kind's own pattern when it stands alone;
     * NONE yields an empty string.
     */
    public final String toText() {
        switch (this) {
            case ANGRY:
                return ":@";
            case BLUSHING:
                return ":$";
            case CONFUSED:
                return "x)";
            case COOL:
                return "8)";
            case CRYING:
                return ":'(";
            case EMBARRASED:
                return ":/";
            case HEART:
                return "<3";
            case LAUGHING:
                return ":'D";
            case SAD:
                return ":(";
            case SICK:
                return ":S";
            case BIG_SMILE:
                return ":D";
            case SMALL_SMILE:
                return ":)";
            case SURPRISED:
                return ":o";
            case THUMBS_UP:
                return "[+1]";
            case TONGUE:
                return ":P";
            case WINKING:
                return ";)";
            default:
                return "";
        }
    }

    /**
     * Sets the scan order, so returned spans follow kind order rather than their position in the
     * text.
     */
    public static List<Smiley> getList() {
        return Arrays.asList(
                SMALL_SMILE, BIG_SMILE, BLUSHING, CONFUSED, COOL, CRYING, EMBARRASED, HEART,
                LAUGHING, SAD, ANGRY, SICK, THUMBS_UP, SURPRISED, TONGUE, WINKING
        );
    }

    /**
     * Null only for NONE, which getList never returns.
     */
    private Pattern getRegex() {
        switch (this) {
            case ANGRY:
                return REGEX_ANGRY;
            case BLUSHING:
                return REGEX_BLUSHING;
            case CONFUSED:
                return REGEX_CONFUSED;
            case COOL:
                return REGEX_COOL;
            case CRYING:
                return REGEX_CRYING;
            case EMBARRASED:
                return REGEX_EMBARRASED;
            case HEART:
                return REGEX_HEART;
            case LAUGHING:
                return REGEX_LAUGHING;
            case SAD:
                return REGEX_SAD;
            case SICK:
                return REGEX_SICK;
            case BIG_SMILE:
                return REGEX_BIG_SMILE;
            case SMALL_SMILE:
                return REGEX_SMALL_SMILE;
            case SURPRISED:
                return REGEX_SURPRISED;
            case THUMBS_UP:
                return REGEX_THUMBS_UP;
            case TONGUE:
                return REGEX_TONGUE;
            case WINKING:
                return REGEX_WINKING;
            default:
                return null;
        }
    }

    /**
     * Get a smileyfied message with spans included.
     *
     * @param context  {@link Context} required to retrieve the drawables.
     * @param original The original message string.
     * @return A {@link SpannableStringBuilder} built with original message and smiley spans.
     */
    public static SpannableStringBuilder getSmiledString(final Context context, final String original) {
        // Passing the full length as maxLength makes a message that is only an emoticon, such as
        // ":D", render large.
        final SpannableStringBuilder spannable = new SpannableStringBuilder(original);
        for (final SmileySpan smiley : getSmileySpans(context, original, original.length())) {
            spannable.setSpan(smiley.getSpan(), smiley.getStart(), smiley.getEnd(), smiley.getFlags());
        }
        return spannable;
    }

    /**
     * Get smiley spans from a message.
     * <p>
     * Can be used to smileyfy another {@link SpannableStringBuilder}
     *
     * @param context   {@link Context} required to retrieve the drawables.
     * @param original  The original message string.
     * @param maxLength Length of the whole message; a smiley match of this length is drawn large.
     * @return A list of {@link SmileySpan} made from the original message
     */
    public static List<SmileySpan> getSmileySpans(final Context context, final String original, final int maxLength) {
        // For a message holding both "<3" and ":)", the ":)" span comes first wherever it sits,
        // because SMALL_SMILE precedes HEART.
        final List<SmileySpan> smileySpans = new ArrayList<>();
        for (final Smiley smiley : getList()) {
            final Matcher matcher = smiley.getRegex().matcher(original);
            // Reset for each kind: the bitmap sized by that kind's first successful match is
            // reused by its later matches.
            Bitmap image = null;
            int matchLength;
            int start;
            int end;
            while (matcher.find()) {
                // The match includes boundary characters: in "hi :)" (length 5) the match " :)" is
                // 3 long and gives SMALL, while ":)" alone is 2 and 2, which gives LARGE.
                matchLength = matcher.group().length();
                // Only group 2 is spanned, so boundary spaces and parentheses stay as text; for
                // "hi :)" start is 3 and end is 5.
                start = matcher.start(2);
                end = matcher.end(2);
                if (image == null) {
                    image = smiley.getBitmap(context, matchLength == maxLength ? Size.LARGE : Size.SMALL);
                }
                // A missing drawable or a failed decode skips the match and leaves the emoticon as
                // plain text.
                if (image != null) {
                    smileySpans.add(new SmileySpan(new ImageSpan(context, image, ALIGN), start, end));
                }
            }
        }
        return smileySpans;
    }

}
