package variants

public abstract class Variant9 {
    public companion object : Variant
}
