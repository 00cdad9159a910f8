package com.zoho.livechat.android.modules.knowledgebase.domain.entities

/**
 * A help resource as the articles screens show it: an article ([Data]) or a category of
 * articles ([Category]).
 */
sealed class SalesIQResource {

    /**
     * Both kinds have a non-null id; their other fields default to null or 0 when not given.
     */
    abstract val id: String

    /** An article; [content] is given only when one article is fetched. */
    data class Data(
        override val id: String,
        val title: String? = null,
        val content: String? = null,
        val categoryId: String? = null,
        val stats: Stats? = null,
    ) : SalesIQResource() {
        /** How often visitors opened the article. */
        data class Stats(val viewed: Int = 0)
    }

    /** A category with the number of its own articles and of its direct sub-categories. */
    data class Category(
        override val id: String,
        val title: String? = null,
        val parentCategoryId: String? = null,
        val articlesCount: Int = 0,
        val subCategoriesCount: Int = 0,
    ) : SalesIQResource()
}
