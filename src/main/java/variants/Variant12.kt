package variants

public abstract class Variant12 {
    public companion object : Variant
}
