/*
 * States that a news item can be in, from DEFAULT through PLAYING and ENDED to UNREAD.
 */
package com.taltato.news_service.bean

enum class NewsState {
    DEFAULT, READY, PLAYING, PAUSING, ENDED,UNREAD
}
