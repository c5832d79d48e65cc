package variants

public abstract class Variant3 {
    public companion object : Variant
}
