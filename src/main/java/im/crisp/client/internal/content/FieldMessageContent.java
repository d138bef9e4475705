/*
 * Represents a form field prompt: an id, a question text, an explanatory text used as placeholder
 * and a required flag, plus two pieces of local state, the typed value and the submitted answer.
 * It is built from the public FieldContent and turned back into one, where the value is carried
 * along but the answer is left out. When a new copy of the message replaces this one, updateFrom
 * fills in the value and answer the new copy lacks.
 */
package im.crisp.client.internal.content;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;

public final class FieldMessageContent extends MessageContent {
    @SerializedName("id")
    private final String id;

    @SerializedName("text")
    private final String text;

    @SerializedName("explain")
    private final String explain;

    /**
     * The typed value; sent to the server when the field is submitted.
     */
    @SerializedName("value")
    private String value;

    @SerializedName("required")
    private final boolean required;

    /**
     * Local state: the submitted answer, null while the field is not answered.
     */
    @SerializedName("answer")
    private String answer;

    private FieldMessageContent(String id, String text, String explain, String value, boolean required) {
        this.id = id;
        this.text = text;
        this.explain = explain;
        this.value = value;
        this.required = required;
    }

    static FieldMessageContent fromContent(FieldContent content) {
        return new FieldMessageContent(content.getId(), content.getText(), content.getExplain(), content.getValue(), content.isRequired());
    }

    public String getText() {
        return text;
    }

    public String getPlaceholder() {
        return explain;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Nullable
    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    @Override
    public void updateFrom(@Nullable MessageContent previous) {
        if (previous instanceof FieldMessageContent) {
            final FieldMessageContent field = (FieldMessageContent) previous;
            // Only gaps are filled: a non-null answer or value on this content is kept, and the
            // previous one is taken just when this one is null.
            if (answer == null) {
                answer = field.answer;
            }
            if (value == null) {
                value = field.value;
            }
        }
    }

    @Override
    public Content toContent() {
        // The answer is not part of the public content, so it survives only through updateFrom on
        // the internal side.
        return new FieldContent.Builder(id, text, explain).setValue(value).setRequired(required).build();
    }
}
