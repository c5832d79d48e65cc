package variants

public abstract class Variant8 {
    public companion object : Variant
}
