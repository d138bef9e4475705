/*
 * Inbound helpdesk:article:searched event whose results Gson fills with HelpdeskArticleLink
 * entries. Each entry holds an article's locale, slugs, title and description, and getPath turns
 * locale and slug into the article's relative page path.
 */
package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The helpdesk articles found for a search.
 */
public final class HelpdeskLink extends ErrorModel {
    @SerializedName("results")
    private List<HelpdeskArticleLink> results;

    public HelpdeskLink() {
        eventName = "helpdesk:article:searched";
    }

    public List<HelpdeskArticleLink> getResults() {
        return results;
    }

    public static final class HelpdeskArticleLink {
        @SerializedName("locale")
        private final String locale;
        @SerializedName("slug")
        private final String slug;
        @SerializedName("category")
        private final String category;
        @SerializedName("section")
        private final String section;
        @SerializedName("title")
        private String title;
        @SerializedName("description")
        private String description;

        /**
         * Builds a link from known slugs. Title and description stay null, since no setter exists
         * and only Gson fills them.
         */
        public HelpdeskArticleLink(String locale, String articleSlug, String categorySlug, String sectionSlug) {
            this.locale = locale;
            this.slug = articleSlug;
            this.category = categorySlug;
            this.section = sectionSlug;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The article's page under the helpdesk URL
         */
        public String getPath() {
            // Only locale and slug are used: locale en and slug my-article give
            // en/article/my-article/. Category and section play no part, and a null locale or slug
            // appears as the text null.
            return locale + "/article/" + slug + "/";
        }
    }
}
