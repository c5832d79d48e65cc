package gptui

import androidx.fragment.app.Fragment
import com.taltato.hearthstone.R

/**
 * Intro page of the ChatGPT card shown by GPTAiDetailActivity.
 */
class DetailFragment : Fragment(R.layout.fragment_chat_gpt_ai_detail)
