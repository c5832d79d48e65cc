package variants

public abstract class Variant7 {
    public companion object : Variant
}
