package androidx.databinding;

/**
 * The binding component interface that the data-binding compiler generates for the app: empty, as
 * the app declares no instance binding adapters.
 */
public interface DataBindingComponent {
}
