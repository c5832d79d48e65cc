package variants

public abstract class Variant4 {
    public companion object : Variant
}
