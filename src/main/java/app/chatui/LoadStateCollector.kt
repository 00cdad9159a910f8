package app.chatui

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Takes each list of related articles and has the fragment's list rebuilt with it.
 */
class LoadStateCollector(
    private val articles: ArticlesFragment
) : FlowCollector<List<SalesIQResource.Data>> {

    override suspend fun emit(value: List<SalesIQResource.Data>) {
        // The value is ignored; each emission only has the fragment rebuild its list.
        articles.refreshArticles()
    }
}
