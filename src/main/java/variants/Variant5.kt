package variants

public abstract class Variant5 {
    public companion object : Variant
}
