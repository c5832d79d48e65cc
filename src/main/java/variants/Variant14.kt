package variants

public abstract class Variant14 {
    public companion object : ExtendedVariant
}
