package variants

public abstract class Variant11 {
    public companion object : Variant
}
