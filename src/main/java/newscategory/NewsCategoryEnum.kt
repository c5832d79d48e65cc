package newscategory

import com.taltato.hearthstone.R
import com.taltato.news_service.network.NewsServerContract.CategoryId

/**
 * The news categories the card offers: the server's category id and the name shown for it. The
 * entry name is what the category table stores as categoryName.
 */
enum class NewsCategoryEnum(val categoryId: Int, val displayName: Int) {
    BUSINESS(CategoryId.BUSINESS, R.string.news_category_business),
    ENTERTAINMENT(CategoryId.ENTERTAINMENT, R.string.news_category_entertainment),
    GENERAL(CategoryId.GENERAL, R.string.news_category_general),
    HEALTH(CategoryId.HEALTH, R.string.news_category_health),
    SCIENCE(CategoryId.SCIENCE, R.string.news_category_science),
    SPORTS(CategoryId.SPORTS, R.string.news_category_sports),
    TECHNOLOGY(CategoryId.TECHNOLOGY, R.string.news_category_technology),
}
