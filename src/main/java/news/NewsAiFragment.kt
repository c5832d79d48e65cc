package news

import androidx.fragment.app.Fragment
import com.taltato.hearthstone.R

/**
 * Intro page of the News Reporter card shown by NewsAiDetailActivity.
 */
class NewsAiFragment : Fragment(R.layout.fragment_news_ai_detail)
