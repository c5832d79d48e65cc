/*
 * Captures the generic List<NewsCategory> type so Gson can deserialize category lists.
 */
package com.taltato.hearthstone.news.provider

import com.google.gson.reflect.TypeToken
import com.taltato.news_service.bean.NewsCategory

class CategoryListTypeToken : TypeToken<List<NewsCategory>>()
