package remote

import android.net.Uri
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource

/**
 * The server's help-article calls: the articles and categories of a category (the top level
 * without one), one article, counting a view, the visitor's recently viewed articles, the
 * articles related to one, and search.
 */
class ArticlesApi {

    /**
     * TypeTokens keep the generic element type, so Gson builds typed objects rather than maps;
     * each is made once per instance.
     */
    private val articlesType = object : TypeToken<List<SalesIQResource.Data>>() {}.type
    private val categoriesType = object : TypeToken<List<SalesIQResource.Category>>() {}.type

    /**
     * HttpClient leaves out a null categoryId, so no category_id reaches the server and the top
     * level is asked for.
     */
    suspend fun getArticles(screenName: String?, categoryId: String?): SalesIQResponse<List<SalesIQResource.Data>> =
        HttpClient.request("GET", "/visitor/v2/$screenName/articles", mapOf("category_id" to categoryId), articlesType)

    /**
     * A null parent is left out of the query, giving the top-level categories.
     */
    suspend fun getCategories(screenName: String?, parentCategoryId: String?): SalesIQResponse<List<SalesIQResource.Category>> =
        HttpClient.request("GET", "/visitor/v2/$screenName/categories", mapOf("parent_category_id" to parentCategoryId), categoriesType)

    /**
     * The id is percent-encoded as a single path segment, so a slash or space in it can't change
     * the route.
     */
    suspend fun getArticle(screenName: String?, articleId: String): SalesIQResponse<SalesIQResource.Data> =
        HttpClient.request("GET", "/visitor/v2/$screenName/articles/${Uri.encode(articleId)}", emptyMap(), SalesIQResource.Data::class.java)

    /** Counts a view of the article by the visitor; the answer is the article with its new count. */
    suspend fun viewArticle(screenName: String?, articleId: String, visitorId: String?): SalesIQResponse<SalesIQResource.Data> =
        HttpClient.request(
            "POST",
            "/visitor/v2/$screenName/articles/${Uri.encode(articleId)}/view",
            mapOf("visitor_id" to visitorId),
            SalesIQResource.Data::class.java,
        )

    /** The articles the visitor viewed, the latest first. */
    suspend fun getRecentlyViewed(screenName: String?, visitorId: String?): SalesIQResponse<List<SalesIQResource.Data>> =
        HttpClient.request("GET", "/visitor/v2/$screenName/articles/recent", mapOf("visitor_id" to visitorId), articlesType)

    /**
     * Only the encoded id in the path selects the article; no parameters are sent.
     */
    suspend fun getRelatedArticles(screenName: String?, articleId: String): SalesIQResponse<List<SalesIQResource.Data>> =
        HttpClient.request("GET", "/visitor/v2/$screenName/articles/${Uri.encode(articleId)}/related", emptyMap(), articlesType)

    /** Articles whose title or text holds the query, within the category's tree when one is given. */
    suspend fun search(screenName: String?, query: String, categoryId: String?): SalesIQResponse<List<SalesIQResource.Data>> =
        HttpClient.request("GET", "/visitor/v2/$screenName/articles/search", mapOf("query" to query, "category_id" to categoryId), articlesType)
}
