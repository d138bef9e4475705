package im.crisp.client.internal.theme;

/**
 * Where the sample messages of a chat template come from.
 */
public final class TemplateSource {
    /**
     * The sample conversations a chat template can show.
     */
    public enum TemplateType {
        /**
         * The order here fixes each constant's ordinal value.
         */
        DEFAULT,
        PICKER,
        CAROUSEL
    }
}
