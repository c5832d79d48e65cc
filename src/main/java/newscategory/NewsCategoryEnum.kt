package newscategory

import com.taltato.hearthstone.R

/**
 * The news categories the card offers: the server's category id and the name shown for it. The
 * entry name is what the category table stores as categoryName.
 */
enum class NewsCategoryEnum(val categoryId: Int, val displayName: Int) {
    WORLD(1, R.string.news_category_world),
    BUSINESS(2, R.string.news_category_business),
    TECHNOLOGY(3, R.string.news_category_technology),
    SCIENCE(4, R.string.news_category_science),
    HEALTH(5, R.string.news_category_health),
    SPORTS(6, R.string.news_category_sports),
    ENTERTAINMENT(7, R.string.news_category_entertainment),
}
