package variants

public abstract class Variant10 {
    public companion object : Variant
}
