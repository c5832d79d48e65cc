package variants

public abstract class Variant2 {
    public companion object : Variant
}
