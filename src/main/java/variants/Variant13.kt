package variants

public abstract class Variant13 {
    public companion object : Variant
}
