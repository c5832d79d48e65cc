package variants

public abstract class Variant6 {
    public companion object : Variant
}
