package app.widget.gpt

/**
 * The ChatGPT modes a card can open; the ordinal is what is stored and passed around.
 */
enum class CardType {
    text,
    voice_mode,
    camera
}
