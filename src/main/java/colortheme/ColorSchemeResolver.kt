/*
 * Passes color requests on to the given Theme, Bauhaus by default; the when over the sealed class
 * needs a branch for each theme.
 */
package colortheme

/**
 * ColorStrategy for ColorScheme
 */
object ColorSchemeResolver {
    fun resolveColorScheme(theme: Theme = Theme.Bauhaus, configKey: String): ColorScheme? {
        return when (theme) {
            is Theme.Bauhaus -> theme.findColorScheme(configKey)
        }
    }

    /**
     *  向外提供继承相关的抽象随机方法的接口
     */
    fun pickRandomColorScheme(theme: Theme = Theme.Bauhaus): ColorScheme {
        return when (theme) {
            is Theme.Bauhaus -> theme.pickWeightedScheme()
        }
    }

}
