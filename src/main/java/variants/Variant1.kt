package variants

public abstract class Variant1 {
    public companion object : Variant
}
